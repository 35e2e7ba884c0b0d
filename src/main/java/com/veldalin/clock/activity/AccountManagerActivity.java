/*
 * Main settings screen: lists the rows for profile, avatar, bindings, alarm and message settings,
 * blacklist, sharing, recommendations and about, and opens the matching screen or action on tap.
 * onCreate builds the views, starts a silent Umeng update check and creates the static
 * UpdateHandler; an available update posts message 1 to that handler, which shows the update
 * marker. Red-dot markers are driven by flags in the "myversion" preferences: onResume shows a dot
 * while its flag is "0" and the click handlers write "1". Logging out goes through a confirm
 * dialog whose positive button clears server, third-party, local and chat state before reopening
 * the main and login screens.
 */
package com.veldalin.clock.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.android.superdeskclock.AccountAlarmSettings;
import com.android.superdeskclock.AlarmProvider;
import com.veldalin.clock.activity.util.LocalDataManager;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.chat.model.ChatManager;
import com.veldalin.clock.chat.util.XmppManager;
import com.veldalin.clock.data.LocalDataCleaner;
import com.veldalin.clock.db.AlarmDbHelper;
import com.veldalin.clock.tools.PlatformShareHelper;
import com.veldalin.clock.network.NetworkUtil;
import com.veldalin.clock.task.LogoutTask;
import com.veldalin.clock.util.DataCleaner;
import com.veldalin.clock.view.CircularImage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qihoo.gamead.QihooAdAgent;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

public class AccountManagerActivity extends Base_MainActivity implements OnClickListener {
    private RelativeLayout cancelLoginLayout;
    private RelativeLayout accountBindLayout;
    private RelativeLayout alarmSettingsLayout;
    private RelativeLayout messageAlertLayout;
    private RelativeLayout blackListLayout;
    public RelativeLayout shareLayout;
    public RelativeLayout recommendLayout;
    private RelativeLayout personnelLayout;
    private RelativeLayout photoLayout;
    private RelativeLayout mobileLayout;
    private CircularImage avatarView;
    public TextView personInfoView;
    public TextView userNameView;
    private TextView versionNameView;
    @SuppressLint("SimpleDateFormat")
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    /**
     * Set in initViews and read in onResume, so onCreate must finish before the first resume.
     */
    private SharedPreferences prefs;
    private ImageView pointImage;
    private ImageView updateImage;
    private ImageView recommendPointImage;
    public MyApplication application;
    AlertDialog dialog = null;
    /**
     * Shared with QuitConfirmListener, which clears messages and cache through it on logout.
     */
    AlarmDbHelper helper;

    /**
     * Static so the static UpdateListener can reach it; each onCreate replaces it with one bound
     * to the newest activity.
     */
    private static UpdateHandler handler;

    private void setupUpdate() {
        // Auto popup is off so a found update only raises the marker on the About row instead of a
        // dialog.
        UmengUpdateAgent.setUpdateAutoPopup(false);
        updateListener = new UpdateListener();
        UmengUpdateAgent.setUpdateListener(updateListener);
        UmengUpdateAgent.update(this);
    }

    private String channel;

	/**
	 * Reads the UMENG_CHANNEL manifest meta-data; a numeric value such as 12 is returned as "12".
	 * If the meta-data bundle or key is missing, the exception is printed and null is returned,
	 * which leaves the recommend row as the flag set it.
	 */
	private String getChannel() {
		String channel = null;
		try {
			ApplicationInfo appInfo = getPackageManager()
					.getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA);
			Object val = appInfo.metaData.get("UMENG_CHANNEL");
			if (val instanceof String) {
				channel = (String) val;
			} else if (val instanceof Integer) {
				channel = String.valueOf((Integer) val);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return channel;
	}

    /**
     * Positive button runs the full logout in QuitConfirmListener; negative only dismisses.
     */
    private void buildQuitDialog() {
        new AlertDialog.Builder(this)
                .setMessage(getResources().getString(R.string.is_quit))
                .setPositiveButton(getResources().getString(R.string.ok), new QuitConfirmListener(this, this))
                .setNegativeButton(getResources().getString(R.string.cancel),
                        new QuitCancelListener(this)).show();
    }

    public void initViews() {
        application = (MyApplication) getApplication();
        LinearLayout leftBtn = (LinearLayout) findViewById(R.id.leftButton);
        leftBtn.setOnClickListener(this);
        // Same preferences file that onResume and the click handlers use for the red-dot flags.
        prefs = getSharedPreferences("myversion", MODE_PRIVATE);
        personInfoView = (TextView) findViewById(R.id.personinfo);
        personInfoView.setText(application.getNickname());
        cancelLoginLayout = (RelativeLayout) findViewById(R.id.cancelloginRelative);
        cancelLoginLayout.setOnClickListener(this);
        personnelLayout = (RelativeLayout) findViewById(R.id.personnelInfo);
        personnelLayout.setOnClickListener(this);
        userNameView = (TextView) findViewById(R.id.userNameTextView);
        userNameView.setText(application.getNickname());
        avatarView = (CircularImage) findViewById(R.id.photoyouself);
        // The default avatar covers loading, an empty URL and a failed load; images are cached in
        // memory and on disk.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.avatar_default)
                .showImageForEmptyUri(R.drawable.avatar_default)
                .showImageOnFail(R.drawable.avatar_default)
                .cacheInMemory(true).cacheOnDisc(true).build();
        ImageLoader.getInstance()
                .displayImage(application.getAvatarUrl(), avatarView, options);
        photoLayout = (RelativeLayout) findViewById(R.id.photoRelative);
        photoLayout.setOnClickListener(new PhotoClickListener(this));
        updateImage = (ImageView) findViewById(R.id.update_img);
        accountBindLayout = (RelativeLayout) findViewById(R.id.account_bind_layout);
        accountBindLayout.setOnClickListener(this);
        messageAlertLayout = (RelativeLayout) findViewById(R.id.message_alert_layout);
        alarmSettingsLayout = (RelativeLayout) findViewById(R.id.alarm_settings_layout);
        pointImage = (ImageView) findViewById(R.id.pointimageView);
        recommendPointImage = (ImageView) findViewById(R.id.recommend_point);
        messageAlertLayout.setOnClickListener(this);
        alarmSettingsLayout.setOnClickListener(this);
        blackListLayout = (RelativeLayout) findViewById(R.id.blackListRelative);
        blackListLayout.setOnClickListener(this);
        shareLayout = (RelativeLayout) findViewById(R.id.settingshare);
        recommendLayout = (RelativeLayout) findViewById(R.id.recommend);
        // The static flag sets the first visibility; the channel check further down can only hide
        // the row again, never show it.
        if (MyApplication.recommendHidden) {
            recommendLayout.setVisibility(View.GONE);
        } else {
            recommendLayout.setVisibility(View.VISIBLE);
        }

        mobileLayout = (RelativeLayout) findViewById(R.id.mobileRelative);
        versionNameView = (TextView) findViewById(R.id.versionName);
        versionNameView.setText(application.getAppVersion());
        shareLayout.setOnClickListener(this);
        recommendLayout.setOnClickListener(this);
        mobileLayout.setOnClickListener(this);
        channel=getChannel();
        // The constant comes first so a null channel from getChannel simply fails the match.
        if ("liantongwo".equals(channel)) {
			recommendLayout.setVisibility(View.GONE);
		}
    }

    public void showQuitDialog() {
        buildQuitDialog();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case (R.id.leftButton):
                finish();
                break;
            case (R.id.cancelloginRelative):
                showQuitDialog();
                break;
            case (R.id.message_alert_layout): {
                Intent accountManagerMessageIntent = new Intent(this, AccountManagerMessageAlert.class);
                startActivity(accountManagerMessageIntent);
                break;
            }
            case (R.id.blackListRelative):
                // Only opens when the network is available, as the blacklist screen is not reached
                // offline.
                if (!NetworkUtil.isNetworkUnavailable(this)) {
                    Intent accountBlackListIntent = new Intent(this, AccountManagerBlacklist.class);
                    startActivity(accountBlackListIntent);
                }
                break;
            case (R.id.recommend): {
            QihooAdAgent.loadAd(this);
            // Writing "1" keeps the recommend dot hidden on every later onResume.
            SharedPreferences sp = getSharedPreferences("myversion", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("recommend_point", "1");
            editor.commit();
            recommendPointImage.setVisibility(View.GONE);
            break;
            }
            case (R.id.mobileRelative):
                // The update marker is cleared as soon as the About screen is opened; it returns
                // only when a later check reports an update.
                updateImage.setVisibility(View.GONE);
                Intent mobileIntent = new Intent(this, AccountManagerAboutActivity.class);
                startActivity(mobileIntent);
                break;
            case (R.id.account_bind_layout):
                Intent accountBindIntent = new Intent(this, AccountManagerBindActivity.class);
                startActivity(accountBindIntent);
                break;
            case (R.id.alarm_settings_layout):
                Intent alarmSettingsIntent = new Intent(this, AccountAlarmSettings.class);
                startActivity(alarmSettingsIntent);
                // Like the recommend flag, "1" under versionid keeps the alarm settings dot hidden
                // from now on.
                SharedPreferences prefs = AccountManagerActivity.this
                        .getSharedPreferences("myversion", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("versionid", "1");
                editor.commit();
                pointImage.setVisibility(View.GONE);
                break;
            case (R.id.personnelInfo):
                Intent personnelSetIntent = new Intent(this, PersonnelSetActivity.class);
                startActivity(personnelSetIntent);
                break;

            case (R.id.settingshare):
                // Sharing only starts with a network; the map tags the share event with its
                // source.
                if (!NetworkUtil.isNetworkUnavailable(this)) {
                PlatformShareHelper shareHelper = new PlatformShareHelper(this, findViewById(R.id.popwindowparent));
                Map<String, String> eventMap=new HashMap<>();
                eventMap.put("from", "official");
                shareHelper.share(eventMap);
                
                }
                break;
            default:
                break;
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // It has to be requested before setContentView or the call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.account_manager);
        // ShareSDK has to be initialised before the share row or logout lists platforms.
        ShareSDK.initSDK(this);
        TextView textView = (TextView) findViewById(R.id.TextTitle);
        textView.setText(getResources().getString(R.string.settings));
        helper = AlarmDbHelper.getInstance(getApplicationContext());
        initViews();
        setupUpdate();
        MobclickAgent.onEvent(this, "EnterSettingView");
        // Created after setupUpdate; the handler is bound to the main looper because onCreate runs
        // on the main thread, so handleMessage can touch views.
        handler = new UpdateHandler(this);
    }

    static class UpdateListener implements UmengUpdateListener {

        @Override
        public void onUpdateReturned(int updateStatus,
                                     UpdateResponse updateInfo) {
            // Any status other than 0 leaves the marker as it is.
            switch (updateStatus) {
                case 0: // update available: show the update marker
                    handler.sendEmptyMessage(1);
                    break;

            }
        }

    }

    static class UpdateHandler extends Handler {
        /**
         * A weak reference lets a finished activity be collected while the static handler still
         * exists; handleMessage therefore checks for null.
         */
        WeakReference activityRef;

        public UpdateHandler(AccountManagerActivity activity) {
            super();
            activityRef = new WeakReference<AccountManagerActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    AccountManagerActivity activity = (AccountManagerActivity) activityRef.get();
                    // The view lookup is repeated as a guard in case the layout no longer holds
                    // the marker.
                    if (activity != null && activity.findViewById(R.id.update_img) != null)
                        activity.findViewById(R.id.update_img).setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    UpdateListener updateListener = null;

    protected void onDestroy() {
        super.onDestroy();
        // Both the update listener field and the dialog listener are dropped so the update agent
        // keeps no route back to this activity.
        UmengUpdateAgent.setDialogListener(null);
        updateListener = null;
        // Releases the view tree under the root layout through the base class helper.
        recycleView(findViewById(R.id.acc));
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    // 重写 onResume() 方法和 onPause() 方法，在其中分别调用 Session 开始时间和结束时间的方法。
    @Override
    public void onResume() {
        super.onResume();
        // A missing key reads as "0", so a fresh install shows both dots until the rows are
        // tapped; hidden dots use INVISIBLE here, keeping their space.
        if (prefs.getString("versionid", "0").equals("0")) {
            pointImage.setVisibility(View.VISIBLE);
        } else {
            pointImage.setVisibility(View.INVISIBLE);
        }
        if (prefs.getString("recommend_point", "0").equals("0")) {
            recommendPointImage.setVisibility(View.VISIBLE);
        } else {
            recommendPointImage.setVisibility(View.INVISIBLE);
        }
        // Re-read on every resume so a nickname changed on the profile screen shows when
        // returning.
        personInfoView.setText(application.getNickname());
        MobclickAgent.onResume(this);
    }

    /** 退出登录：通知服务器，清掉第三方授权、本地数据和登录信息，回到主界面并打开登录界面 */
    static class QuitConfirmListener implements DialogInterface.OnClickListener {
        private final Context context;
        /**
         * buildQuitDialog passes the activity for both fields, so context and activity are the
         * same object.
         */
        private final AccountManagerActivity activity;

        QuitConfirmListener(Context context, AccountManagerActivity activity) {
            this.context = context;
            this.activity = activity;
        }

        public void onClick(DialogInterface dialog, int which) {
            MyApplication app = MyApplication.getInstance();
            // execute runs LogoutTask.onPreExecute right away on this thread, so the user id and
            // session are read before clearUserInfo wipes them below; moving the task after that
            // call would send no logout.
            new LogoutTask().execute(app);
            // Removes stored authorisation for every ShareSDK platform.
            for (Platform platform : ShareSDK.getPlatformList(context)) {
                platform.removeAccount();
            }
            activity.helper.clearMessages();
            activity.helper.clearCache();
            new LocalDataCleaner(context).clean();
            // Recomputes the next scheduled alarm after local data has been cleared.
            AlarmProvider.refreshNextAlert(context);
            LocalDataManager.getInstance(context).clear();
            app.clearUserInfo();
            DataCleaner.clean(context);
            // Marks the "onelogin" preferences with key "1" after the login data is gone.
            context.getSharedPreferences("onelogin", MODE_PRIVATE).edit().putString("key", "1").commit();
            ChatManager.getInstance().reset();
            // The chat connection is logged out before being released.
            XmppManager.getInstance(context).logout();
            XmppManager.getInstance(context).release();
            activity.finish();
            // finish does not stop these starts; LoginActivity is started last so it sits above
            // MainActivity.
            activity.startActivity(new Intent(context, MainActivity.class));
            activity.startActivity(new Intent(context, LoginActivity.class));
        }
    }

    static class QuitCancelListener implements DialogInterface.OnClickListener {
        QuitCancelListener(AccountManagerActivity activity) {
        }

        /**
         * Only closes the dialog; nothing is cleared.
         */
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    /** 点头像那一行：打开个人资料 */
    static class PhotoClickListener implements OnClickListener {
        private final AccountManagerActivity activity;

        PhotoClickListener(AccountManagerActivity activity) {
            this.activity = activity;
        }

        public void onClick(View v) {
            activity.startActivity(new Intent(activity, PersonnelSetActivity.class));
        }
    }
}
