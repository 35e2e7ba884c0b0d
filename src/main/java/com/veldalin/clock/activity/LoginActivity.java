/*
 * Signs a user in either with a phone number and password or through a third-party platform, then
 * opens MainActivity. Platform buttons call authorize, and the user-info result arrives in
 * onComplete; WeChat results arrive instead through onNewIntent. Both paths fill bindType, bindNo,
 * token and the profile fields, then send message 1 to LoginHandler, which starts an avatar
 * download thread and ThirdPartyLoginTask together. That task either completes the login or, when
 * the server returns no userId, runs RegisterTask, which waits for the download before uploading
 * the avatar. Each successful path saves user info, starts MainActivity, calls connectXmpp and
 * finishes this activity.
 */
package com.veldalin.clock.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.twitter.Twitter;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.ApiResponse;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.activity.util.UserProfile;
import com.veldalin.clock.activity.wxapi.WeChatHelper;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.chat.util.XmppManager;
import com.veldalin.clock.model.ServerRequest;
import com.veldalin.clock.network.NetworkUtil;
import com.veldalin.clock.utils.FileUtil;
import com.veldalin.clock.util.Logger;
import com.veldalin.clock.util.Md5Util;
import com.veldalin.clock.util.PrefsUtil;
import com.veldalin.clock.utils.SdCardUtil;
import com.veldalin.clock.utils.MusicSaver;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Base_MainActivity implements OnClickListener, PlatformActionListener {
	/**
	 * Built in the constructor as a LoginHandler bound to this activity; it receives message 1
	 * once a platform or WeChat authorization has filled bindType, bindNo and token.
	 */
	Handler handler;

	/**
	 * Platform user id from the latest authorization, sent by both ThirdPartyLoginTask and
	 * RegisterTask as bindNo.
	 */
	public String bindNo;
	public String token;
	/**
	 * Set to 1 for male and 0 otherwise in onComplete. It starts at 0 and keeps its last value
	 * when a platform's gender matches neither case, or when a platform does not set it at all.
	 * Every save*Flag method also writes it to preferences.
	 */
	int sex;
	/**
	 * The avatar thread writes this only after a successful download. RegisterTask reads it after
	 * joining that thread; null means no photo is attached.
	 */
	public String photoPath;
	/**
	 * Platform code sent to the server: "1" QZone, "2" Sina Weibo, "4" Tencent Weibo, "5"
	 * Facebook, "6" Twitter, "8" WeChat.
	 */
	String bindType;
	UserProfile userProfile;
	/**
	 * Null until initViews runs; the tasks, the save*Flag methods and connectXmpp all read it.
	 */
	Context context;
	/**
	 * Shared by the tasks. LoginTask and ThirdPartyLoginTask each show a new one. Each
	 * onPostExecute and onDestroy dismisses it only while it is showing.
	 */
	public ProgressDialog progressDialog;
	/**
	 * Replaced on every message 1; RegisterTask joins it, so it must have been started before
	 * registration runs.
	 */
	Thread imageThread;
	
	EditText usernameInput;
	EditText passwordInput;

	public MyApplication application = null;
	public int mode = 1;
	private IWXAPI wxApi = null;

	private Handler uiHandler;
	Platform platform;

	public LoginActivity() {
		this.handler = new LoginHandler(this);
		sex = 0;
		this.uiHandler = new UiHandler(this);
		this.platform = null;
	}

	private void authorize(String platformName) {
		// showUser asks the platform for the user's profile; the result is delivered to this
		// activity's onComplete, onError or onCancel.
		platform = ShareSDK.getPlatform(this.getApplicationContext(), platformName);
		platform.setPlatformActionListener(this);
		platform.showUser(null);
	}

	private AtomicInteger counter = new AtomicInteger(0);
	private String pendingFirst = null;
	private String pendingSecond = null;

	// 下面这些方法用于登录授权之后保存登录信息到首选项
	private void saveQqFlag(boolean qq_flag) {
		// Each save*Flag method writes its own boolean key plus the current sex into the private
		// "Preferences" file. The commit is synchronous, and all callers run inside
		// ThirdPartyLoginTask.doInBackground, off the UI thread.
		SharedPreferences sharedPreferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("qq_flag", qq_flag);
		editor.putInt("sex", sex);
		editor.commit();
	}

	private void saveQzoneFlag(boolean qzone_flag) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("qzone_flag", qzone_flag);
		editor.putInt("sex", sex);
		editor.commit();
	}

	private void saveFacebookFlag(boolean facebook_flag) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("facebook_flag", facebook_flag);
		editor.putInt("sex", sex);
		editor.commit();
	}

	private void saveTwitterFlag(boolean twitter_flag) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("twiiter_flag", twitter_flag);
		editor.putInt("sex", sex);
		editor.commit();
	}

	private void saveSinaFlag(boolean sina_flag) {
		SharedPreferences sharedPreferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("sina_flag", sina_flag);
		editor.putInt("sex", sex);
		editor.commit();
	}

	/* 初始化布局控件 */
	public void initViews() {
		usernameInput = (EditText) findViewById(R.id.login_username);
		passwordInput = (EditText) findViewById(R.id.login_pwd);
		// Must run after usernameInput is assigned, because the watcher is attached to that field.
		bindUsernameWatcher();
		
		// Must be set before any task or save method runs, since they all use context instead of
		// this.
		context = this;
		ShareSDK.initSDK(this);
		WeChatHelper.getInstance().register(LoginActivity.this);
	}

	public void startMusicDownload(Context context) {
		MyApplication app = (MyApplication) context.getApplicationContext();
		MyApplication.submit(new ServerRequest(2));
	}

	public void followOfficialAccount(Platform platform) {
		// Replacing the listener sends the follow result, and any later action on this platform
		// object, to PlatformListener instead of this activity's callbacks.
		platform.setPlatformActionListener(null);
		platform.setPlatformActionListener(new PlatformListener(this));
		// Only Tencent Weibo and Sina Weibo follow an account. Any other platform returns with the
		// listener already replaced.
		if (TencentWeibo.NAME.equals(platform.getName()))
			platform.followFriend("example_clock_official");
		else if (SinaWeibo.NAME.equals(platform.getName()))
			platform.followFriend("示例官方账号");
		else
			return;
	}

	/**
	 * Sends the third-party identity to the server. Its result fields are read in onPostExecute to
	 * choose one of four outcomes: blocked account, failure, registration, or direct login.
	 */
	public class ThirdPartyLoginTask extends AsyncTask<Void, Void, Void> {

		/**
		 * This starts as true, and only exceptions, a null body or bad JSON set it to false. A
		 * reply whose stat is not "ok" still counts as success, and onPostExecute then decides
		 * what to do by reading code and stat.
		 */
		boolean success = true;
		String stat;
		boolean hasUserId = true;
		String code = "";

		@Override
		protected void onPreExecute() {
			// The dialog is cancelable, and cancelling it only hides it; the request keeps
			// running.
			progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.login_tips_registering), true,
					true);
			progressDialog.setCancelable(true);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				ApiResponse response = ApiClient.thirdPartyLogin(bindType, "0", application.getAppVersion() + "", application.getLanguage(), bindNo,
						token, application.getDevice(), 0, PrefsUtil.getPushToken(context));
				String result = response.getBody();

				if (result != null) {
					try {
						JSONObject jsonObject = new JSONObject(result);
						stat = jsonObject.getString("stat");
						// The session is cleared before stat is checked, so a non-ok reply leaves
						// an empty session.
						application.setSession("");
						if (stat.equals("ok")) { // stat等于ok才保存登录信息
							// Note the mapping: "4" writes qq_flag and "1" writes qzone_flag.
							// WeChat's "8" matches no branch, so only bindType is saved.
							if (bindType.equals("4")) {
								saveQqFlag(true);
							} else if (bindType.equals("2")) {
								saveSinaFlag(true);
							} else if (bindType.equals("1")) {
								saveQzoneFlag(true);
							} else if (bindType.equals("5")) {
								saveFacebookFlag(true);
							} else if (bindType.equals("6")) {
								saveTwitterFlag(true);
							}

							PrefsUtil.saveBindType(context, bindType);
							success = true;

							JSONObject userObj = jsonObject.getJSONObject("data");
							// isNull is true when userId is absent or JSON null. hasUserId then
							// becomes false, and onPostExecute starts RegisterTask.
							if (!userObj.isNull("userId")) {
								String userId = (String) userObj.get("userId");
								String session = (String) userObj.get("session");
								String pwd = (String) userObj.get("pwd");
								application.setUserId(userId);
								application.setSession(session);
								application.setPassword(pwd);
							} else {
								hasUserId = false;
							}

						} else {
							// code is read only on a non-ok stat. An ok reply keeps code as "", so
							// it never triggers the blocked-account checks.
							code = jsonObject.getString("code");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						success = false;
					}
				} else {
					System.out.println("信息为空......");
					success = false;
				}

			} catch (ConnectTimeoutException e) {
				success = false;
				// doInBackground runs on a worker thread, so the toast has to be posted to the UI
				// thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(context, R.string.connect_timeout, Toast.LENGTH_LONG).show();
					}
				});
			} catch (NullPointerException e) {
				success = false;
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (!success) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} else {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				
				// Checks run in order. For example, stat "fail" with code "1006" shows the
				// forbidden-account toast, drops the platform account and returns. Any other
				// non-ok reply gets the generic failure toast. An ok reply without userId
				// registers, and an ok reply with userId logs in.
				if (code.equals("1006")) {
					Toast.makeText(context, R.string.login_invalid_forbidden_account, Toast.LENGTH_SHORT).show();
					platform.removeAccount();
					return;
				} else if (code.equals("1009")) {
					Toast.makeText(context, R.string.login_invalid_forbidden_phone, Toast.LENGTH_SHORT).show();
					platform.removeAccount();
					return;
				} else if (!"ok".equals(stat)) {
					Toast.makeText(context, R.string.login_register_fail_login, Toast.LENGTH_LONG).show();
				} else if (!hasUserId) {
					// The dialog was already dismissed above, so registration runs with no
					// progress dialog on screen.
					new RegisterTask().execute();
				} else {
					application.saveUserInfo();
					Intent intent = new Intent(context, MainActivity.class);
					context.startActivity(intent);
					// Only this path starts the music download; LoginTask and RegisterTask do not.
					startMusicDownload(context);
					connectXmpp();

					if (context instanceof LoginActivity) {
						((LoginActivity) context).finish();
					}
				}
			}
		}

	}
	public void connectXmpp() {
		MyApplication app = (MyApplication) context.getApplicationContext();
		// XMPP login is attempted only when a non-empty XMPP user is stored on the application.
		if (app.getXmppUser() != null && !"".equals(app.getXmppUser())) {   
			Logger.log("MainActivity", "进入前台,xmpp登录方法被调用");
			XmppManager.getInstance(getApplicationContext()).login();
		}

		// The login time is saved even when the XMPP login is skipped.
		PrefsUtil.saveLoginTime(this, app.getLoginUser(), System.currentTimeMillis());
	}
	
	/**
	 * Logs in by phone number and password. success is set only when stat is "ok"; an exception
	 * leaves stat null.
	 */
	class LoginTask extends AsyncTask<Void, Void, Void> {
		boolean success = false;
		String stat = null;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				JSONObject post = new JSONObject();
				String username = usernameInput.getText().toString();
				// The username is stored before the request, so it stays set even if the login
				// fails.
				application.setUsername(username);
				post.put("bindNo", username);
				post.put("type", 10);
				post.put("appver", application.getAppVersion());
				post.put("phoneType", 0);
				post.put("lang", application.getLanguage());
				post.put("device", application.getDevice().toLowerCase());
				post.put("pushToken", PrefsUtil.getPushToken(context));
				post.put("pushType", "0");
				post.put("encoding", "0");
				post.put("pwd", passwordInput.getText().toString());

				ApiResponse res = ApiClient.post(post, UrlBuilder.build("/rest.do?meth=user.mobileLogin"));
				if (res != null) {
					String response = res.getBody(); // 获得返回的结果
					if (response != null) {
						JSONObject json = new JSONObject(response);
						stat = json.getString("stat");
						if ("ok".equals(stat)) {
							// For an ok reply, data must contain string userId, session and pwd.
							// Otherwise the cast or lookup throws, and success stays false.
							JSONObject data = (JSONObject) json.get("data");
							application.setUserId((String) data.get("userId"));
							application.setSession((String) data.get("session"));
							application.setPassword((String) data.get("pwd"));
							success = true;
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (success) {
				application.saveUserInfo();
				Intent intent = new Intent(context, MainActivity.class);
				context.startActivity(intent);
				connectXmpp();

				if (context instanceof LoginActivity) {
					((LoginActivity) context).finish();
				}
				application.broadcastLogin();
			} else {
				// A "fail" stat means the server rejected the credentials. A null stat comes from
				// an exception or empty reply, and gets the generic message.
				if("fail".equals(stat)) {
					Toast.makeText(context, R.string.login_register_invalid, Toast.LENGTH_LONG).show();
				}else {
					Toast.makeText(context, R.string.login_register_fail_login, Toast.LENGTH_LONG).show();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.login_tips), true, true);
			progressDialog.setCancelable(true);
		}
	}

	/**
	 * Registers a new account for a third-party identity the server does not know yet, using the
	 * profile captured in onComplete and the downloaded avatar.
	 */
	class RegisterTask extends AsyncTask<Void, Void, Void> {
		boolean success = false;

		@Override
		protected Void doInBackground(Void... params) {

			Map<String, String> post = new HashMap<String, String>();
			// The password sent at registration is random: 16 bytes from SecureRandom as lower-case
			// hex. The server hands it back on every third-party login.
			byte[] secret = new byte[16];
			new SecureRandom().nextBytes(secret);
			String pwd = Md5Util.toHex(secret);

			post.put("userNm", "");
			post.put("nickNm", userProfile.getNickname());
			post.put("pwd", pwd);
			post.put("appver", application.getAppVersion());
			post.put("phoneType", "0");
			post.put("sex", sex + "");
			post.put("eml", userProfile.getEmail());
			post.put("bday", userProfile.getBirthday());
			post.put("mobile", "");
			post.put("device", application.getDevice().toLowerCase());
			post.put("lang", application.getLanguage());
			post.put("encoding", "0");
			post.put("pushType", "0");
			post.put("bindNo", bindNo);
			post.put("bindType", bindType);
			post.put("token", token);
			post.put("pushToken", PrefsUtil.getPushToken(context));
			post.put("place", application.getPlace());

			try {
				// Blocks until the avatar download ends, so photoPath holds its final value. If
				// the wait is interrupted, it continues with whatever photoPath holds at that
				// moment.
				imageThread.join();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			File file = null;
			String path = photoPath;
			// The file metadata fields are added only for an existing, non-empty file. A path
			// whose file is missing still passes the File object on.
			if (path != null) {
				file = new File(path);
				if (file.exists() && file.length() > 0) {
					post.put("fmd5", FileUtil.getMd5(file));
					post.put("flen", file.length() + "");
					post.put("fmt", "jpeg");
				}
			}
			try {
				String data = ApiClient.postMultipart(post, file, "file");
				// A null reply leaves success false, so onPostExecute shows the
				// registration-failure toast.
				if (data == null) {
					return null;
				}
				JSONObject json = new JSONObject(data);

				String stat = (String) json.get("stat");
				if ("ok".equals(stat)) {
					JSONObject userObj = (JSONObject) json.get("data");
					String userId = (String) userObj.get("userId");
					String session = (String) userObj.get("session");
					String serverPwd = (String) userObj.get("pwd");
					application.setUserId(userId);
					application.setSession(session);
					application.setPassword(serverPwd);
					success = true;
				} else if ("fail".equals(stat)) {
					Object msg = json.get("msg");
					System.out.println(msg);
					return null;
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (success) {
				application.saveUserInfo();
				Intent intent = new Intent(context, MainActivity.class);
				context.startActivity(intent);
				connectXmpp();

				if (context instanceof LoginActivity) {
					((LoginActivity) context).finish();
				}
			} else {
				Toast.makeText(context, R.string.login_register_fail, Toast.LENGTH_LONG).show();
			}
		}
	}

	/* 给usernameInput绑定一个文本变化的监听器 */
	public void bindUsernameWatcher() {
		// Attached once from initViews. A second call would add a second watcher.
		usernameInput.addTextChangedListener(new UsernameWatcher(LoginActivity.this));
	}

	@Override
	public void onCancel(Platform plat, int what) {
		Logger.log("Twitter", "cancel");
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pre:
			finish();
			break;
		case R.id.weibo_login_btn:
			// Each platform button is ignored silently when the network is unavailable.
			boolean sinaOffline = NetworkUtil.isNetworkUnavailable(this);
			if (!sinaOffline) {
				authorize(SinaWeibo.NAME);
			}
			break;
		case R.id.wechat_login_btn:
			boolean wechatOffline = NetworkUtil.isNetworkUnavailable(this);
			if (!wechatOffline) {
				IWXAPI api = WeChatHelper.getInstance().getWxApi(context);
				// WeChat must be both installed and able to support the API; otherwise only a
				// toast is shown.
				boolean wechatUsable = api.isWXAppInstalled() && api.isWXAppSupportAPI();
				if (wechatUsable) {
					Logger.log("wxapi_info", " weixin_login_btn ");
					WeChatHelper.getInstance().sendAuthRequest();
				} else {
					Toast.makeText(context, context.getResources().getString(R.string.wechat_not_installed),
							100).show();
				}
			}
			break;
		case R.id.qq_login_btn:
			boolean qqOffline = NetworkUtil.isNetworkUnavailable(this);
			if (!qqOffline) {
				authorize(QZone.NAME);
			}
			break;
		case R.id.qqweibo_login_btn:
			boolean qqWeiboOffline = NetworkUtil.isNetworkUnavailable(this);
			if (!qqWeiboOffline) {
				authorize(TencentWeibo.NAME);
			}
			break;
		/* 以下是手机号登陆或者注册相关 */
		case R.id.help:
			Intent to_forget_password_activity = new Intent(LoginActivity.this, BindPhoneActivity.class);
			to_forget_password_activity.putExtra("from", "password");
			startActivity(to_forget_password_activity);
			break;
		case R.id.phoneLogin: {
			// The username is checked before the password, so an empty username shows only the
			// username toast. The login starts only when both are non-empty and the network is up.
			if (!(usernameInput.getText().toString() == null || "".equals(usernameInput.getText().toString()))) {
				if (!(passwordInput.getText().toString() == null || "".equals(passwordInput.getText().toString()))) {
					boolean phoneOffline = NetworkUtil.isNetworkUnavailable(context);
					if (!phoneOffline) {
						new LoginTask().execute();
					}
				} else {
					Toast.makeText(this, getResources().getString(R.string.register_toast_pwd), 100).show();
				}
			} else {
				Toast.makeText(this, getResources().getString(R.string.register_toast_name), 100).show();
			}
			break;
		}
		// This is the last case, so falling out of the switch needs no break.
		case R.id.phonereg:
			Intent to_register_activity = new Intent(LoginActivity.this, BindPhoneActivity.class);
			to_register_activity.putExtra("from", "reg");
			startActivity(to_register_activity);
		}
	}

	@Override
	public void onComplete(Platform plat, int action, HashMap res) {

		// With no result map, nothing is read and message 1 is not sent.
		if (res == null) {
			Toast.makeText(context, "系统参数有误，请重新登录", 100).show();
			return;
		}
		try {
			userProfile = new UserProfile();
			String nickName = null;
			String headUrl = null;
			String location = null;
			String gender = null;
			String name = plat.getName();
			if (name.equals(TencentWeibo.NAME)) {
				bindType = "4";

				// Unboxing into sex throws if "sex" is missing, and the outer catch turns that
				// into the error toast.
				Integer sexCode = (Integer) res.get("sex");
				gender = sexCode + "";
				sex = sexCode;
				location = (String) res.get("location");
				nickName = (String) res.get("nick");
				headUrl = (String) res.get("head");
				/* 腾讯的头像url需要给它加上"/120" */
				if (headUrl != null && !"".equals(headUrl) && !("/".equals(headUrl.substring(headUrl.length() - 1)))) {
					headUrl = headUrl + "/120";
				}
				/* 有可能email获得的值是null，所以这里要判断一下 */
				userProfile.setEmail(res.get("email") == null ? "" : (String) res.get("email"));
				userProfile.setBirthday("0");
				userProfile.setNickname("");
			} else if (name.equals(SinaWeibo.NAME)) {
				bindType = "2";

				nickName = (String) res.get("name");
				location = (String) res.get("location");
				gender = (String) res.get("gender");
				if ("m".equals(gender)) {
					sex = 1;
				} else if ("f".equals(gender)) {
					sex = 0;
				}
				headUrl = (String) res.get("avatar_hd");

				userProfile.setNickname("");
				Calendar c = Calendar.getInstance();
				userProfile.setBirthday("0");
				userProfile.setEmail("");
			}
			else if (name.equals(Wechat.NAME) || name.equals(WechatMoments.NAME)) {
				// 微信不在此读取用户信息
			} else if (name.equals(QZone.NAME)) {
				// Only a user-info action also stores the token globally on MyApplication.
				if (action == Platform.ACTION_USER_INFOR) {
					String token = plat.getDb().getToken();
					// 将授权码token设置为全局变量
					MyApplication.getInstance().setToken(token);
					MyApplication.getInstance().setOpenId(plat.getDb().getUserId());
				}
				bindType = "1";
				Log.i("QQZONE", res.toString());
				headUrl = (String) res.get("figureurl_qq_2");
				nickName = (String) res.get("nickname");
				gender = (String) res.get("gender");
				if ("男".equals(gender)) {
					sex = 1;
				} else if ("女".equals(gender)) {
					sex = 0;
				}
				userProfile.setNickname("");
				Calendar c = Calendar.getInstance();
				userProfile.setBirthday("0");
				userProfile.setEmail("");
				location = "";

			} else if (name.equals(Facebook.NAME)) {
				bindType = "5";

				Logger.log("Facebook", res.toString());
				nickName = (String) res.get("username");
				userProfile.setEmail(res.get("email") == null ? "" : (String) res.get("email"));
				userProfile.setBirthday("0");
				// Reads the nested picture.data.url maps. A missing level throws, which the catch
				// below reports.
				headUrl = (String) ((Map<String, Object>) ((Map<String, Object>) res.get("picture")).get("data")).get("url");
				gender = (String) res.get("gender");
				userProfile.setNickname("");
				if ("male".equals(gender)) {
					sex = 1;
				} else {
					sex = 0;
				}
				location = "";
			} else if (name.equals(Twitter.NAME)) {
				bindType = "6";
				Logger.log("Twitter", res.toString());
				nickName = (String) res.get("name");
				userProfile.setEmail("");
				userProfile.setBirthday("0");
				headUrl = (String) res.get("profile_image_url");
				gender = (String) res.get("gender");
				userProfile.setNickname("");
				// Twitter never sets sex, so the previous value is sent.
				location = res.get("location") == null ? "" : (String) res.get("location");
			}

			// For every platform, bindNo and token come from the platform's stored authorization,
			// not from the result map.
			bindNo = plat.getDb().getUserId();
			token = plat.getDb().getToken();
			application.setUsername(bindNo);
			application.setNickname(nickName);
			application.setPlace(location);
			application.setAvatarUrl(headUrl);
			// This replaces the empty nickname each branch set earlier.
			userProfile.setNickname(nickName);
			userProfile.setLocation(location);
			userProfile.setGender(gender);

			// 做一个帐号跟随的操作
			followOfficialAccount(plat);

			// Message 1 makes LoginHandler start the avatar download and ThirdPartyLoginTask.
			handler.sendEmptyMessage(1);

		} catch (Exception e) {
			// Any cast or lookup failure above ends here, before message 1 is sent, so no login
			// starts.
			Toast.makeText(context, "系统参数有误，请重新登录", 100).show();
			e.printStackTrace();
			return;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// Assigned before initViews and before any task, since they all call methods on it.
		application = (MyApplication) getApplication();

		setContentView(R.layout.login2);

		String lang = application.getLanguage();
		ImageView weibo_login_btn = (ImageView) findViewById(R.id.weibo_login_btn);
		ImageView qq_login_btn = (ImageView) findViewById(R.id.qq_login_btn);
		TextView qqweibo_login_btn = (TextView) findViewById(R.id.qqweibo_login_btn);

		LinearLayout leftButton = (LinearLayout) findViewById(R.id.leftButton);
		leftButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ImageView leftButtonImg = (ImageView) findViewById(R.id.leftButtonImg);
		leftButtonImg.setBackgroundResource(R.drawable.selector_home_menu);

		findViewById(R.id.topbg).setBackgroundColor(getResources().getColor(android.R.color.transparent));
		TextView textTitle = (TextView) findViewById(R.id.TextTitle);
		textTitle.setText(R.string.login_btn_login);
		textTitle.setTextColor(Color.WHITE);
		findViewById(R.id.topbar_divide).setVisibility(View.GONE);

		if ("zh".equals(lang)) {
		}

		// Runs after setContentView, because it looks up views from the login2 layout.
		initViews();
		this.fetchServerTime();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (imageThread != null)
			imageThread = null;
		if (platform != null) {
			// Detaching the listener stops platform callbacks from reaching this activity once it
			// is destroyed.
			platform.setPlatformActionListener(null);
		}
		// 销毁一个对话框组建
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/*
	 * 这个是回调方法，如果授权失败，会被调用
	 */
	@Override
	public void onError(Platform plat, int action, Throwable t) {
		Logger.log("Twitter", t.getMessage());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		System.out.println("a Test is onNewIntent().............");
		intent.getFlags();
		// 微信授权登录的结果 (wxapi.WXEntryActivity)：与其他第三方登录一样交给 LoginHandler
		if (intent.getStringExtra("wx_code") != null) {
			bindType = "8";
			bindNo = intent.getStringExtra("wx_openid");
			token = intent.getStringExtra("wx_code");
			userProfile = new UserProfile();
			application.setUsername(bindNo);
			// With a null avatar URL, the download thread returns at once and RegisterTask uploads
			// no photo.
			application.setAvatarUrl(null);
			handler.sendEmptyMessage(1);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/** 消息 1（第三方授权完成）：后台下载头像到 photoPath，同时做第三方登录 */
	static class LoginHandler extends Handler {
		private final LoginActivity activity;

		LoginHandler(LoginActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				final String url = activity.application.getAvatarUrl();
				final String path = SdCardUtil.createAvatarPath(activity);
				// Reset first so a path from an earlier download is never reused.
				activity.photoPath = null;
				activity.imageThread = new Thread() {
					public void run() {
						if (url == null || "".equals(url)) {
							return;
						}
						// photoPath is set only when the download reports success, and only from
						// this thread.
						if (MusicSaver.download(url, path)) {
							activity.photoPath = path;
						}
					}
				};
				activity.imageThread.start();
				// The login task starts right away and runs alongside the download. Only
				// RegisterTask waits for it.
				activity.new ThirdPartyLoginTask().execute();
			}
		}
	}

	/**
	 * Overrides nothing, so any message sent to uiHandler is ignored.
	 */
	static class UiHandler extends Handler {
		UiHandler(LoginActivity activity) {
		}
	}

	/** 用户名改了，原来输入的密码不再对应它，清空 */
	static class UsernameWatcher implements TextWatcher {
		private final LoginActivity activity;

		UsernameWatcher(LoginActivity activity) {
			this.activity = activity;
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
			// The watcher sits only on the username field, so clearing the password here does not
			// call it again.
			if (activity.passwordInput.length() > 0) {
				activity.passwordInput.setText("");
			}
		}
	}

	/** 关注官方帐号的结果，只记日志 */
	static class PlatformListener implements PlatformActionListener {
		/**
		 * Keeps no reference to the activity; the follow result is only logged.
		 */
		PlatformListener(LoginActivity activity) {
		}

		public void onComplete(Platform plat, int action, HashMap res) {
			Logger.log("login", "follow ok " + plat.getName());
		}

		public void onError(Platform plat, int action, Throwable t) {
			Logger.log("login", "follow failed " + t);
		}

		public void onCancel(Platform plat, int action) {
		}
	}
}
