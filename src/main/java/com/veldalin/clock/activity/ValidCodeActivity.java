/*
 * Verifies a phone number by SMS code: it shows the number passed in the intent, asks the server
 * for a new code when resend is tapped, and checks the typed code before opening the next screen
 * chosen by the "from" extra. A CountdownThread posts to the handler once a second, and
 * handleMessage uses those posts to drive two counters: a 60-second wait before resend is offered
 * and a 300-second lifetime for the code. The handler must exist before startCountdown runs. Both
 * AsyncTasks read the phone, userId and from fields that onCreate fills.
 */
package com.veldalin.clock.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.ApiResponse;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.network.NetworkUtil;
import com.veldalin.clock.util.PrefsUtil;
import com.veldalin.clock.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class ValidCodeActivity extends Base_MainActivity implements
		Callback, OnClickListener {

	
	private EditText validCodeEdit;
	private TextView phoneNumView;
	private TextView timeLimitView;
	/**
	 * Seconds left before resend is offered. The countdown thread decrements it and handleMessage
	 * reads it. onCreate and startCountdown reset it to resendInterval, which is 60.
	 */
	int countdownSeconds=5*60;
	private String phone;
	private String userId;
	private Context context;
	private Thread timerThread;
	/**
	 * Bound to this activity as its Callback and created on the UI thread in onCreate, so messages
	 * posted from the countdown thread run handleMessage on the UI thread.
	 */
	Handler handler;
	private final int resendInterval = 60;
	private final int codeTimeout = 5 * 60;
	private TextView resendView;
	private String from;
	/**
	 * Seconds left in the code's lifetime. handleMessage decrements it once per tick, and a submit
	 * is refused with a timeout toast once it is 0 or below.
	 */
	private int remainingSeconds;

	/**
	 * Resets both counters to 60 and 300, stops any running ticker and starts a fresh one. Tapping
	 * resend therefore restarts the whole code lifetime instead of adding to it.
	 */
	public void startCountdown() {
		countdownSeconds = resendInterval;
		remainingSeconds = codeTimeout;
		timeLimitView.setVisibility(View.VISIBLE);
		// The label shows 0 until the first tick arrives about one second later.
		timeLimitView.setText(String
				.format(getResources().getString(R.string.valide_time_limit),
						0));
		if (timerThread != null && timerThread.isAlive()) {
			timerThread.interrupt();
		}
		// the thread posts the remaining seconds to the handler
		timerThread = new CountdownThread(this);
		timerThread.start();
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			// Message 1 carries countdownSeconds as it stood just after the thread decremented it.
			int secondsLeft = (Integer) msg.obj;
			// remainingSeconds drops before the resend check, so it keeps counting after the label
			// is hidden. For example, after 60 ticks countdownSeconds is 0 and resend appears
			// while remainingSeconds is 240; after 300 ticks a submit is refused.
			remainingSeconds--;
			// Once the resend wait is used up, the label is replaced by the resend button. The
			// ticker keeps posting, and only remainingSeconds still changes.
			if (countdownSeconds <= 0) {
				timeLimitView.setVisibility(View.GONE);
				resendView.setVisibility(View.VISIBLE);
				return false;
			}
			timeLimitView.setText(String.format(
					getResources().getString(R.string.valide_time_limit),
					secondsLeft));
			break;

		default:
			break;
		}
		return false;
	}

	/**
	 * Asks the server to send a new code to the number in params[0]. The result is true only when
	 * the reply's stat is "ok".
	 */
	class GetAuthCodeTask extends AsyncTask<String, Void, Boolean> {
		protected Boolean sendAuthCode(String... params) {
			JSONObject json = new JSONObject();
			try {
				// When the user is logged in, userId and session go with the mobile number;
				// otherwise only the mobile number is sent.
				if(app.getLoginUser()!=null&&app.getSession()!=null){
					json.put("userId", app.getLoginUser());
					json.put("session", app.getSession());
					json.put("mobile", params[0]);
				}else{
					json.put("mobile", params[0]);
				}
				
				ApiResponse response = ApiClient.post(
						json, UrlBuilder.build("/rest.do?meth=user.getAuthCode"));
				if (response != null) {
					String data = response.getBody();
					if (data != null) {
						JSONObject reply = new JSONObject(data);
						String stat = reply.getString("stat");
						if ("ok".equals(stat)) {
							return true;
						} else {
							return false;
						}
					} else
						return false;
				} else
					return false;
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			// Every caught exception falls through to false, the same result as a missing reply or
			// a stat other than "ok".
			return false;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return sendAuthCode(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Any false result, including a refusal from the server, is reported with the
			// network-error toast.
			if (!result) {
				Toast.makeText(context, R.string.common_network_error, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Checks the typed code against the server for the current phone. On success the phone is
	 * saved to prefs before the result goes back to the UI thread. A stat other than "ok" gives
	 * false; no reply, a null body or a caught exception give null (a network error).
	 */
	class CheckAuthCodeTask extends AsyncTask<Object, Object, Boolean> {
		boolean codeSent = false;
		boolean codeVerified = false;
		String authCode;
		List results = new ArrayList();

		protected Boolean checkAuthCode(Object... params) {
			authCode = (String) params[0];
			JSONObject json = new JSONObject();
			try {
				// The login test goes through StringUtil here, but the userId sent is the field
				// captured in onCreate, not a fresh read.
				if(StringUtil.isNotEmpty(app.getLoginUser())&&StringUtil.isNotEmpty(app.getSession())){
					json.put("userId", userId);
					json.put("session", app.getSession());
					json.put("authCode", authCode);
					json.put("mobile", phone);
				}else{
					json.put("mobile", phone);
					json.put("authCode", authCode);
				}
				ApiResponse response = ApiClient.post(
						json, UrlBuilder.build("/rest.do?meth=user.checkAuthCode"));
				if (response != null) {
					String data = response.getBody();
					if (data != null) {
						JSONObject reply = new JSONObject(data);
						String stat = reply.getString("stat");
						if ("ok".equals(stat)) {
							PrefsUtil.saveBindPhone(context, phone);
							return true;
						} else {
							return false;
						}
					} else
						return null;
				} else
					return null;
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * A true result picks the next screen from the from value. Values other than the ones
		 * listed start nothing, and the user stays on this screen.
		 */
		protected void showResult(Boolean result) {
			super.onPostExecute(result);
			if (result == null) {
				Toast.makeText(context, R.string.common_network_error, Toast.LENGTH_LONG).show();
			} else if (result) {

				if (from.equals("reg")) {
					Intent intent = new Intent();
					intent.setClass(ValidCodeActivity.this, UserRegister.class);
					intent.putExtra("phone", phone);
					intent.putExtra("authCode", authCode);
					ValidCodeActivity.this.startActivity(intent);
				} else if (from.equals("seachfriends")) {
					Intent intent = new Intent();
					intent.setClass(context, UpdatePwdActvity.class);
					intent.putExtra("from", from);
					intent.putExtra("phone", phone);
					intent.putExtra("authCode", authCode);
					ValidCodeActivity.this.startActivity(intent);
					app.finishActivities();
				} else if (from.equals("password")) {
					Intent intent = new Intent();
					intent.setClass(ValidCodeActivity.this, UpdatePwdActvity.class);
					intent.putExtra("from", "password");
					intent.putExtra("phone", phone);
					intent.putExtra("authCode", authCode);
					ValidCodeActivity.this.startActivity(intent);
				} else if(from.equals("bindphone")||"qixibind".equals(from)){
					Intent intent = new Intent();
					intent.setClass(ValidCodeActivity.this, UpdatePwdActvity.class);
					intent.putExtra("from", from);
					intent.putExtra("phone", phone);
					intent.putExtra("authCode", authCode);
					ValidCodeActivity.this.startActivity(intent);
				}
			} else {
				Toast.makeText(context, R.string.valide_code_error,
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected Boolean doInBackground(Object... params) {
			return checkAuthCode(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showResult(result);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			finish();
			break;
		case R.id.resend:
			// With no network nothing happens. Otherwise resend hides itself and restarts the
			// counters before sending the request, so it cannot be tapped again until the
			// 60-second wait runs out.
			if (!NetworkUtil.isNetworkUnavailable(this)) {
				v.setVisibility(View.GONE);
				startCountdown();
				GetAuthCodeTask getAuthCodeTask = new GetAuthCodeTask();
				getAuthCodeTask.execute(phone);
			}
			break;
		case R.id.btn_submit:
			// The code lifetime is checked locally before any request is made.
			if (remainingSeconds <= 0) {
				Toast.makeText(this, R.string.valide_code_timeout,
						Toast.LENGTH_LONG).show();
				return;
			}
			// The code is trimmed so that stray spaces typed around it are not sent.
			String code = validCodeEdit.getText().toString().trim();
			if (!NetworkUtil.isNetworkUnavailable(this)) {
				CheckAuthCodeTask checkAuthCodeTask = new CheckAuthCodeTask();
				checkAuthCodeTask.execute(code);
			}
			break;
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.validcode);
		// Kept so the inner tasks can show toasts and write prefs after their background work.
		context = this;
		countdownSeconds=resendInterval;
		remainingSeconds = codeTimeout;
		Intent intent = getIntent();
		phone = intent.getStringExtra("phone");
		from = intent.getStringExtra("from");
		// Read once here, so CheckAuthCodeTask sends the user as it was when the screen opened.
		userId = app.getLoginUser();
		validCodeEdit = (EditText) findViewById(R.id.validcode);
		phoneNumView = (TextView) findViewById(R.id.phonenum);
		phoneNumView.setText(phone);
		timeLimitView = (TextView) findViewById(R.id.timelimit);
		LinearLayout leftButton = (LinearLayout) findViewById(R.id.leftButton);
		ImageView leftButtonImg = (ImageView) findViewById(R.id.leftButtonImg);
		leftButtonImg.setBackgroundResource(R.drawable.selector_topbar_back);
		leftButton.setOnClickListener(this);
		((TextView) findViewById(R.id.TextTitle))
				.setText(R.string.valide_title);
		// Created before startCountdown so the ticker has a target; its first post comes after a
		// one-second sleep.
		handler = new Handler(this);
		resendView = (TextView) findViewById(R.id.resend);
		startCountdown();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Interrupting stops the ticker whether it is sleeping, when it returns from the catch, or
		// between sleeps, when the loop test sees the flag.
		if (timerThread.isAlive()) {
			timerThread.interrupt();
		}
	}

	/** 每秒把 countdownSeconds 减一并报给 handler，直到被打断（验证码 5 分钟的时限也靠它计） */
	static class CountdownThread extends Thread {
		/**
		 * A direct reference to the activity: run changes its countdownSeconds and posts through
		 * its handler.
		 */
		private final ValidCodeActivity activity;

		CountdownThread(ValidCodeActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			while (!isInterrupted()) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
				activity.countdownSeconds--;
				activity.handler.obtainMessage(1, Integer.valueOf(activity.countdownSeconds)).sendToTarget();
			}
		}
	}
}
