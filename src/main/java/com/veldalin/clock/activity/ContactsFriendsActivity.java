/*
 * Entry screen for finding friends from phone contacts. With a network, tapping start either runs
 * ContactUploadCheckTask, when a phone number is bound, or opens BindPhoneActivity. The task
 * reports back through ContactsHandler using message codes. Only code 2 acts: it opens
 * LookingFriendsFromServerActivity with platform "contact". Codes 3, 4 and 5 are only logged.
 */
package com.veldalin.clock.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldalin.clock.network.NetworkUtil;
import com.veldalin.clock.sync.ContactUploadCheckTask;
import com.veldalin.clock.util.Logger;
import com.veldalin.clock.util.PrefsUtil;

import java.lang.ref.WeakReference;

public class ContactsFriendsActivity extends Base_MainActivity implements
		OnClickListener {

	/**
	 * Created in onCreate and handed to ContactUploadCheckTask, which reports its results as
	 * messages to it.
	 */
	public ContactsHandler handler;
	private Button startButton;
	private TextView titleView;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contacts_friends);
		setupViews();
		// The application context is used for the network check, the task and the bind intent.
		context = getApplicationContext();
		
		handler = new ContactsHandler(this);
	}
	
	/**
	 * Holds the activity only weakly, so a late message does not keep a closed screen in memory;
	 * the activity can therefore be null when a message arrives.
	 */
	public static class ContactsHandler extends Handler {
		WeakReference activityRef;

		public ContactsHandler(ContactsFriendsActivity fromActivity) {
			activityRef = new WeakReference<ContactsFriendsActivity>(
					fromActivity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			ContactsFriendsActivity activity = (ContactsFriendsActivity) activityRef
					.get();
			Intent intent = null;

			switch (msg.what) {
			case 4:
				Logger.log("info", "ContactsFriendsActivity，没有网络");
				break;
			case 2:

				Logger.log("info",
						"ContactsFriendsActivity，手机号码已经绑定的情况下，已经上传通讯录");
				// Only this case needs the activity, so it is the only one that checks for null.
				if (activity == null) {
					break;
				}
				// Started from the activity rather than the application context, so no new-task
				// flag is needed.
				intent = new Intent(activity,
						LookingFriendsFromServerActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("platform", "contact");
				intent.putExtras(bundle);
				activity.startActivity(intent);
				break;
			case 5:
				Logger.log("info", "ContactsFriendsActivity，读取通讯录失败");
				break;
			case 3:
				Logger.log("info",
						"ContactsFriendsActivity，手机号码已经绑定的情况下，没有上传过通讯录");
				break;
			default:
				break;
			}
		}
	}

	private void setupViews() {
		String title = getResources().getString(R.string.phone_contacts);
		
		titleView = (TextView) findViewById(R.id.TextTitle);
		titleView.setText(title);
		
		startButton = (Button) findViewById(R.id.start_contacts);
		startButton.setOnClickListener(this);
		
		LinearLayout backLayout = (LinearLayout) findViewById(R.id.leftButton);
		backLayout.setOnClickListener(this);
		ImageView backImg = (ImageView) findViewById(R.id.leftButtonImg);
		backImg.setBackgroundResource(R.drawable.selector_topbar_back);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.start_contacts:
			boolean offline = NetworkUtil.isNetworkUnavailable(context);
			// The upload check or binding screen is reached only with a network; without one the
			// tap does nothing.
			if (!offline) {
				if (PrefsUtil.isPhoneBound(this)) {
					new ContactUploadCheckTask(context,
							handler).execute();
				} else {
					Intent intent = new Intent(context, BindPhoneActivity.class);
					intent.putExtra("from", "seachfriends");
					startActivity(intent);
				}
			}
			break;
		case R.id.leftButton:
			finish();
			break;
		}
	}

}
