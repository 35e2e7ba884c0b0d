package com.veldalin.clock.sync;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.ContactsContract;

import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.ApiResponse;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.network.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 已绑定手机的用户上传通讯录里的号码（服务器据此找出通讯录里的用户），结果发给 handler：
 * 2 已上传，3 没有上传成功，4 没有网络或没有登录，5 读不了通讯录
 */
public class ContactUploadCheckTask extends AsyncTask<Void, Void, Integer> {
	private final Context context;
	private final Handler handler;

	public ContactUploadCheckTask(Context context, Handler handler) {
		this.context = context.getApplicationContext();
		this.handler = handler;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		MyApplication app = MyApplication.getInstance();
		if (NetworkUtil.isNetworkUnavailable(context) || app.getSession() == null) {
			return 4;
		}
		JSONArray numbers = new JSONArray();
		try {
			Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
			if (c != null) {
				while (c.moveToNext()) {
					numbers.put(c.getString(0));
				}
				c.close();
			}
		} catch (RuntimeException e) {
			return 5;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("userId", app.getLoginUser());
			json.put("session", app.getSession());
			json.put("bindType", 10);
			json.put("list", numbers);
			ApiResponse res = ApiClient.getBindUsers(json);
			if (res != null && res.getBody() != null && "ok".equals(new JSONObject(res.getBody()).optString("stat"))) {
				return 2;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 3;
	}

	@Override
	protected void onPostExecute(Integer result) {
		handler.sendEmptyMessage(result);
	}
}
