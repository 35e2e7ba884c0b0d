/*
 * Sends a logout request to the server on a background thread using the user id and session read
 * on the main thread before the caller clears them. The request is skipped without a network or
 * when either value is null, and the response and errors are only logged, so the caller never
 * learns the outcome.
 */
package com.veldalin.clock.task;

import android.os.AsyncTask;

import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.ApiResponse;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.network.NetworkUtil;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class LogoutTask extends AsyncTask<Object, Void, Void> {
	private String userId, session;

	// 调用方 execute 之后马上清除登录信息，所以在主线程先取下来
	@Override
	protected void onPreExecute() {
		userId = MyApplication.getInstance().getLoginUser();
		session = MyApplication.getInstance().getSession();
	}

	@Override
	protected Void doInBackground(Object... params) {
		// The first argument must be the MyApplication instance; it supplies the context, language
		// and device fields of the header.
		MyApplication app = ((MyApplication) params[0]);
		if (NetworkUtil.isNetworkUnavailable(app
				.getApplicationContext())) {
			return null;
		}
		if (userId != null && session != null) {
			JSONObject header = new JSONObject();
			try {
				header.put("userId", userId);
				header.put("session", session);
				header.put("lang", app.getLanguage());
				header.put("device", app.getDevice());
				// The header JSON carries both the credentials and the client details; the URL
				// path selects the user.logout method.
				ApiResponse response = ApiClient.post(
						header, UrlBuilder.build("/rest.do?meth=user.logout"));
				if (response != null && response.getBody() != null) {
					JSONObject res = new JSONObject(response.getBody());
					boolean ret = "ok".equals(res.getString("stat"));
				}
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} catch (NullPointerException e){
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

}
