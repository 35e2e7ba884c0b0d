/*
 * Lets the user set or change a password for a verified phone number and bind that number to the
 * account. onClick checks that the trimmed password is 6 to 20 characters long and starts
 * BindMobileTask. The task posts the phone, the auth code and the password to the bindMobile
 * endpoint, adding the user id and session when a user is logged in. On success the password
 * returned by the server is stored, and the "from" extra decides what happens next: save the bound
 * phone and close, start a contact upload check that reports back through UpdateHandler, or open
 * SetAlarm.
 */
package com.veldalin.clock.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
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

import com.android.superdeskclock.SetAlarm;
import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.ApiResponse;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.util.Logger;
import com.veldalin.clock.util.PrefsUtil;
import com.veldalin.clock.utils.StringUtil;
import com.veldalin.clock.sync.ContactUploadCheckTask;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * 更改新密码
 *
 */
public class UpdatePwdActvity extends Base_MainActivity implements
		OnClickListener {

	/**
	 * The "from" extra picks the title and the step after a successful bind; the values checked
	 * are "password", "bindphone", "seachfriends", "qixibind" and "reg".
	 */
	String fromPage;
	String phone;
	EditText pwdField;
	ProgressDialog progressDialog;
	public Context context;
	/**
	 * Passed to ContactUploadCheckTask so that its results come back to this activity as messages.
	 */
	public UpdateHandler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updatepwd);
		context = this;
		// Created in onCreate on the main thread, so the handler is bound to the main looper and
		// handleMessage can show toasts and start activities.
		handler = new UpdateHandler(this);
		Intent intent = getIntent();
		fromPage = intent.getStringExtra("from");
		phone = intent.getStringExtra("phone");
		// The auth code and the phone from the verification step are both sent with the bind
		// request.
		authCode = intent.getStringExtra("authCode");
		initViews();
	}

	String authCode;

	/**
	 * Because the class is static and holds the activity only through a WeakReference, queued
	 * messages do not keep a finished activity reachable.
	 */
	public static class UpdateHandler extends Handler {

		WeakReference activityRef;

		public UpdateHandler(UpdatePwdActvity activity) {

			activityRef = new WeakReference(activity);

		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			UpdatePwdActvity activity = (UpdatePwdActvity) activityRef.get();

			// Codes 0 and 1 store whether the phone is bound; code 2 opens the friends list; codes
			// 3 to 5 are only logged.
			switch (msg.what) {
			case 0:
				// 绑定成功
				PrefsUtil.setPhoneBound(activity, true);
				Logger.log("info", "已经绑定手机号码");
				Toast.makeText(activity, "该手机号码已绑定", Toast.LENGTH_LONG).show();
				break;
			case 1:
				// 未绑定
				PrefsUtil.setPhoneBound(activity, false);
				Logger.log("info", "未绑定手机号码");
				break;
			case 2:
				// 手机号码已经绑定的情况下，已经上传过通讯录
				Logger.log("info", "手机号码已经绑定的情况下，已经上传过通讯录");
				Intent intent = new Intent(activity,
						LookingFriendsFromServerActivity.class);
				Bundle data = new Bundle();
				// The friends screen is started with a platform extra of "contact".
				data.putString("platform", "contact");
				intent.putExtras(data);
				activity.startActivity(intent);
				break;
			case 3:
				// 手机号码已经绑定的情况下，没有上传过通讯录
				Logger.log("info", "手机号码已经绑定的情况下，没有上传过通讯录");
				break;
			case 4:
				// 没有网络
				Logger.log("info", "没有网络");
				break;
			case 5:
				// 读取通讯录失败，
				Logger.log("info", "读取通讯录失败");
				break;

			}
		}
	}

	private void initViews() {
		LinearLayout btnGoBack = (LinearLayout) findViewById(R.id.leftButton);
		((ImageView) findViewById(R.id.leftButtonImg))
				.setBackgroundResource(R.drawable.selector_topbar_back);
		btnGoBack.setOnClickListener(this);

		TextView title = (TextView) findViewById(R.id.TextTitle);
		// Only "password" shows the change-password title; any other origin, including null, shows
		// the set-password title.
		if ("password".equals(fromPage)) {
			title.setText(R.string.pwd_updatapwd);
		} else {
			title.setText(R.string.pwd_setpwd);
		}

		TextView tvRightButton = (TextView) findViewById(R.id.TextRight);
		tvRightButton.setText(R.string.userregister_textright);
		tvRightButton.setVisibility(View.VISIBLE);
		tvRightButton.setClickable(true);
		tvRightButton.setOnClickListener(this);
		tvRightButton.setTextColor(getResources().getColor(
				R.color.userregister_righttext));

		pwdField = (EditText) findViewById(R.id.pwd);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			finish();
			break;
		case R.id.TextRight:
			String pwd = pwdField.getText().toString().trim();
			// The check runs on the trimmed text, so "  abc12  " counts as 5 characters and is
			// rejected; 6 to 20 characters inclusive are accepted.
			if (pwd.length() > 20 || pwd.length() < 6) {
				Toast.makeText(this, R.string.pwd_length_limit,
						Toast.LENGTH_LONG).show();
				return;
			}
			// 用户输入的密码符合要求
			new BindMobileTask().execute(new String[] { pwd });
			break;
		}
	}

	/**
	 * 绑定手机
	 */
	class BindMobileTask extends AsyncTask {
		/**
		 * Both flags are written on the background thread and read in onBindResult after it
		 * finishes; in the shown path they become true together when the server answers "ok".
		 */
		boolean bound = false;
		boolean pwdSaved = false;

		protected Void bindMobile(String... params) {

			String pwd = params[0];

			try {
				JSONObject request = new JSONObject();

				// A logged-in user also sends userId and session; otherwise only the mobile
				// number, password and auth code are sent.
				if (StringUtil.isNotEmpty(app.getLoginUser())
						&& StringUtil.isNotEmpty(app.getSession())) {
					request.put("userId", app.getLoginUser());// 登陆用户id
					request.put("session", app.getSession());// 取得session
					request.put("mobile", phone);// 取得输入的用户名
					request.put("authCode", authCode);
					request.put("pwd", pwd);// 取得用户输入的密码
				} else {
					request.put("mobile", phone);
					request.put("pwd", pwd);// 取得用户输入的密码
					request.put("authCode", authCode);
				}
				// A null response or a null body leaves both flags false, so onBindResult shows
				// the failure toast.
				ApiResponse response = ApiClient.post(request,
						UrlBuilder.build("/rest.do?meth=user.bindMobile"));
				if (response != null) {
					String json = response.getBody();
					if (json != null) {
						JSONObject res = new JSONObject(json);
						String stat = res.getString("stat");
						// Only stat "ok" counts as success, and the password saved locally is the
						// one in data.pwd from the server, not the typed text.
						if ("ok".equals(stat)) {
							JSONObject data = res.getJSONObject("data");
							String serverPwd = data.getString("pwd");
							app.setPassword(serverPwd);
							pwdSaved = true;// 成功啦
							if (fromPage.equals("reg")
									|| fromPage.equals("seachfriends")
									|| fromPage.equals("password")) {
							} else if (fromPage.equals("bindphone")) {
							}
							bound = true;
						}
					}
				}
			} catch (Exception e) {
				// Any exception is only printed, and the flags keep the values they had when it
				// was thrown.
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Runs on the UI thread after the background work and closes the dialog opened in
		 * onPreExecute.
		 */
		protected void onBindResult(Void v) {
			super.onPostExecute(v);

			progressDialog.dismiss();
			
			if (!bound) {
				Toast.makeText(context,
						context.getResources().getString(R.string.pwd_setpwd_fail), 100).show();
			}
			
			if (pwdSaved) {
				// For a bind or a password change, the phone is saved, user info is persisted and
				// the screen closes.
				if (fromPage.equals("bindphone") || fromPage.equals("password")) {
					PrefsUtil.saveBindPhone(UpdatePwdActvity.this, phone);
					app.saveUserInfo();

					UpdatePwdActvity.this.finish();
				} else if ("seachfriends".equals(fromPage)) {
					// For the friend search, the activity stays open so that UpdateHandler can
					// report the result of the contact check.
					new ContactUploadCheckTask(UpdatePwdActvity.this.context,UpdatePwdActvity.this.handler).execute(new Void[0]);
				}else if(fromPage.equals("qixibind")){
					 // Does the same saving as the bindphone case, then opens SetAlarm with night
					 // set to true and alarmtype set to 3.
					 PrefsUtil.saveBindPhone(UpdatePwdActvity.this, phone);
		            
	                app.saveUserInfo();
	                
	                // finish() only marks the activity to close, so the startActivity call below
	                // still runs.
	                finish();
	                
	                Intent intent = new Intent(
	                        UpdatePwdActvity.this,
	                        SetAlarm.class);
	                intent.putExtra("night", true);
	                intent.putExtra("alarmtype", 3);
	                startActivity(intent);
				}
				
			}
			
		}

		protected void onPreExecute() {
			super.onPreExecute();

			// The dialog is kept in the outer field so that onBindResult can dismiss it.
			progressDialog = new ProgressDialog(UpdatePwdActvity.this);
			progressDialog.setMessage(getResources().getString(
					R.string.updateperson_updating));
			progressDialog.show();
		}

		/**
		 * AsyncTask is used as a raw type, so the Object parameters are cast to String[] here and
		 * the result to Void in onPostExecute.
		 */
		protected Object doInBackground(Object... params) {
			return bindMobile((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onBindResult((Void) result);
		}
	}

}
