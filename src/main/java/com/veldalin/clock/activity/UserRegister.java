/*
 * Registration screen where a new user enters a nickname, a password, a sex and an avatar photo.
 * The avatar comes from the camera or the gallery through AvatarPicker and a crop step that writes
 * avator_temp.jpg; setAvatarFromFile then decodes that file into avatarBitmap and avatarPath.
 * submitRegistration checks the fields and starts RegisterTask, which sends the form and the
 * avatar file as one multipart request. On success it stores the user id, session and password in
 * MyApplication, opens MainActivity, starts the XMPP login and finishes. initViews must run after
 * setContentView, because it finds the views and sets tempImageUri, which every picker step uses.
 */
package com.veldalin.clock.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldalin.clock.application.BaseActivity;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.chart.ImageUtils;
import com.veldalin.clock.chat.util.XmppManager;
import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.network.NetworkUtil;
import com.veldalin.clock.utils.FileUtil;
import com.veldalin.clock.util.Logger;
import com.veldalin.clock.util.PrefsUtil;
import com.veldalin.clock.view.CircularImage;
import com.veldalin.clock.widget.ActionDialog;
import com.veldalin.clock.widget.AvatarPicker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class UserRegister extends BaseActivity implements OnClickListener {
	/**
	 * registerUser runs on a background thread and sets success; onRegisterResult reads it on the
	 * UI thread.
	 */
	class RegisterTask extends AsyncTask {
		boolean success = false;

		protected Void registerUser(Void... params) {

			Map<String, String> mapRequest = new HashMap<String, String>();
			mapRequest.put("nickNm", nickName);// 昵称
			mapRequest.put("pwd", password);// 密码
			mapRequest.put("appver", app.getAppVersion());// 客户端版本
			mapRequest.put("phoneType", "0");
			mapRequest.put("sex", sex + "");// 性别：0-女;1-男
			// The bind phone is written to preferences before the request is sent, whatever the
			// server answers.
			PrefsUtil.saveBindPhone(UserRegister.this, phone);
			mapRequest.put("bindNo", phone);// 用户绑定工号
			mapRequest.put("device", app.getDevice().toLowerCase());// 姜通用客户端标识;
			mapRequest.put("lang", app.getLanguage());// 姜通用客户端标识;传入zh_cn, en_us等类型
			mapRequest.put("encoding", "0");// 字符集: 0-utf-8; 1-gbk;
			mapRequest.put("pushType", "0");
			mapRequest.put("bindType", "10");// 推送中介信息
			mapRequest.put("pushToken", PrefsUtil
					.getPushToken(getApplicationContext()));
			mapRequest.put("authCode", authCode);

			// file is non-null whenever avatarPath is non-null, even if the file is missing; fmd5,
			// flen and fmt are added only for an existing, non-empty file.
			File file = null;
			if (avatarPath != null) {
				file = new File(avatarPath);
				if (file.exists()) {
					if (file.length() > 0) {

						mapRequest.put("fmd5", FileUtil.getMd5(file));
						// For a 20480-byte avatar, flen is sent as "20480", next to the file's
						// MD5.
						mapRequest.put("flen", "" + file.length());
						mapRequest.put("fmt", "jpeg");
					}
				}
			}
			String json;
			try {
				json = ApiClient.postMultipart(
						mapRequest, file, "file");
				Logger.log("response", json);
				// A null reply returns early with success still false, so the failure toast is
				// shown.
				if (json == null)
					return null;
				JSONObject res = new JSONObject(json);
				String stat = (String) res.get("stat");
				if ("ok".equals(stat)) {
					JSONObject data = (JSONObject) res.get("data");
					String userId = (String) data.get("userId");
					String session = (String) data.get("session");
					String pwd = (String) data.get("pwd");
					app.setUserId(userId);// 设置全局变量登录用户名
					app.setSession(session);
					app.setPassword(pwd);

					success = true;

				} else if ("fail".equals(stat)) {
					// On "fail" the server's msg is only printed, and success stays false.
					System.out.println(res.get("msg"));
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

		protected void onRegisterResult(Void v) {
			super.onPostExecute(v);

			// The dialog is cancelable, so the user may already have closed it; isShowing avoids
			// dismissing it twice.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			if (success) {

				// On success the order is: broadcast the login, start MainActivity, start the
				// session services, finish, then save and initialise the user data.
				app.broadcastLogin();
				Intent intent = new Intent(UserRegister.this,
						MainActivity.class);
				UserRegister.this.startActivity(intent);

				// 启动xmpp推送服务
				startSessionServices();
				if (UserRegister.this instanceof UserRegister) {
					UserRegister.this.finish();
				}

				app.saveUserInfo();
				
				app.initUserData();

			} else {
				Toast.makeText(UserRegister.this,
						R.string.login_register_fail, Toast.LENGTH_LONG).show();
			}
		}

		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(UserRegister.this, "",
					getResources().getString(R.string.login_tips_registering),
					true, true);
			progressDialog.setCancelable(true);
		}

		protected Object doInBackground(Object... params) {
			return registerUser((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onRegisterResult((Void) result);
		}
	}

	/**
	 * 1 means male and 0 means female; the sex buttons in onClick set it, and it is sent as text.
	 */
	private int sex = 1;

	private String nickName = "";
	private String password = "";
	private String phone = "";
	private String authCode = "";

	public Button dialogItem1;

	public Button dialogItem2;

	public Button dialogItem3;

	PersonnelSetActivity.BigPictureDialog personnelSetRef;

	/**
	 * initialNickName and initialPassword start empty, so trimNickName and trimPassword only set
	 * empty text and attach their length watchers.
	 */
	public UserRegister() {
		personnelSetRef = null;
		tempImageUri = null;
		userIconPath = null;
		initialNickName = "";
		initialPassword = "";
	}

	CircularImage avatarView;
	RelativeLayout headLayout;
	Uri tempImageUri;
	Bitmap avatarBitmap;
	MyApplication app;
	private String userIconPath;
	private ActionDialog choiceDialog;
	private ProgressDialog progressDialog;
	DisplayImageOptions avatarOptions;

	private AvatarPicker avatarPicker;
	private int avatarWidth;
	/**
	 * Static, so the path is shared by every instance and kept for the life of the process;
	 * RegisterTask reads it when it builds the upload.
	 */
	private static String avatarPath = "";

	private void setAvatarFromFile(File avatarFile) {
		try {

			// Passes 640 to ImageUtils.decodeFile; if decoding throws OutOfMemoryError, the catch
			// requests garbage collection and avatarBitmap and avatarPath keep their earlier
			// values.
			avatarBitmap = ImageUtils.decodeFile(avatarFile, 640);
			avatarPath = avatarFile.toString();
			System.out.println("userIconPath---" + userIconPath);
			Logger.log("lc", "image_path==" + avatarFile.toString());
			Logger.log("lc", "userIconPath==" + userIconPath);
			avatarView.setImageBitmap(avatarBitmap);

			// The network check here only controls a debug print.
			if (!NetworkUtil.isNetworkUnavailable(this)) {
				System.out.println("image_path==" + avatarPath);
			}

		} catch (OutOfMemoryError e) {
			System.gc();
		} catch (Exception e) {
		}
	}

	private void showAvatarDialog() {
		// A new dialog is built on each tap; item1 takes a photo, item2 picks one from the gallery
		// and item3 closes the dialog, all through this class's onClick.
		choiceDialog = new ActionDialog(UserRegister.this,
				R.style.DialogStyle);

		choiceDialog.setContentView(R.layout.activity_register_dialog);
		choiceDialog.show();

		dialogItem1 = (Button) choiceDialog
				.findViewById(R.id.register_dialogitem1);
		dialogItem2 = (Button) choiceDialog
				.findViewById(R.id.register_dialogitem2);
		dialogItem3 = (Button) choiceDialog
				.findViewById(R.id.register_dialogitem3);

		dialogItem1.setOnClickListener(this);
		dialogItem2.setOnClickListener(this);
		dialogItem3.setOnClickListener(this);
	}

	private void dismissAvatarDialog() {
		if (choiceDialog != null) {
			choiceDialog.cancel();
		}
	}

	private void submitRegistration() {

		nickName = nickNameEdit.getText().toString().trim();
		password = pwdEdit.getText().toString().trim();

		// The checks run in order (nickname, then password, then avatar), and only the first
		// failure shows a toast.
		if ("".equals(nickName)) {
			Toast.makeText(this,
					getResources().getString(R.string.register_toast_name),
					100).show();
		} else if ("".equals(password)) {
			Toast.makeText(this, R.string.register_toast_pwd, 100).show();
		} else if (avatarBitmap == null) {
			Toast.makeText(this, R.string.register_toast_head, 100)
					.show();
		} else {

			// When isNetworkUnavailable returns true, the task is not started and no message is
			// shown here.
			if (!NetworkUtil.isNetworkUnavailable(this)) {// 检查网络状态
				new RegisterTask().execute(new Void[0]);
			}

		}

	}

	private void startSessionServices() {

		final MyApplication applicationContext = (MyApplication) getApplicationContext();
		// The XMPP login runs only when the XMPP user is non-empty; the login time is saved either
		// way, keyed by the logged-in user.
		if (applicationContext.getXmppUser() != null
				&& !"".equals(applicationContext.getXmppUser())) {
			Logger.log("MainActivity", "进入前台,xmpp登录方法被调用");
			XmppManager.getInstance(getApplicationContext()).login();
		}
		PrefsUtil.saveLoginTime(this,applicationContext.getLoginUser(),
				System.currentTimeMillis());
	}

	/**
	 * Counts one unit per character, but two for a character in the range U+0391 to U+FFE5; for
	 * example, "ab中" gives 1 + 1 + 2 = 4.
	 */
	public int getTextLength(String text) {
		int res = 0;
		for (int i = 0; i < text.length(); i++) {
			String temp = text.substring(i, i + 1);
			if (temp.matches("[\u0391-\uFFE5]")) {
				res = res + 2;
			} else {
				res = res + 1;
			}
		}
		return res;
	}

	EditText nickNameEdit;
	EditText pwdEdit;
	String initialNickName;
	String initialPassword;

	void initViews() {
		avatarView = (CircularImage) findViewById(R.id.userregister_head);
		avatarView.setOnClickListener(this);
		headLayout = (RelativeLayout) findViewById(R.id.headlayout);
		headLayout.setOnClickListener(this);

		// AvatarPicker gets this activity, whose onActivityResult receives the camera, gallery and
		// crop results.
		avatarPicker = new AvatarPicker(this);

		nickNameEdit = (EditText) findViewById(R.id.nickName);
		pwdEdit = (EditText) findViewById(R.id.userpwd);

		trimNickName();
		trimPassword();

		// The phone and auth code from the verification step replace the empty defaults only when
		// the intent carries them.
		if (this.getIntent().getStringExtra("phone") != null) {
			phone = this.getIntent().getStringExtra("phone");
		}

		if (this.getIntent().getStringExtra("authCode") != null) {
			authCode = this.getIntent().getStringExtra("authCode");
		}

		File dir = new File(PersonnelSetActivity.avatarDir);
		if (!dir.exists()) {
			dir.mkdirs();// 创建照片的存储目录
		}

		// Any earlier temp file is deleted, so the exists() checks in onActivityResult pass only
		// for a file written after this point.
		File image = new File(PersonnelSetActivity.avatarDir
				+ File.separator + "avator_temp.jpg");
		if (image.exists()) {
			image.delete();
		}
		// One URI serves as the output target for the camera, the gallery and the crop step.
		tempImageUri = Uri.fromFile(image);
		avatarOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.avatar_default)
				.showImageForEmptyUri(R.drawable.avatar_default)
				.showImageOnFail(R.drawable.avatar_default).cacheInMemory(true)
				.cacheOnDisc(true).build();
	}

	/**
	 * Drops the last character and calls itself until the weighted length is at most 18; for
	 * example, ten wide characters weigh 20, one is dropped and 18 remains. It then sets the text
	 * and attaches a watcher that enforces the same limit while the user types.
	 */
	public void trimNickName() {

		if (getTextLength(initialNickName) > 18) {
			initialNickName = initialNickName.substring(0,
					initialNickName.length() - 1);
			trimNickName();
		} else {
			nickNameEdit.setText(initialNickName);
			nickNameEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (getTextLength(s.toString()) > 18) {
						// Removes the last character, which changes the Editable again and calls
						// the watcher again, so pasted text is cut back until it weighs 18 or
						// less.
						s.replace(s.length() - 1, s.length(), "");
						Toast.makeText(UserRegister.this,
								R.string.nickname_allow_chinese,
								Toast.LENGTH_LONG).show();

					}
				}
			});
		}
	}

	/**
	 * Applies the same 18-unit limit as trimNickName, with the password's own toast.
	 */
	public void trimPassword() {
		if (getTextLength(initialPassword) > 18) {
			initialPassword = initialPassword.substring(0,
					initialPassword.length() - 1);
			trimPassword();
		} else {
			pwdEdit.setText(initialPassword);
			pwdEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {

					if (getTextLength(s.toString()) > 18) {
						s.replace(s.length() - 1, s.length(), "");
						Toast.makeText(UserRegister.this,
								R.string.password_allow_chinese,
								Toast.LENGTH_LONG).show();

					}
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// This is the same file as tempImageUri, where the crop and the camera write their output.
		File file = new File(PersonnelSetActivity.avatarDir
				+ File.separator + "avator_temp.jpg");
		Uri pickedUri;
		switch (requestCode) {

		case 3022:// 手机选择了图片

			if (data != null) {
				pickedUri = data.getData();
				// Asks the system crop activity for a square 200x200 JPEG written to tempImageUri
				// instead of returned in the intent; its result comes back as request 3024.
				Intent cropIntent = new Intent("com.android.camera.action.CROP");
				cropIntent.setDataAndType(pickedUri, "image/*");
				cropIntent.putExtra("output", tempImageUri);
				cropIntent.putExtra("return-data", false);
				cropIntent.putExtra("crop", "true");
				cropIntent.putExtra("aspectX", 1);
				cropIntent.putExtra("aspectY", 1);
				cropIntent.putExtra("outputX", 200);
				cropIntent.putExtra("outputY", 200);
				cropIntent.putExtra("scale", true);
				cropIntent.putExtra("outputFormat",
						Bitmap.CompressFormat.JPEG.toString());
				cropIntent.putExtra("noFaceDetection", true);
				startActivityForResult(cropIntent, 3024);
			}
			break;
		case 3024:// 读取裁剪出来的图片
			// The file is read only if the crop succeeded and left an output file.
			if (resultCode == RESULT_OK && file.exists()) {
				setAvatarFromFile(file);
			}
			break;
		case 3025:// 截屏返回 读取裁剪出来的图片
			if (resultCode == RESULT_OK && file.exists()) {
				setAvatarFromFile(file);
			}
			break;
		case 2:// 相册选择按钮的返回
			if (data != null) {
				// A gallery result with request code 2 is only logged.
				Log.i("ConstantsBean.GALLARY_REQUEST_CODE", data.getData()
						.toString());

			}
			break;

		case 1:// 拍摄上传头像
			// A camera shot is cropped in place, from and to tempImageUri, at the width recorded
			// when the avatar was tapped; only the file's presence is checked here, not
			// resultCode.
			if (file.exists()) {
				avatarPicker.cropPhoto(tempImageUri, tempImageUri, avatarWidth);
			}
			break;

		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.userregister_head:
		case R.id.headlayout:
			// The avatar's on-screen width is recorded before the dialog opens, so that cropPhoto
			// can use it later.
			avatarWidth = avatarView.getWidth();
			showAvatarDialog();
			break;
		case R.id.register_dialogitem3:
			dismissAvatarDialog();
			break;
		case R.id.register_dialogitem1:
			avatarPicker.takePhoto(tempImageUri);
			dismissAvatarDialog();
			break;

		case R.id.register_dialogitem2:
			avatarPicker.pickPhoto(tempImageUri);
			dismissAvatarDialog();
			break;

		// The listener is on the rightButton container set in onCreate, not on the TextRight label
		// inside it.
		case R.id.rightButton:// 点击了完成按钮
			submitRegistration();

			break;
		case R.id.register_sex_man:// 设置性别为男
			sex = 1;
			break;
		case R.id.register_sex_woman:// 设置性别为女
			sex = 0;
			break;

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.completereg);

		// app must be set before RegisterTask runs, because the task reads the version and device
		// from it and stores the session in it.
		app = (MyApplication) this.getApplication();

		// 返回
		LinearLayout btnBack = (LinearLayout) findViewById(R.id.leftButton);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((ImageView) findViewById(R.id.leftButtonImg))
				.setBackgroundResource(R.drawable.selector_topbar_back);

		// 设置标题
		((TextView) findViewById(R.id.TextTitle))
				.setText(R.string.userregister_title);

		// 其它样式
		LinearLayout btnRight = (LinearLayout) findViewById(R.id.rightButton);

		btnRight.setOnClickListener(this);
		TextView right = (TextView) findViewById(R.id.TextRight);
		right.setText(getResources().getString(
				R.string.userregister_textright));
		right.setTextColor(getResources().getColor(
				R.color.userregister_righttext));
		right.setVisibility(View.VISIBLE);

		initViews();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The decoded avatar is no longer needed once the activity is destroyed, so its native
		// memory is released here.
		if (avatarBitmap != null && !avatarBitmap.isRecycled()) {
			avatarBitmap.recycle();
		}
	}
}
