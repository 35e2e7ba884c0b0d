/*
 * Shared base for the app's activities: onCreate and onDestroy register and unregister each
 * instance with the application object, whose inForeground flag tracks whether the app as a whole
 * is visible. The first onResume after that flag is cleared logs in to XMPP when an XMPP user is
 * set and clears its notifications. It also starts ServerTimeTask through fetchServerTime and asks
 * the download service for music. onStop clears the flag and schedules a delayed handler message
 * once no process of this package is in the foreground. ServerTimeTask stores the server clock
 * offset and config in the application and passes the reply data to resultListener.
 */
package com.veldalin.clock.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.ApiResponse;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.chat.util.XmppManager;
import com.veldalin.clock.network.NetworkUtil;
import com.veldalin.clock.util.Logger;
import com.veldalin.clock.util.PrefsUtil;

import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class Base_MainActivity extends Activity {
	MyApplication app;
	interface ResultListener {
		public void onResult(Object res);
	}

	/**
	 * Set by subclasses through setResultListener; ServerTimeTask calls it on the UI thread, and
	 * only with a non-null reply.
	 */
	protected ResultListener resultListener;

	
	private void startMusicDownload(Context context){
		// 7点到10点之间不下载音乐
		java.util.Calendar cal = java.util.Calendar.getInstance();
		int hour = cal.get(java.util.Calendar.HOUR_OF_DAY);
		// Skips the request from 7:00 up to 9:59: at hour 9 it returns early, while at hour 10 the
		// intent is sent.
		if (hour >= 7 && hour < 10) {
			return;
		}

		Intent intent = new Intent("download.music");
		intent.putExtra("dowhat", 1);
		intent.putExtra("opportunity", 2);
		// Restricting the intent to this package makes it explicit, which startService requires
		// for service intents on newer Android releases.
		intent.setPackage(context.getPackageName());
		context.startService(intent);
	}



	/**
	 * 将给定的view的背景图片破坏掉。
	 * 
	 * @param view
	 *            要破坏掉图片的控件
	 */
	protected void recycleView(View view) {
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		// Recurses through the whole view tree, detaching background drawable callbacks and
		// clearing ImageView bitmaps.
		if (view instanceof ImageView)
			((ImageView) view).setImageBitmap(null);
		else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View child = ((ViewGroup) view).getChildAt(i);
				recycleView(child);
			}
			// AdapterView throws UnsupportedOperationException from removeAllViews, so its
			// children are recycled but left attached.
			if (!(view instanceof AdapterView))
				((ViewGroup) view).removeAllViews();
		}
	}

	public void setResultListener(ResultListener resultListener) {
		this.resultListener = resultListener;
	}

	@Override
	protected void finalize() throws Throwable {
		Logger.debug("finalize", this.getClass().getSimpleName() + "被回收");
		super.finalize();
	}

	class ServerTimeTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			// execute(new Void[0]) passes that array itself as params, so the cast to Void[]
			// holds.
			return loadServerTime((Void[]) params);
		}

		/**
		 * 获取服务器的时间
		 */
		private Object loadServerTime(Void... unused) {

			try {

				JSONObject json = new JSONObject();
				// Falls back to user id "1000" when nobody is logged in.
				json.put("userId", app.getLoginUser() == null ? "1000" : app
						.getLoginUser());
				json.put("appver", app.getAppVersion());
				json.put("encoding", "0");
				json.put("device", app.getDevice());

				ApiResponse res = ApiClient.post(json, UrlBuilder
						.build("/rest.do?meth=cfg.common"));
				if (res == null) {
					return null;
				}
				String jsonStr = res.getBody();
				if (jsonStr == null)
					return null;
				JSONObject reply = new JSONObject(jsonStr);
				String status = reply.optString("stat");
				if (!status.equals("ok"))
					return null;

				// If the reply has no "data" object, the next line throws NullPointerException,
				// which is caught, so the task yields null.
				JSONObject data = reply.optJSONObject("data");

				String serverTime = data.optString("servetTime");
				String log = data.optString("log");

				if (null != serverTime && !"".equals(serverTime)) {
					long nowTime = System.currentTimeMillis();
					Logger.debug("musicdownload", "nowtime==" + nowTime);
					// The offset is server time minus local time; for example, server "1000500"
					// and local 1000000 store "500".
					long serverTimeoffset = Long.parseLong(serverTime)
							- nowTime;
					Logger.debug("musicdownload", "serverTimeoffset=="
							+ serverTimeoffset);
					app.setServerTimeOffset(String.valueOf(serverTimeoffset));
				}

				if (log != null && log.length() > 0) {
					app.setLog(log);
				}
				// 服务器设置：是否显示世界杯入口，每日音乐的地址
				PrefsUtil.setWorldCupVisible(app, "1".equals(data.optString("worldCup")));
				PrefsUtil.setDailyMusicUrl(app, data.optString("dailyMusic", null));
				return data;
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			// Runs on the UI thread; failed loads return null and never reach the listener.
			if (resultListener != null && result != null) {
				resultListener.onResult(result);
			}

		}
	}

	protected void fetchServerTime() {
		if (!NetworkUtil.isNetworkUnavailable(getApplicationContext())) {
			new ServerTimeTask().execute(new Void[0]);
		}
	}

	public boolean isAppInForeground() {
		// check every running process to see if ours is in the foreground
		ActivityManager am = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();
		List<RunningAppProcessInfo> procList = am.getRunningAppProcesses();

		// getRunningAppProcesses can return null, which is treated as background.
		if (procList == null) {
			return false;
		}

		for (RunningAppProcessInfo procInfo : procList) {
			if (procInfo.processName.equals(packageName)
					&& procInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}

		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = MyApplication.getInstance();
		app.addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		app.removeActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.log("activity", "base main activity resume");

		// inForeground lives in the shared application object, so only the first activity resumed
		// after the app went to the background runs this block.
		if (!app.inForeground) {
			app.inForeground = true;
			Logger.log("xmpp", "进入前台,xmpp登录方法被调用 " + app.getXmppUser());

			if (app.getXmppUser() != null && !"".equals(app.getXmppUser())) {
				XmppManager.getInstance(getApplicationContext()).login();

				// 清除xmpp通知栏
				NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				manager.cancel(XmppManager.NOTIFY_ID);
				manager.cancel(101);
			}
			fetchServerTime();
			startMusicDownload(getApplicationContext());

		}

	};

	// 通过正在运行的进程判断是前台还是后台

	@Override
	protected void onStop() {
		super.onStop();
		// check if the app is in the foreground
		if (!isAppInForeground()) {
			app.inForeground = false;
			Logger.log("xmpp", "进入后台，2分钟后断开XMPP " + app.getXmppUser());

			if (app.getXmppUser() != null && !"".equals(app.getXmppUser())) {
				// 1分钟之内不回到前台，就断开和XMPP的连接
				app.getHandler().removeMessages(1);
				app.getHandler().sendEmptyMessageDelayed(1, 60 * 1000);// 1分钟
			}
		}
	}
}
