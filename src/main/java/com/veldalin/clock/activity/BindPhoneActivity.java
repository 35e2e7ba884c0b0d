/*
 * Asks the server to send a verification code to an entered phone number, then opens
 * ValidCodeActivity with that number and the intent's "from" value. A click validates the number,
 * shows a progress dialog and starts one of two worker threads chosen by from. The bind flow
 * requests a code only for unbound numbers, and the "password" flow only for bound ones. The
 * threads make the blocking network calls and report through BindPhoneHandler messages, always
 * ending with message 0. The handler dismisses the dialog on each message, and whether the dialog
 * is still open tells it whether a network error toast is due.
 */
package com.veldalin.clock.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class BindPhoneActivity extends Base_MainActivity implements
		OnClickListener {
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * UI thread and may touch views.
	 */
	Handler handler = new BindPhoneHandler(this);

	private EditText phoneInput;
	/**
	 * Holds the server's error code from the last failed checkPhoneBound call; it is cleared at
	 * the start of each call.
	 */
	String errorCode = "";
	String phone = "";
	ProgressDialog progressDialog;
	String from;
	Context context;
	/**
	 * 获取验证码的方法
	 */
	final void requestAuthCode() {
		// Runs on a worker thread. Only an ok stat sends message 1; any other outcome sends
		// nothing, which leaves the dialog open for message 0 to report as a network error.
		JSONObject json = new JSONObject();
		try {
			if(app.getLoginUser()!=null&&app.getLoginUser()!=null){
				json.put("userId", app.getLoginUser());
				json.put("userId", app.getLoginUser());
				json.put("mobile", phone);
			}
			else{
			json.put("mobile", phone);
			}

			ApiResponse res = ApiClient.post(json,
					UrlBuilder.build("/rest.do?meth=user.getAuthCode"));
			if (res == null)
				return;
			String body = res.getBody();
			if (body == null)
				return;
			JSONObject reply = new JSONObject(body);
			String stat = reply.getString("stat");

			if ("ok".equals(stat)) {

				handler.sendEmptyMessage(1);

			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}

	/**
	 * matches() needs the whole string to be exactly 11 digits: "12345678901" passes, while
	 * "1234567890" or a number with a leading plus sign fails.
	 */
	public static boolean isValidPhone(String phone) {
		Pattern pattern = Pattern.compile("\\d{11}");
		Matcher matcher = pattern.matcher(phone);
		return matcher.matches();
	}

	/**
	 * Returns true when the server reports the number as bound (data.exist == 1). On a non-ok stat
	 * it records the code and returns false in the password flow and true otherwise, so the bind
	 * flow shows message 2 and the reset flow message 3. Exceptions return false: the bind flow
	 * then still requests a code, and the reset flow shows message 3.
	 */
	final boolean checkPhoneBound() {
		errorCode = "";

		JSONObject json = new JSONObject();
		try {
			json.put("bindNo", phone);
			json.put("bindType", "10");
			ApiResponse res = ApiClient.post(json,
					UrlBuilder.build("/rest.do?meth=user.existBind"));
			if (res == null)
				return false;
			String body = res.getBody();
			if (body == null)
				return false;
			JSONObject reply = new JSONObject(body);
			String stat = reply.getString("stat");

			if ("ok".equals(stat)) {
				JSONObject dataObj = reply.getJSONObject("data");
				int exist = dataObj.getInt("exist");
				return exist == 1;
			} else {
				errorCode = reply.getString("code");
				// from comes from the intent and may be null; that counts as a flow other than
				// "password".
				if ("password".equals(from)) {
					return false;
				}
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} catch (ConnectTimeoutException e) {
			e.printStackTrace();
			return false;
		} catch (NullPointerException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			finish();
			break;

		case R.id.btn_binding:
			// Stored in the field because the worker thread and the handler read phone later.
			phone = phoneInput.getText().toString().trim();
			if (!isValidPhone(phone)) {
				Toast.makeText(this, R.string.valide_phone_num_invalid,
						Toast.LENGTH_LONG).show();
				break;
			}
			// With no network, neither the dialog nor a thread starts.
			if (!NetworkUtil.isNetworkUnavailable(this)) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getResources().getString(
						R.string.updateperson_updating));
				progressDialog.show();

				if ("password".equals(from)) {
					new ResetPasswordThread(this).start();
				} else {
					new BindPhoneThread(this).start();
				}
			}
			break;
		}

	}
	
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bindphone);
		context = this;
		phoneInput = (EditText) findViewById(R.id.phonenum);
		LinearLayout leftButton = (LinearLayout) this
				.findViewById(R.id.leftButton);
		ImageView leftBtnImg = (ImageView) this
				.findViewById(R.id.leftButtonImg);
		leftBtnImg.setBackgroundResource(R.drawable.selector_topbar_back);
		leftButton.setOnClickListener(this);

		TextView title = (TextView) findViewById(R.id.TextTitle);
		from = getIntent().getStringExtra("from");
		// Any from value other than the three named ones, including null, gets the generic bind
		// title.
		if ("password".equals(from)) {
			title.setText(R.string.pwd_updatapwd);
		} else if ("bindphone".equals(from) || "qixibind".equals(from)) {
			title.setText(R.string.bind_phone);
		} else {
			title.setText(R.string.bind_phone_title);
		}

	}

	/**
	 * 1：验证码已发出，去输入验证码；2：号码已绑定；3：号码没有绑定；0：线程结束，
	 * 这时对话框还开着就是验证码没有发出
	 */
	static class BindPhoneHandler extends Handler {
		private final BindPhoneActivity activity;

		BindPhoneHandler(BindPhoneActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// isShowing is read before dismissing. Message 0 always comes last, so the dialog is
			// still open only when no message 1, 2 or 3 came before it, and only then does the
			// network error toast appear.
			boolean waiting = activity.progressDialog.isShowing();
			activity.progressDialog.dismiss();
			switch (msg.what) {
			case 1:
				Intent intent = new Intent(activity, ValidCodeActivity.class);
				intent.putExtra("phone", activity.phone);
				intent.putExtra("from", activity.from);
				activity.startActivity(intent);
				break;
			case 2:
				Toast.makeText(activity, R.string.bind_phone_binded, Toast.LENGTH_LONG).show();
				break;
			case 3:
				Toast.makeText(activity, R.string.bind_phone_nobind, Toast.LENGTH_LONG).show();
				break;
			default:
				if (waiting) {
					Toast.makeText(activity, R.string.common_network_error, Toast.LENGTH_LONG).show();
				}
				break;
			}
		}
	}

	/** 绑定或注册：号码还没有绑定才发验证码 */
	static class BindPhoneThread extends Thread {
		private final BindPhoneActivity activity;

		BindPhoneThread(BindPhoneActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// The result message is queued before message 0, so the handler sees it first and
			// message 0 finds the dialog already closed.
			if (activity.checkPhoneBound()) {
				activity.handler.sendEmptyMessage(2);
			} else {
				activity.requestAuthCode();
			}
			activity.handler.sendEmptyMessage(0);
		}
	}

	/** 找回密码：号码已经绑定才发验证码 */
	static class ResetPasswordThread extends Thread {
		private final BindPhoneActivity activity;

		ResetPasswordThread(BindPhoneActivity activity) {
			this.activity = activity;
		}

		@Override
		public void run() {
			// The inverse of BindPhoneThread: a bound number gets a code, and an unbound one gets
			// message 3.
			if (activity.checkPhoneBound()) {
				activity.requestAuthCode();
			} else {
				activity.handler.sendEmptyMessage(3);
			}
			activity.handler.sendEmptyMessage(0);
		}
	}
}
