/*
 * A modal dialog screen that swallows the back and home keys, leaving logout as the only action.
 * Logout starts LogoutTask, then wipes local state in order: third-party accounts, messages and
 * cache, collections, stored data, alarms, user info, chat history and the XMPP connection. It
 * then opens MainActivity and LoginActivity and closes itself.
 */
package com.veldalin.clock.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

import com.android.superdeskclock.Alarm;
import com.android.superdeskclock.AlarmProvider;
import com.veldalin.clock.task.LogoutTask;
import com.veldalin.clock.activity.util.LocalDataManager;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.chat.model.ChatManager;
import com.veldalin.clock.chat.util.XmppManager;
import com.veldalin.clock.data.LocalDataCleaner;
import com.veldalin.clock.db.AlarmDbHelper;
import com.veldalin.clock.util.DataCleaner;
import com.veldalin.clock.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DialogActivity extends com.veldalin.clock.application.BaseActivity implements
OnClickListener{
	/**
	 * Used only to timestamp the trace log in clearLocalData.
	 */
	static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialoglayout);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_BACK:
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}




	private void clearLocalData() {

		// 清除所有的第三方授权信息
		ShareSDK.initSDK(this);
		Platform[] platformList = ShareSDK
				.getPlatformList(this);
		// Guards against a null or empty platform list before removing each stored account.
		if (null != platformList && platformList.length > 0) {
			for (Platform platform : platformList) {
				platform.removeAccount();
			}
		}
		AlarmDbHelper dbHelper = AlarmDbHelper.getInstance(getApplicationContext());
										dbHelper.clearMessages();
										dbHelper.clearCache();
		
		// A null selection asks the provider to delete every collection row.
		getContentResolver().delete(Alarm.Columns.COLLECTION_CONTENT_URI, null,
				null);
		LocalDataCleaner mLocalDataCleaner = new LocalDataCleaner(this);
		mLocalDataCleaner.clean();
		Logger.trace(
				"check",
				"DialogActivity中的清除本地信息，当前时间是=="
						+ dateFormat.format(new Date()));
		// 清楚所有的闹钟
		AlarmProvider.clearAlarms(DialogActivity.this);

		LocalDataManager.getInstance(getApplicationContext()).clear();

		MyApplication.getInstance().clearUserInfo();
		DataCleaner.clean(this);

		SharedPreferences oneLoginpref = getSharedPreferences(
				"onelogin", Context.MODE_PRIVATE);
		// Writes "1" under "key" in the "onelogin" preferences after the other data has been
		// cleared.
		oneLoginpref.edit().putString("key", "1").commit();

		//清空IM聊天记录
		ChatManager.getInstance().reset();
		
		XmppManager m_xmppManager = XmppManager.getInstance(getApplicationContext());
        // Disconnects after the chat data is reset, as the last step of clearing.
        m_xmppManager.disconnect();
	}

	public void logout() {

		// The task is started with the application object before any local data is cleared.
		LogoutTask task = new LogoutTask();
		task.execute((MyApplication) getApplicationContext());
		clearLocalData();

		MyApplication app = (MyApplication) getApplicationContext();
		if (MyApplication.getInstance().getErrorLog() != null) {
			Log.i("Clean Applicaton", MyApplication.getInstance()
					.getErrorLog());
		}
		// clearUserInfo runs again here after clearLocalData has already called it.
		app.clearUserInfo();
		app.clearUserInfo();
		// MainActivity is started before LoginActivity, so the login screen ends up on top; this
		// dialog then closes.
		startActivity(new Intent(this, MainActivity.class));
		startActivity(new Intent(this, LoginActivity.class));

		finish();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.logoutbtn:
			logout();
			break;

		default:
			break;
		}

	}

}
