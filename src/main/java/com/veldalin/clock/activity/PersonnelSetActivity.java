/*
 * Shows and edits the signed-in user's profile. It first paints the views from a cached user-home
 * JSON, then, when the network is available, reloads that JSON on a background task and repaints.
 * Name, place and sex open an editing screen that returns through request 10. Signature and dream
 * open a text screen that returns result codes 328 and 327, and birthday uses an in-place date
 * picker. A new avatar goes from camera or gallery through crop and a resize to a temp file, which
 * is posted as multipart form data. Every edit is saved locally or sent to the server by a small
 * task that toasts the outcome.
 */
package com.veldalin.clock.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.ClientHelper;
import com.veldalin.clock.activity.util.ApiResponse;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.chart.ImageUtils;
import com.veldalin.clock.chat.model.ChatManager;
import com.veldalin.clock.manager.LifecycleManager;
import com.veldalin.clock.network.NetworkUtil;
import com.veldalin.clock.utils.FileUtil;
import com.veldalin.clock.util.PrefsUtil;
import com.veldalin.clock.utils.SdCardUtil;
import com.veldalin.clock.view.CircularImage;
import com.veldalin.clock.widget.ActionDialog;
import com.veldalin.clock.widget.AvatarPicker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cache.JsonCache;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人信息设置界面 实现个人信息各项和个人图片头部的更改 提供拍照取照片设置头像功能，图片加载显示等功能
 */
public class PersonnelSetActivity extends Base_MainActivity implements
		View.OnClickListener {
	private CircularImage headImage;
	private TextView sexText;
	private ImageView sexImage;
	public Context context;
	/**
	 * The "stat" value from the last avatar upload response, written on the upload task's
	 * background thread.
	 */
	private String uploadStat;
	/**
	 * A new dialog is built on every showPhotoDialog call, so this always points at the latest
	 * one, which dismissPhotoDialog cancels.
	 */
	private ActionDialog photoChoiceDialog;

	/**
	 * File URI of avator_temp.jpg under avatarDir, set in onCreate only after initViews returns;
	 * camera, gallery and crop all write their image here.
	 */
	Uri avatarUri = null;
	public MyApplication myApp = null;
	public TextView usernameText, addressText;
	public TextView numberText, accountText;
	/**
	 * Only its size is read, by applyUserHome, to tell whether a profile was ever filled in;
	 * bindUserInfo and the load task both append, so it can hold more than one entry.
	 */
	public List userList = new ArrayList<ClientHelper>();
	/**
	 * The current profile, replaced by bindUserInfo and by the load task; it stays null until one
	 * of them runs, which openEditor and onCreateDialog check for.
	 */
	public ClientHelper userInfo = null;
	DisplayImageOptions avatarOptions;
	private AvatarPicker photoPicker;
	/**
	 * Width of photoImage taken when the photo choice dialog opens, later passed to cropPhoto as
	 * the crop size.
	 */
	private int imageWidth;
	/**
	 * External storage root, a separator and the app directory name, computed once when the class
	 * loads; the temp avatar file lives directly under it.
	 */
	public static final String avatarDir = new StringBuilder(String.valueOf(Environment
			.getExternalStorageDirectory().getAbsolutePath())).append(File.separator)
			.append(UrlBuilder.APP_DIR).toString();
	/**
	 * Static, so it is shared by every instance; handleAvatarFile sets it just before starting
	 * AvatarUploadTask, which reads it on the background thread.
	 */
	private static String tempAvatarPath = "";
	/**
	 * 上传头像成功与否标志
	 **/
	boolean uploadSucceeded;
	private TextView idText;
	private LinearLayout nameLayout;
	private LinearLayout placeLayout;
	private LinearLayout sexLayout;
	private LinearLayout birthdayLayout;
	private TextView nameText;
	private TextView placeText;
	TextView birthdayText;
	private JsonCache userCache;
	public Button dialogItem1Button;
	public Button dialogItem2Button;
	public Button dialogItem3Button;
	TextView userIdText;
	public ImageView photoImage;
	public boolean hasPendingEdit = false;
	String pendingValue;
	public LinearLayout photoImageLayout;
	TextView signatureText;
	TextView dreamText;
	LinearLayout signatureLayout;
	LinearLayout dreamLayout;
	/**
	 * Original-size photo URL when the server supplies one; the big-picture dialog shows it in
	 * preference to userInfo's photo.
	 */
	String oriPhotoUrl;
	BigPictureDialog bigPictureDialog = null;
	/**
	 * The yyyy-MM-dd date chosen in the picker, set by DateSetHandler before BirthdayUpdateTask
	 * starts and read by that task on both of its threads.
	 */
	String birthdayValue;
	/**
	 * Created during field initialisation, before onCreate, so the date dialog built in
	 * onCreateDialog can use it at once.
	 */
	DatePickerDialog.OnDateSetListener dateSetListener = new DateSetHandler(
			this);
	/**
	 * Captured when the activity object is built; the date picker uses it as its starting date
	 * when no full birthday is shown.
	 */
	Calendar calendar = Calendar.getInstance();

	/**
	 * The hash is sent as "fmd5" next to the file length, so both describe the same temp avatar
	 * file.
	 */
	public static String computeMd5(File file) {
		return FileUtil.getMd5(file);
	}

	public PersonnelSetActivity() {
	}

	/**
	 * Splits on "-" and left-pads month and day below 10 with one zero, e.g. "1990-3-7" becomes
	 * "1990-03-07" while "1990-12-25" is unchanged. Fewer than three parts throws
	 * ArrayIndexOutOfBoundsException and a non-numeric part throws NumberFormatException. It
	 * expects unpadded parts, as onDateSet builds them.
	 */
	private String normalizeDate(String date) {
		String dateParts[] = date.split("-");
		String year = dateParts[0];
		String month = dateParts[1];
		String day = dateParts[2];

		if (Integer.parseInt(month) < 10) {
			month = "0" + dateParts[1];
		}
		if (Integer.parseInt(day) < 10) {
			day = "0" + dateParts[2];
		}
		System.out.println(year + "-" + month + "-" + day);
		return year + "-" + month + "-" + day;
	}

	/**
	 * Finds the four editable rows and their value texts and attaches a row listener to each;
	 * myApp must already be set, which is why initViews calls this only after getApplication.
	 */
	void bindViews() {
		nameLayout = (LinearLayout) findViewById(R.id.setname);
		placeLayout = (LinearLayout) findViewById(R.id.setplace);
		sexLayout = (LinearLayout) findViewById(R.id.setsex);
		birthdayLayout = (LinearLayout) findViewById(R.id.setbirthday);
		nameText = (TextView) findViewById(R.id.pname);
		placeText = (TextView) findViewById(R.id.pplace);
		sexText = (TextView) findViewById(R.id.psex);
		birthdayText = (TextView) findViewById(R.id.pbirthday);
		idText = (TextView) findViewById(R.id.pid);
		idText.setText(myApp.getLoginUser());
		nameLayout.setOnClickListener(new NameClickListener(this));
		placeLayout.setOnClickListener(new PlaceClickListener(this));
		sexLayout.setOnClickListener(new SexClickListener(this));
		birthdayLayout.setOnClickListener(new BirthdayClickListener(this));
	}

	/**
	 * Builds a new ClientHelper from the cached user-home JSON and paints the header and rows from
	 * it. getString throws on any missing key, which skips every later step, so the views can end
	 * up only partly filled.
	 */
	private void bindUserInfo(JSONObject object) {
		userInfo = new ClientHelper();
		try {
			userInfo.setNickName(object.getString("nickNm"));
			String oriPhoto = object.getString("oriPhoto");
			// The original photo wins when it is non-blank, e.g. oriPhoto "" falls back to
			// "photo".
			if (oriPhoto == null || "".equals(oriPhoto.trim())) {
				userInfo.setPhoto(object.getString("photo"));
			} else {
				userInfo.setPhoto(object.getString("oriPhoto"));
			}

			userInfo.setMobile(object.getString("mobile"));
			userInfo.setPlace(object.getString("place"));
			userInfo.setWakeUpCount(object.getString("wupCnt"));
			userInfo.setAttentionCount(object.getString("atteCnt"));
			userInfo.setFansCount(object.getString("fansCnt"));
			userInfo.setSex(object.getInt("sex"));
			userInfo.setBirthday(object.getString("birthDay"));
			userInfo.setDream(object.getString("dream"));
			userInfo.setSign(object.getString("sign"));
			userList.add(userInfo);

			myApp.setAvatarUrl(userInfo.getPhoto());
			usernameText.setText(userInfo.getNickName());
			nameText.setText(userInfo.getNickName());

			// Only sex value 1 shows as male; every other value shows as female.
			if (userInfo.getSex() == 1) {
				sexImage.setImageResource(R.drawable.profile_male);
				sexText.setText(R.string.PersonnelSet_male);
			} else {
				sexImage.setImageResource(R.drawable.profile_female);
				sexText.setText(R.string.PersonnelSet_woman);
			}

			// An empty place clears both address texts; the wake-up count line is built the same
			// way in either branch.
			if (userInfo.getPlace().length() > 0) {
				addressText.setText(userInfo.getPlace() + "");
				numberText.setText(getString(R.string.PersonnelSet_wake)
						+ userInfo.getWakeUpCount()
						+ getString(R.string.PersonnelSet_num));
				placeText.setText("" + userInfo.getPlace());
			} else {
				addressText.setText("");
				placeText.setText("");
				numberText.setText(getString(R.string.PersonnelSet_wake)
						+ userInfo.getWakeUpCount()
						+ getString(R.string.PersonnelSet_num));
			}
			accountText.setText(getString(R.string.PersonnelSet_myid)
					+ userInfo.getUserName());
			// Dream and signature come from preferences rather than the JSON, so text saved in
			// onActivityResult shows even when the cached JSON is older.
			dreamText.setText(PrefsUtil.getDream(PersonnelSetActivity.this));
			signatureText.setText(PrefsUtil.getSign(PersonnelSetActivity.this));
			// initViews overwrites this with the birthday stored in preferences straight after
			// this method returns.
			birthdayText.setText(userInfo.getBirthday());

			ImageLoader.getInstance().displayImage(userInfo.getPhoto(), headImage,
					avatarOptions);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wires the top bar, avatar and text rows. If a cached profile exists it paints that first.
	 * Offline it shows the stored avatar URL and stops; online it starts UserHomeLoadTask, which
	 * repaints when the reply arrives.
	 */
	public void initViews() throws JSONException {
		myApp = (MyApplication) getApplication();
		signatureText = (TextView) findViewById(R.id.label1);
		dreamText = (TextView) findViewById(R.id.label);
		LinearLayout leftButton = (LinearLayout) findViewById(R.id.leftButton);
		leftButton.setOnClickListener(this);
		ImageView leftButtonImg = (ImageView) findViewById(R.id.leftButtonImg);
		leftButtonImg.setBackgroundResource(R.drawable.selector_topbar_back);

		LinearLayout rightButton = (LinearLayout) findViewById(R.id.rightButton);
		rightButton.setOnClickListener(this);
		ImageView rightButtonImg = (ImageView) findViewById(R.id.rightButtonImg);
		// Only the image is hidden; the layout keeps its click listener, so tapping the area still
		// opens the editor through onClick.
		rightButtonImg.setVisibility(View.GONE);
		rightButtonImg.setBackgroundResource(R.drawable.edit);

		photoImage = (ImageView) findViewById(R.id.photoImage);
		photoImage.setOnClickListener(this);
		photoImageLayout = (LinearLayout) findViewById(R.id.photo_image_layout);
		photoImageLayout.setOnClickListener(this);
		headImage = (CircularImage) findViewById(R.id.photoyouself);
		headImage.setOnClickListener(new HeadClickListener(this));

		signatureLayout = (LinearLayout) findViewById(R.id.setsignaturelayout);
		signatureLayout.setOnClickListener(new SignatureClickListener(this));
		dreamLayout = (LinearLayout) findViewById(R.id.setdreamlayout);
		dreamLayout.setOnClickListener(new DreamClickListener(this));
		sexImage = (ImageView) findViewById(R.id.sextype2);
		usernameText = (TextView) findViewById(R.id.username);
		addressText = (TextView) findViewById(R.id.addres);
		numberText = (TextView) findViewById(R.id.number);
		accountText = (TextView) findViewById(R.id.zhanghao);

		// Fills the address line from the application's stored place first; a cached or loaded
		// profile replaces it.
		addressText.setText(myApp.getPlace());
		userIdText = (TextView) findViewById(R.id.userid);
		userIdText.setText("ID:" + myApp.getLoginUser());

		bindViews();

		// Reads the static user-home cache; onActivityResult instead reads the per-user entry from
		// userCache.
		JSONObject object = JsonCache.getUserHome();
		if (object != null) {
			bindUserInfo(object);
			birthdayText.setText(PrefsUtil.getBirthday(PersonnelSetActivity.this));
		}
		// Builds its own options because avatarOptions is assigned in onCreate only after
		// initViews has returned.
		if (NetworkUtil.isNetworkUnavailable(this)) {
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.showStubImage(R.drawable.avatar_default)
					.showImageForEmptyUri(R.drawable.avatar_default)
					.showImageOnFail(R.drawable.avatar_default).cacheInMemory(
							true).cacheOnDisc(true).build();
			ImageLoader.getInstance().displayImage(myApp.getAvatarUrl(),
					headImage, options);
			return;
		} else {
			new UserHomeLoadTask().execute(new Void[0]);
		}
	}

	/**
	 * Handles three independent channels: text results by resultCode 328 or 327, the avatar flow
	 * by request code under RESULT_OK, and profile-editor results under request 10. object is the
	 * per-user cached JSON and may be null, in which case cache updates are skipped but the views
	 * still change.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		JSONObject object = this.userCache.getAsJSONObject("USERHOME_" + myApp.getLoginUser());

		// 328 is the signature result; a text equal to the "no signature" string is right-aligned.
		// The text goes to preferences before any network call, so it survives when offline.
		if (resultCode == 328) {
			if (getResources().getString(
					com.veldalin.clock.activity.R.string.set_signature_null)
					.equals(data.getStringExtra("result"))) {
				signatureText.setGravity(Gravity.RIGHT);
			}
			signatureText.setText(data.getStringExtra("result"));
			PrefsUtil.saveSign(PersonnelSetActivity.this, data.getStringExtra("result"));
		}
		if (resultCode == 327) {
			dreamText.setText(data.getStringExtra("result"));
			PrefsUtil.saveDream(PersonnelSetActivity.this, data.getStringExtra("result"));
		}
		// Sent to the server only when online; the field name follows the code, e.g. 327 sends
		// "dream".
		if ((resultCode == 328 || resultCode == 327) && !NetworkUtil.isNetworkUnavailable(this)) {
			new TextUpdateTask().execute(resultCode == 328 ? "sign" : "dream", data.getStringExtra("result"));
		}

		// RESULT_OK is -1, so it cannot clash with the 327 and 328 branches above.
		if (resultCode == RESULT_OK) {
			// Same path as avatarUri, so its existence shows that the camera or crop step wrote an
			// image.
			File avatarFile = new File(avatarDir + File.separator
					+ "avator_temp.jpg");
			switch (requestCode) {
				// A camera capture is cropped in place through the picker, at the width recorded
				// in onClick.
				case 1:
					if (avatarFile.exists()) {
						photoPicker.cropPhoto(
								avatarUri, avatarUri, imageWidth);
					}
					break;
				case 2:
					if (data != null) {
						Log.i("ConstantsBean.GALLARY_REQUEST_CODE",
								data.getData().toString());
					}
					break;
				// 3024 is the system crop started by the 3022 branch below; the cropped file is
				// resized and uploaded.
				case 3024:
					if (avatarFile.exists()) {
						handleAvatarFile(avatarFile);
					}
					break;
				case 3025:
					if (avatarFile.exists()) {
						handleAvatarFile(avatarFile);
					}
					break;
				// A gallery pick is sent to the system crop activity as a square 200 by 200 JPEG
				// written into avatarUri, and the result returns here as request 3024.
				case 3022:
					Uri myUri = data.getData();
					Intent photoCropIntent = new Intent("com.android.camera.action.CROP");
					photoCropIntent.setDataAndType(myUri, "image/*");
					photoCropIntent.putExtra("output", avatarUri);
					photoCropIntent.putExtra("return-data", false);
					photoCropIntent.putExtra("crop", "true");
					photoCropIntent.putExtra("aspectX", 1);
					photoCropIntent.putExtra("aspectY", 1);
					photoCropIntent.putExtra("outputX", 200);
					photoCropIntent.putExtra("outputY", 200);
					photoCropIntent.putExtra("scale", true);
					photoCropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
					photoCropIntent.putExtra("noFaceDetection", true);
					startActivityForResult(photoCropIntent, 3024);
					break;
				default:
					break;
			}
			// Profile-editor results: each extra is applied only when present, both to the views
			// and to the cached JSON, which is then stored back into the static cache.
			if (requestCode == 10) {
				if (data != null) {
					try {
						if ((data.getStringExtra("nickNm")) != null) {
							if (object != null) {
								object.put("nickNm", data.getStringExtra("nickNm"));
							}
							usernameText.setText(data.getStringExtra("nickNm"));
							nameText.setText(data.getStringExtra("nickNm"));
						}
						if ((data.getStringExtra("place")) != null) {
							if (object != null) {
								object.put("place", data.getStringExtra("place"));
							}
							addressText.setText(data.getStringExtra("place"));
							placeText.setText(data.getStringExtra("place"));
						}
						// The "birthday" extra is stored under the JSON key "birthDay", matching
						// what bindUserInfo reads.
						if ((data.getStringExtra("birthday")) != null) {
							if (object != null) {
								object.put("birthDay", data.getStringExtra("birthday"));
							}
							userInfo.setBirthday(data.getStringExtra("birthday"));
							birthdayText.setText(data.getStringExtra("birthday"));
						}
						// Sex comes back as a string; "1" means male and anything else female, and
						// the cached JSON receives the string form.
						String sex = data.getStringExtra("sex");
						if (sex != null) {
							if (object != null) {
								object.put("sex", sex);
							}
							if ("1".equals(sex)) {
								userInfo.setSex(1);
								sexText.setText(R.string.PersonnelSet_male);
								sexImage.setImageResource(R.drawable.profile_male);
							} else {
								userInfo.setSex(0);
								sexText.setText(R.string.PersonnelSet_woman);
								sexImage.setImageResource(R.drawable.profile_female);
							}
						}
						JsonCache.setUserHome(object);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Decodes the file with ImageUtils, passing 640, saves the bitmap to a new avatar path, frees
	 * the bitmap and uploads when online. Any error, including running out of memory, returns
	 * without uploading or showing a message.
	 */
	private void handleAvatarFile(File file) {
		try {
			Bitmap bitmap = ImageUtils.decodeFile(file, 640);
			// The new path goes into the static field that AvatarUploadTask reads, so it must be
			// set before the task starts.
			tempAvatarPath = SdCardUtil.createAvatarPath(PersonnelSetActivity.this);
			SdCardUtil.saveBitmap(PersonnelSetActivity.this, bitmap, tempAvatarPath);
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			if (NetworkUtil.isNetworkUnavailable(PersonnelSetActivity.this)) {
				return;
			} else {
				new AvatarUploadTask().execute(new Void[0]);
			}
		} catch (OutOfMemoryError e) {
			System.gc();
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * One handler serves the top bar, the avatar area and the three choice-dialog buttons. The
	 * dialog button fields are null until the dialog is first shown, so those checks simply fail
	 * before then.
	 */
	public void onClick(View view) {
		if (view == photoImage) {
			// Width is recorded before the dialog opens because the crop step in onActivityResult
			// needs it.
			imageWidth = photoImage.getWidth();
			showPhotoDialog();
		}
		if (view == photoImageLayout) {
			imageWidth = photoImage.getWidth();
			showPhotoDialog();
		}
		if (view == dialogItem1Button) {
			// The camera writes to avatarUri, and the result comes back through onActivityResult
			// request 1.
			photoPicker.takePhoto(avatarUri);
			dismissPhotoDialog();
		}
		if (view == dialogItem2Button) {
			photoPicker.pickPhoto(avatarUri);
			dismissPhotoDialog();
		}
		if (view == dialogItem3Button) {
			dismissPhotoDialog();
		}
		if (view.getId() == R.id.leftButton) {
			finish();
		}

		// Sends the whole profile as a serializable extra together with the shown name and
		// address, and waits for request 10.
		if (view.getId() == R.id.rightButton) {
			Intent intent = new Intent(
					context,
					UpdatePersionnelInfoActivity.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("com.tcl.community.ui.util.ser", userInfo);
			intent.putExtra("uname", usernameText.getText());
			intent.putExtra("ulocal", addressText.getText());
			intent.putExtras(bundle);
			startActivityForResult(intent, 10);
		}
	}

	/**
	 * The framework creates a managed dialog only once per id and then reuses it, so the big
	 * picture and the picker's starting date are fixed when each is first shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 1:
				bigPictureDialog = new BigPictureDialog(this, android.R.style.Theme_Black_NoTitleBar);
				bigPictureDialog.setCancelable(true);
				bigPictureDialog.setCanceledOnTouchOutside(true);
				bigPictureDialog.setContentView(R.layout.person_bigpicture);
				ImageView headImage = (ImageView) bigPictureDialog
						.findViewById(R.id.phead);
				if (userInfo != null) {
					ImageLoader.getInstance().displayImage(
							(oriPhotoUrl == null ? userInfo.getPhoto() : oriPhotoUrl),
							headImage);
				}

				return bigPictureDialog;
			case 10:
				// A birthday with at least three parts seeds the picker, e.g. "1990-03-07" gives
				// year 1990, month index 2 and day 7, because the picker counts months from zero;
				// otherwise today's date from calendar is used.
				String val = birthdayText.getText().toString();
				if (val.split("-").length < 3) {
					return new DatePickerDialog(this, dateSetListener, calendar
							.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH));
				} else {
					String dt[] = val.split("-");
					return new DatePickerDialog(this, dateSetListener, Integer
							.parseInt(dt[0]), Integer.parseInt(dt[1]) - 1,
							Integer.parseInt(dt[2]));
				}

		}
		// An unknown id returns whatever big-picture dialog already exists, which may be null.
		return bigPictureDialog;
	}

	/**
	 * Order matters: context and photoPicker must exist before initViews, and userCache must exist
	 * before onActivityResult can run. The temp avatar file is deleted so that the later exists
	 * checks see only a new capture, and avatarOptions is built last.
	 */
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.personnelset);
		context = this;
		this.photoPicker = new AvatarPicker(this);
		Resources resources = getResources();
		// Applies a default Configuration to the app resources before the title string is loaded.
		Configuration configuration = new Configuration();
		configuration.setToDefaults();
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		TextView label = (TextView) findViewById(R.id.TextTitle);
		label.setText(getResources().getString(R.string.youself));
		this.userCache = JsonCache
				.get(PersonnelSetActivity.this);
		try {
			initViews();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SdCardUtil.getOrCreateDir(avatarDir);
		File avatarFile = new File(avatarDir + File.separator
				+ "avator_temp.jpg");
		if (avatarFile.exists()) {
			avatarFile.delete();
		}
		avatarUri = Uri.fromFile(avatarFile);
		avatarOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.avatar_default)
				.showImageForEmptyUri(R.drawable.avatar_default)
				.showImageOnFail(R.drawable.avatar_default).cacheInMemory(true)
				.cacheOnDisc(true).build();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the shared LifecycleManager for this activity when the screen is destroyed.
		LifecycleManager.getInstance(PersonnelSetActivity.this).release();
	}

	/**
	 * A new "region" extra is shown at once but is stored in the application only after
	 * PlaceUpdateTask gets an "ok" reply; offline it is shown and not sent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			String region = intent.getStringExtra("region");
			placeText.setText(region);
			if (NetworkUtil.isNetworkUnavailable(PersonnelSetActivity.this)) {
				return;
			} else {
				new PlaceUpdateTask().execute(region);
			}
		}
	}

	/**
	 * Pauses the analytics session; onResume below resumes it, so the two calls stay paired.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(PersonnelSetActivity.this);
	}

	private void dismissPhotoDialog() {
		if (photoChoiceDialog != null) {
			photoChoiceDialog.cancel();
		}
	}

	/**
	 * Each call builds a new dialog and rebinds the three button fields, so onClick's identity
	 * checks always match the buttons now on screen.
	 */
	private void showPhotoDialog() {
		photoChoiceDialog = new ActionDialog(
				PersonnelSetActivity.this, R.style.DialogStyle);
		photoChoiceDialog.setContentView(R.layout.activity_register_dialog);
		photoChoiceDialog.show();
		dialogItem1Button = (Button) photoChoiceDialog.findViewById(R.id.register_dialogitem1);
		dialogItem2Button = (Button) photoChoiceDialog.findViewById(R.id.register_dialogitem2);
		dialogItem3Button = (Button) photoChoiceDialog.findViewById(R.id.register_dialogitem3);
		dialogItem1Button.setOnClickListener(this);
		dialogItem2Button.setOnClickListener(this);
		dialogItem3Button.setOnClickListener(this);
		return;
	}

	/**
	 * Loads the user-home profile on a background thread and repaints on the UI thread; the raw
	 * doInBackground and onPostExecute forward to the typed methods. The background part writes
	 * userInfo, oriPhotoUrl, userList, preferences and both caches.
	 */
	class UserHomeLoadTask extends AsyncTask {

		public final Void loadUserHome(Void... voids) {
			// Request carries user id, session, language, an empty "coreUser" and "encoding" "0".
			String url = UrlBuilder.build("/rest.do?meth=user.home");
			JSONObject request = new JSONObject();
			try {
				request.put("userId", myApp.getLoginUser());
				request.put("session", myApp.getSession());
				request.put("coreUser", "");
				request.put("encoding", "0");
				request.put("lang", myApp.getLanguage());
				ApiResponse httpResponse = ApiClient.post(request, url);

				if (httpResponse != null) {
					String data = httpResponse.getBody();
					if (data != null) {
						JSONObject retObject = new JSONObject(data);
						// Only an "ok" reply changes anything; on any other reply applyUserHome
						// still repaints from the cached profile if bindUserInfo added one to
						// userList.
						if ("ok".equals(retObject.getString("stat"))) {
											JSONObject dataObject = retObject
													.getJSONObject("data");
											// Stored in both the static cache and the per-user
											// userCache entry that onActivityResult reads.
											JsonCache.setUserHome(dataObject);
											userCache.put(
													"USERHOME_"
															+ myApp.getLoginUser(),
													dataObject);
											// userInfo is replaced before its fields are set, so a
											// JSONException part way through leaves a partly
											// filled object that is not added to userList.
											userInfo = new ClientHelper();
											try {
												userInfo.setUserName(dataObject
														.getString("userNm"));

												ChatManager.getInstance()
														.setNickname(dataObject.getString("nickNm"));

												userInfo.setNickName(dataObject
														.getString("nickNm"));
												String photo = dataObject
														.getString("photo");
												// Unlike bindUserInfo, the photo here is only the
												// "photo" field, and a non-empty oriPhoto goes to
												// oriPhotoUrl for the big-picture dialog.
												if (photo != null
														&& !""
																.equals(photo
																		.trim())) {
													userInfo.setPhoto(dataObject
															.getString("photo"));
												}
												if (dataObject
														.getString("oriPhoto") != null
														&& !""
																.equals(dataObject
																		.getString("oriPhoto"))) {
													oriPhotoUrl = dataObject
															.getString("oriPhoto");
												}
												userInfo.setMobile(dataObject
														.getString("mobile"));
												userInfo.setPlace(dataObject
														.getString("place"));
												if (dataObject
														.getString("birthDay") != null) {
													userInfo.setBirthday(dataObject
															.getString("birthDay"));
													PrefsUtil.saveBirthday(
															PersonnelSetActivity.this,
															dataObject
																	.getString("birthDay"));
												}
												userInfo.setWakeUpCount(dataObject
														.getString("wupCnt"));
												userInfo.setAttentionCount(dataObject
														.getString("atteCnt"));
												userInfo.setFansCount(dataObject
														.getString("fansCnt"));
												userInfo.setSex(dataObject
														.getInt("sex"));
												// A "dmFinish" of 0 stores dream state 1 in
												// preferences; other values leave the stored state
												// unchanged.
												if (dataObject.getInt("dmFinish") == 0) {
													PrefsUtil.saveDreamState(PersonnelSetActivity.this, 1);
												}
												userInfo.setDream(dataObject
														.getString("dream"));
												PrefsUtil.saveDream(PersonnelSetActivity.this,
														dataObject.getString("dream"));
												userInfo.setSign(dataObject
														.getString("sign"));
												PrefsUtil.saveSign(PersonnelSetActivity.this,
														dataObject.getString("sign"));
												userList.add(userInfo);
											} catch (JSONException e) {
												e.printStackTrace();
											}
												}

					}
				}
			}  catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * Repaints from userInfo whenever userList is non-empty; dream and signature come from
		 * userInfo here, not from preferences, and the address gets a trailing space.
		 */
		public final void applyUserHome(Void result) {
			super.onPostExecute(result);
			if (userList.size() > 0) {
				myApp.setAvatarUrl(userInfo.getPhoto());
				usernameText.setText(userInfo.getNickName());
				nameText.setText(userInfo.getNickName());
				dreamText.setText(userInfo.getDream());
				signatureText.setText(userInfo.getSign());
				birthdayText.setText(userInfo.getBirthday());

				if (userInfo.getSex() == 1) {
					sexImage.setImageResource(R.drawable.profile_male);
					sexText.setText(R.string.PersonnelSet_male);
				} else {
					sexImage.setImageResource(R.drawable.profile_female);
					sexText.setText(R.string.PersonnelSet_woman);
				}

				if (userInfo.getPlace().length() > 0) {

					addressText.setText(userInfo.getPlace() + " ");

					placeText.setText(userInfo.getPlace());

					numberText.setText(getString(R.string.PersonnelSet_wake) + userInfo.getWakeUpCount()
							+ getString(R.string.PersonnelSet_num));
				} else {
					addressText.setText("");
					placeText.setText("");
					numberText.setText(getString(R.string.PersonnelSet_wake) + userInfo.getWakeUpCount()
							+ getString(R.string.PersonnelSet_num));
				}
				accountText.setText(getString(R.string.PersonnelSet_myid)
						+ userInfo.getUserName());

				ImageLoader.getInstance().displayImage(userInfo.getPhoto(),
						headImage, avatarOptions);
			}
		}

		public Object doInBackground(Object[] objects) {
			return loadUserHome((Void[]) objects);
		}

		protected void onPostExecute(Object object) {
			applyUserHome((Void) object);
		}
	}

	/**
	 * A full-screen dialog for the large avatar; any touch dismisses it and consumes the event.
	 */
	class BigPictureDialog extends Dialog {

		public BigPictureDialog(Context context, int theme) {
			super(context, theme);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			dismiss();
			return true;
		}
	}

	/**
	 * Shows a cancelable progress dialog, posts the temp avatar file with the user id, session,
	 * hash, length and "makeThumb" 1, then reports the result.
	 */
	public class AvatarUploadTask extends AsyncTask {
		ProgressDialog progressDialog;

		public final Void uploadAvatar(Void... aVoid) {
			// Reset first, so that a success from an earlier upload cannot carry over.
			uploadSucceeded = false;

			MyApplication app = (MyApplication) getApplication();
			File avatarFile = new File(tempAvatarPath);

			Map<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("userId", app.getLoginUser());
			paramMap.put("session", app.getSession());
			paramMap.put("fmd5", PersonnelSetActivity.computeMd5(avatarFile));
			paramMap.put("flen", String.valueOf(avatarFile.length()));
			paramMap.put("makeThumb", "1");
			String uploadUrl = UrlBuilder.build("/index.php?meth=user.updProfile");
			try {
				String uploadResp = postMultipart(uploadUrl, paramMap, "file",
						new File(tempAvatarPath));
				if (uploadResp == null) {
					return null;
				}
				// An empty reply, which postMultipart returns for a non-200 status or any failure,
				// leaves uploadSucceeded false and ends in the failure toast.
				if (uploadResp.length() > 0) {
					try {
						JSONObject response = new JSONObject(uploadResp);
						uploadStat = response.getString("stat");
						if (uploadStat.equals("ok")) {
							// a missing or malformed "data" part does not fail the upload
							try {
								JSONObject data = response.getJSONObject("data");
								// optString yields an empty string for a missing key, so the code
								// then falls back to "photo".
								String photo = data.optString("oriPhoto");
								PersonnelSetActivity.this.oriPhotoUrl = photo;
								if (photo == null || "".equals(photo)) {
									photo = data.getString("photo");
								}
								if (userInfo != null) {
									userInfo.setPhoto(photo);
								}
								app.setAvatarUrl(photo);
							} catch (Exception e2) {
								// ignore
							}
							uploadSucceeded = true;
						}
					} catch (JSONException jsonException) {
						jsonException.printStackTrace();
					}
				}
			} catch (Exception e) {
				uploadSucceeded = false;
			}
			return null;
		}

		/**
		 * The progress dialog is dismissed first. On success a broadcast lets other screens
		 * refresh the avatar, and the head image is reloaded from the URL set on the background
		 * thread.
		 */
		public final void applyUploadResult(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			if (uploadSucceeded) {
				Intent intent = new Intent("com.veldalin.clock.action.chageheadimg");
				sendBroadcast(intent);
				Toast.makeText(PersonnelSetActivity.this, R.string.PersonnelSet_uploadok, Toast.LENGTH_LONG).show();
				ImageLoader.getInstance().displayImage(myApp.getAvatarUrl(), headImage, avatarOptions);
			} else {
				Toast.makeText(PersonnelSetActivity.this, R.string.PersonnelSet_uploadfail, Toast.LENGTH_LONG).show();
			}
		}

		public Object doInBackground(Object[] objects) {
			return uploadAvatar((Void[]) objects);
		}

		protected void onPostExecute(Object result) {
			applyUploadResult((Void) result);
		}

		protected void onPreExecute() {
			super.onPreExecute();
			this.progressDialog = ProgressDialog.show(PersonnelSetActivity.this.context, "", PersonnelSetActivity.this
					.getString(com.veldalin.clock.activity.R.string.PersonnelSet_uploadtext), true, true);
		}
	}

	/**
	 * Adds each map entry as a text part, and the file under fileKey only when it exists; values
	 * must be Strings because of the casts. Returns the body with "\n" after every line, or "" on
	 * a non-200 status or any exception. A new client is created per call and shut down in
	 * finally.
	 */
	public static String postMultipart(String url, Map params, String fileKey, File file) {
		HttpPost httpPost;
		HttpClient httpClient = null;
		HttpResponse response;
		InputStream inputStream = null;
		String result = "";

		httpPost = new HttpPost(url);
		try {
			// Set up POST parameters
			MultipartEntity postBody = new MultipartEntity();
			if (params != null && !params.isEmpty()) {
				for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
					// format parameters to MultipartEntity
					postBody.addPart((String) entry.getKey(),
							new StringBody((String) entry.getValue()));
				}
			}
			if (file != null && file.exists()) {
				// add file to MultipartEntity
				postBody.addPart(fileKey, new FileBody(file));
			}

			httpPost.setEntity(postBody);

			// send post request
			httpClient = new DefaultHttpClient();
			response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return "";
			}

			inputStream = response.getEntity().getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			result = sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return result;
	}

	/**
	 * Sends the new place and stores it in the application only when the server replies "ok";
	 * every other outcome shows the failure toast.
	 */
	class PlaceUpdateTask extends AsyncTask {
		String place;
		boolean succeeded = false;

		@Override
		protected Object doInBackground(Object... params) {
			JSONObject request = new JSONObject();
			place = (String) params[0];
			try {
				request.put("userId", myApp.getLoginUser());
				request.put("session", myApp.getSession());
				request.put("place", place);
				// A NullPointerException, for example from a missing response, is caught and ends
				// as a failure.
				String data = ApiClient.updatePlace(request).getBody();
				if (data != null) {
					JSONObject retData = new JSONObject(data);
					if ("ok".equals(retData.getString("stat"))) {
						succeeded = true;
					} else if ("fail".equals(retData.getString("stat"))) {
					}
				}
			}catch (ConnectTimeoutException ne) {
				ne.printStackTrace();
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
			if (succeeded) {
				Toast.makeText(PersonnelSetActivity.this,
						R.string.PersonnelSet_updateok, Toast.LENGTH_SHORT)
						.show();
				myApp.setPlace(place);
			} else
				Toast.makeText(PersonnelSetActivity.this,
						R.string.PersonnelSet_updatefail, Toast.LENGTH_SHORT)
						.show();
		}
	}

	/** 签名（sign）或梦想（dream）存到服务器 */
	class TextUpdateTask extends AsyncTask {
		/**
		 * Set only on an "ok" reply; the text was already saved to preferences in
		 * onActivityResult, so this task only reports the server result.
		 */
		boolean succeeded = false;

		@Override
		protected Object doInBackground(Object... params) {
			JSONObject request = new JSONObject();
			try {
				request.put("userId", myApp.getLoginUser());
				request.put("session", myApp.getSession());
				// params[0] is the field name, "sign" or "dream", and it also picks the endpoint
				// below.
				request.put((String) params[0], params[1]);
				String data = ("sign".equals(params[0]) ? ApiClient.updateSign(request)
						: ApiClient.updateDream(request)).getBody();
				if (data != null) {
					succeeded = "ok".equals(new JSONObject(data).getString("stat"));
				}
			} catch (ConnectTimeoutException ne) {
				ne.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			Toast.makeText(PersonnelSetActivity.this, succeeded ? R.string.PersonnelSet_updateok
					: R.string.PersonnelSet_updatefail, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends birthdayValue; only on an "ok" reply are preferences, userInfo, the birthday text and
	 * an analytics event updated, so the row keeps its old date when the update fails.
	 */
	class BirthdayUpdateTask extends AsyncTask {
		boolean succeeded = false;

		@Override
		protected Object doInBackground(Object... params) {
			JSONObject request = new JSONObject();
			try {
				request.put("userId", myApp.getLoginUser());
				request.put("session", myApp.getSession());
				request.put("birthDay", birthdayValue);

				String data = ApiClient.updateBirthday(request).getBody();
				if (data != null) {
					JSONObject retData = new JSONObject(data);
					if ("ok".equals(retData.getString("stat"))) {
						succeeded = true;
						System.out.println(retData.toString());
					} else if ("fail".equals(retData.getString("stat"))) {
					}
				}
			}catch (ConnectTimeoutException ne) {
				ne.printStackTrace();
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
			if (succeeded) {
				Toast
						.makeText(PersonnelSetActivity.this,
								R.string.PersonnelSet_updateok,
								Toast.LENGTH_SHORT).show();
				PrefsUtil.saveBirthday(PersonnelSetActivity.this, birthdayValue);
				userInfo.setBirthday(birthdayValue);
				birthdayText.setText(birthdayValue);
				MobclickAgent
						.onEvent(PersonnelSetActivity.this, "SetBirthdayNum");
			} else
				Toast
						.makeText(PersonnelSetActivity.this,
								R.string.PersonnelSet_updatefail,
								Toast.LENGTH_SHORT).show();
		}
	}



	/** 打开修改资料界面，编辑一项（pname/pplace/psex），结果回到 requestCode 10 */
	void openEditor(String switchMethod) {
		// Passes the values currently shown, not the cached JSON; sex is added only once a profile
		// has been loaded.
		Intent intent = new Intent(context, UpdatePersionnelInfoActivity.class);
		intent.putExtra("switchMethod", switchMethod);
		intent.putExtra("uname", nameText.getText().toString());
		intent.putExtra("ulocal", placeText.getText().toString());
		intent.putExtra("birthday", birthdayText.getText().toString());
		if (userInfo != null) {
			intent.putExtra("sex", userInfo.getSex());
		}
		startActivityForResult(intent, 10);
	}

	/** 资料各行的点击 */
	abstract static class RowClickListener implements View.OnClickListener {
		/**
		 * Static listeners hold the activity explicitly and call back into it instead of using an
		 * inner-class reference.
		 */
		final PersonnelSetActivity activity;

		RowClickListener(PersonnelSetActivity activity) {
			this.activity = activity;
		}
	}

	/**
	 * The editor opens on the name field; the place and sex listeners below differ only in the
	 * switchMethod they pass.
	 */
	static class NameClickListener extends RowClickListener {
		NameClickListener(PersonnelSetActivity activity) {
			super(activity);
		}

		public void onClick(View v) {
			activity.openEditor("pname");
		}
	}

	static class PlaceClickListener extends RowClickListener {
		PlaceClickListener(PersonnelSetActivity activity) {
			super(activity);
		}

		public void onClick(View v) {
			activity.openEditor("pplace");
		}
	}

	static class SexClickListener extends RowClickListener {
		SexClickListener(PersonnelSetActivity activity) {
			super(activity);
		}

		public void onClick(View v) {
			activity.openEditor("psex");
		}
	}

	/** 生日就地修改：日期对话框（id 10） */
	static class BirthdayClickListener extends RowClickListener {
		BirthdayClickListener(PersonnelSetActivity activity) {
			super(activity);
		}

		public void onClick(View v) {
			activity.showDialog(10);
		}
	}

	/** 点头像看大图（id 1） */
	static class HeadClickListener extends RowClickListener {
		HeadClickListener(PersonnelSetActivity activity) {
			super(activity);
		}

		public void onClick(View v) {
			activity.showDialog(1);
		}
	}

	/** 签名编辑，返回 resultCode 328 */
	static class SignatureClickListener extends RowClickListener {
		SignatureClickListener(PersonnelSetActivity activity) {
			super(activity);
		}

		public void onClick(View v) {
			activity.startActivityForResult(new Intent(activity, SetTextActivity.class)
					.putExtra("code", 328), 328);
		}
	}

	/** 梦想编辑，返回 resultCode 327 */
	static class DreamClickListener extends RowClickListener {
		DreamClickListener(PersonnelSetActivity activity) {
			super(activity);
		}

		public void onClick(View v) {
			activity.startActivityForResult(new Intent(activity, SetTextActivity.class)
					.putExtra("code", 327), 327);
		}
	}

	/**
	 * Receives the picked date; the picker's month is zero-based, so it adds one before
	 * normalizing, e.g. month 1 and day 5 in 1990 give "1990-02-05".
	 */
	static class DateSetHandler implements DatePickerDialog.OnDateSetListener {
		final PersonnelSetActivity activity;

		DateSetHandler(PersonnelSetActivity activity) {
			this.activity = activity;
		}

		public void onDateSet(android.widget.DatePicker view, int year, int month, int day) {
			activity.birthdayValue = activity.normalizeDate(year + "-" + (month + 1) + "-" + day);
			// Offline, the value is kept in birthdayValue but nothing is sent and the shown date
			// does not change.
			if (!NetworkUtil.isNetworkUnavailable(activity)) {
				activity.new BirthdayUpdateTask().execute();
			}
		}
	}

}
