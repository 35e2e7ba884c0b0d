/*
 * Settings "about" screen: shows the app version, checks for a new release with the Umeng update
 * agent, and routes taps to the app store listing, the introduction pages, Umeng feedback, the
 * user agreement or a forced update check. onCreate starts the check, whose result relabels the
 * update flag through UpdateCheckListener, and registers a dialog listener that onDestroy
 * unregisters. Context is set in onCreate and used when the store cannot be opened.
 */
package com.veldalin.clock.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldalin.clock.application.MyApplication;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.UserInfo;
import com.umeng.update.UmengDialogButtonListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class AccountManagerAboutActivity extends Base_MainActivity implements OnClickListener {
    TextView updateFlag;
    private Context context;

    /**
     * The listener is registered before update() so the result of this check reaches the update
     * flag label.
     */
    private void checkUpdate() {
        UmengUpdateAgent.setUpdateListener(new UpdateCheckListener(this));
        UmengUpdateAgent.update(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case (R.id.leftButton):
                finish();
                break;
            case (R.id.marking):
                // If no installed app handles the market: URI, startActivity throws and the catch
                // shows a toast instead of crashing.
                try {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getPackageName()));
                    marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(marketIntent);

                } catch (Throwable e) {
                    Toast.makeText(this,
                            context.getResources().getString(R.string.app_store_not_installed),
                            Toast.LENGTH_LONG).show();
                }
                break;
            case (R.id.introduce):
                Intent intent = new Intent(this, AboutIntroduceActivity.class);
                startActivity(intent);
                break;
            case (R.id.fadeback):
                // Contact details already stored with the feedback agent are kept; only the userid
                // and nickname keys are overwritten with the current login before the feedback
                // screen opens.
                FeedbackAgent agent = new FeedbackAgent(this);
                UserInfo info = agent.getUserInfo();
                if (info == null) {
                    info = new UserInfo();
                }
                Map<String, String> contact = info.getContact();
                if (contact == null) {
                    contact = new HashMap<>();
                }
                contact.put("userid", app.getLoginUser());
                contact.put("nickname", app.getNickname());
                info.setContact(contact);
                agent.setUserInfo(info);
                agent.startFeedbackActivity();
                break;
            case R.id.UserRelative:
                Intent agreementIntent = new Intent(this, UserAgreementActivity.class);
                startActivity(agreementIntent);
                break;
            case R.id.updateflag:
                // Auto popup is turned on so the forced check shows Umeng's own dialog, whose
                // button presses arrive at UpdateDialogListener.
                UmengUpdateAgent.setUpdateAutoPopup(true);
                UmengUpdateAgent.forceUpdate(this);
                break;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_manager_about);
        // Kept for the store-failure toast, which runs inside onClick where this field is already
        // set.
        context = this;
        TextView versionView = (TextView) findViewById(R.id.versionname);
        versionView.setText(MyApplication.getInstance().getAppVersion());
        updateFlag = (TextView) findViewById(R.id.updateflag);
        updateFlag.setOnClickListener(this);
        ((TextView) findViewById(R.id.TextTitle)).setText(getResources().getString(R.string.about_the_app));
        ((LinearLayout) findViewById(R.id.leftButton)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.leftButtonImg)).setBackgroundResource(R.drawable.selector_topbar_back);
        checkUpdate();
        // The dialog's buttons report here; onDestroy clears it again.
        UmengUpdateAgent.setDialogListener(new UpdateDialogListener());
    }

    class UpdateDialogListener implements UmengDialogButtonListener {

        @Override
        public void onClick(int status) {
            switch (status) {

                // dialog button 6: postpone the next update check by two days
                case 6:
                    // Stored as epoch milliseconds in the private "global" preferences;
                    // Calendar.add rolls over month and year ends, so the value is always two
                    // calendar days after now at the same clock time.
                    SharedPreferences prefs = AccountManagerAboutActivity.this
                            .getSharedPreferences("global", Base_MainActivity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DATE, 2);
                    editor.putLong("nextupdatetime", calendar.getTimeInMillis());
                    // commit writes synchronously, so the new time is on disk before the dialog
                    // closes.
                    editor.commit();
                    break;

            }

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog listener is registered statically on the update agent, so it is cleared here
        // to stop callbacks into a destroyed activity.
        UmengUpdateAgent.setDialogListener(null);
    }

    /** 检查更新的结果：0 有新版本，其他为已是最新 */
    static class UpdateCheckListener implements UmengUpdateListener {
        /**
         * Held so the result can relabel updateFlag, which onCreate assigns before checkUpdate
         * runs.
         */
        private final AccountManagerAboutActivity activity;

        UpdateCheckListener(AccountManagerAboutActivity activity) {
            this.activity = activity;
        }

        public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
            activity.updateFlag.setText(updateStatus == 0 ? R.string.update_flag : R.string.recent_update);
        }
    }
}
