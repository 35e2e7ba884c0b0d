/*
 * A menu screen of feature entries. onCreate fills in the title and registers this activity as the
 * click listener for the back button and seven entry rows. onClick routes each tap by view id.
 * Every entry except back first checks that the application holds both a logged-in user and a
 * session; if either is missing, it opens LoginActivity instead of the feature. onResume shows or
 * hides the world cup row from a preference each time the screen comes back.
 */
package com.veldalin.clock.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.record.RecordMainActivity;
import com.veldalin.clock.util.PrefsUtil;
import com.veldalin.clock.util.WechatWakeUpHelper;

import java.util.HashMap;
import java.util.Map;

public class FindsActivity extends Activity implements OnClickListener {
    /**
     * Kept as a field because onResume changes its visibility; it is assigned in onCreate, which
     * always runs before onResume.
     */
    LinearLayout worldCupLayout;
    LinearLayout wachatWakeupLayout;
    /**
     * Assigned in onCreate and read on every tap, so a login finished in LoginActivity takes
     * effect on the next tap without recreating this screen.
     */
    MyApplication app;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.leftButton:
                finish();
                break;
            case R.id.world_cup_layout:
                // Both the login user and the session must be non-null; a user without a session
                // is still sent to LoginActivity, and each branch below repeats this same check.
                if (app.getLoginUser() != null && app.getSession() != null) {
                    Intent worldCupIntent = new Intent(this, WorldCupActivity.class);
                    startActivity(worldCupIntent);
                } else {
                    Intent loginIntent = new Intent(this, LoginActivity.class);
                    startActivity(loginIntent);
                }
                break;
            case R.id.wachat_wakeup_layout:
                if (app.getLoginUser() != null && app.getSession() != null) {
                    // No activity is started here directly; the helper is given this activity and
                    // a map holding the single entry "from" = "official".
                    WechatWakeUpHelper wizard = new WechatWakeUpHelper(FindsActivity.this);

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("from", "official");

                    wizard.launch(params);
                } else {
                    Intent loginIntent = new Intent(this, LoginActivity.class);
                    startActivity(loginIntent);
                }
                break;
            case R.id.friends_layout:
                if (app.getLoginUser() != null && app.getSession() != null) {
                    Intent friendsIntent = new Intent(this, WakeUpFriendsMainActivity.class);
                    startActivity(friendsIntent);
                } else {
                    Intent loginIntent = new Intent(this, LoginActivity.class);
                    startActivity(loginIntent);
                }
                break;
            case R.id.good_night_call_layout:
                if (app.getLoginUser() != null && app.getSession() != null) {
                    Intent goodNightIntent = new Intent(this, GoodNightCallActivity.class);
                    startActivity(goodNightIntent);
                } else {
                    Intent loginIntent = new Intent(this, LoginActivity.class);
                    startActivity(loginIntent);
                }
                break;
            case R.id.round_layout:
                if (app.getLoginUser() != null && app.getSession() != null) {
                    Intent intent = new Intent(this, RecordMainActivity.class);
                    startActivity(intent);
                } else {
                    Intent loginIntent = new Intent(this, LoginActivity.class);
                    startActivity(loginIntent);
                }
                break;
            case R.id.wake_map_layout:
                if (app.getLoginUser() != null && app.getSession() != null) {
                    Intent intent = new Intent(this, WakeMapActivity.class);
                    startActivity(intent);
                } else {
                    Intent loginIntent = new Intent(this, LoginActivity.class);
                    startActivity(loginIntent);
                }
                break;
            case R.id.chuangxie_shequ_layout:
                if (app.getLoginUser() != null && app.getSession() != null) {
                    Intent intent = new Intent(this, ChuangXieSheQuActivity.class);
                    startActivity(intent);
                } else {
                    Intent loginIntent = new Intent(this, LoginActivity.class);
                    startActivity(loginIntent);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.findlayout);
        // The cast needs the manifest to declare MyApplication as the application class, otherwise
        // it throws ClassCastException on creation.
        app = (MyApplication) getApplicationContext();
        TextView textTitle = (TextView) findViewById(R.id.TextTitle);
        textTitle.setText(getResources().getString(R.string.finds));

        LinearLayout leftButton = (LinearLayout) findViewById(R.id.leftButton);
        leftButton.setOnClickListener(this);

        RelativeLayout round_layout = (RelativeLayout) findViewById(R.id.round_layout);
        LinearLayout friends_layout = (LinearLayout) findViewById(R.id.friends_layout);
        worldCupLayout = (LinearLayout) findViewById(R.id.world_cup_layout);


        wachatWakeupLayout = (LinearLayout) findViewById(R.id.wachat_wakeup_layout);
        RelativeLayout chuangxie_shequ_layout = (RelativeLayout) findViewById(R.id.chuangxie_shequ_layout);
        RelativeLayout good_night_call_layout = (RelativeLayout)findViewById(R.id.good_night_call_layout);

        round_layout.setOnClickListener(this);
        friends_layout.setOnClickListener(this);
        worldCupLayout.setOnClickListener(this);
        wachatWakeupLayout.setOnClickListener(this);
        chuangxie_shequ_layout.setOnClickListener(this);
        good_night_call_layout.setOnClickListener(this);
        // This row is not stored or cast, so any View type in the layout works; only its click
        // listener is needed.
        findViewById(R.id.wake_map_layout).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked in onResume rather than onCreate, so a preference change made while this screen
        // was in the back stack shows on return; a GONE row also cannot receive taps.
        if (PrefsUtil.isWorldCupVisible()) {
            worldCupLayout.setVisibility(View.VISIBLE);
        } else {
            worldCupLayout.setVisibility(View.GONE);
        }
    }
}
