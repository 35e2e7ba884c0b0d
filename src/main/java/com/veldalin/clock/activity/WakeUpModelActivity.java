/*
 * Screen for choosing how the alarm wakes the user: a random voice picked through male/female
 * checkboxes, or a named ring chosen from the server's wake-up records. Two fragments share one
 * container. The tab buttons swap which one is shown and slide an arrow image under the active
 * tab, and the right top button saves the choice. For a named ring not yet stored locally,
 * DownloadTask streams the audio into the ring directory, records it as a collection item, then
 * finishes the activity and calls AlarmHelper.updateAlarm. The stored wake-up mode (100 for
 * random, 4 after a named ring is set) decides the starting tab.
 */
package com.veldalin.clock.activity;

import android.app.ProgressDialog;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.View.OnClickListener;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.superdeskclock.AlarmHelper;
import com.veldalin.clock.model.CollectionItem;
import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.db.AlarmDbHelper;
import com.veldalin.clock.db.AlarmInfo;
import com.veldalin.clock.record.RecordPaths;
import com.veldalin.clock.util.Logger;
import com.veldalin.clock.utils.MusicSaver;
import com.veldalin.clock.util.PrefsUtil;
import com.veldalin.clock.utils.SdCardUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WakeUpModelActivity extends FragmentActivity implements OnClickListener {
	ImageView modelImage;
	RadioButton randomButton, namedButton;
	RadioGroup randomGroup, namedGroup;
	/**
	 * The arrow's x position under the left tab; the right tab's position is 3*offset +
	 * arrowWidth, the same spot mirrored into the right half.
	 */
	int offset = 0;// 动画图片偏移量
	int currentMode = 0;// 当前模式
	int arrowWidth;// 箭头图片宽度
	int screenWidth;

	FragmentManager fragmentManager;
	/**
	 * Reassigned for every tab switch, because a committed FragmentTransaction cannot be committed
	 * again.
	 */
	FragmentTransaction transaction;

	RandomFragment randomFragment;
	NamedFragment namedFragment;

	LinearLayout leftButton;
	ImageView leftButtonImage;
	FrameLayout topBackground;
	/**
	 * Shared database helper. The click handler uses it to check whether a ring is already stored,
	 * and DownloadTask uses it to add the downloaded one.
	 */
	AlarmDbHelper ringtoneStore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wakeupmodel_layout);
		modelImage = (ImageView) findViewById(R.id.modelimg);
		randomButton = (RadioButton) findViewById(R.id.random_btn);
		namedButton = (RadioButton) findViewById(R.id.named_btn);
		randomGroup = (RadioGroup) findViewById(R.id.randomRG);
		namedGroup = (RadioGroup) findViewById(R.id.namedRG);

		topBackground = (FrameLayout) findViewById(R.id.topbg);
		topBackground.setBackgroundResource(R.color.topbg);
		leftButton = (LinearLayout) findViewById(R.id.leftButton);
		leftButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		ringtoneStore = AlarmDbHelper
				.getInstance(getApplicationContext());

		LinearLayout rightButton = (LinearLayout) findViewById(R.id.rightButton);
		rightButton.setOnClickListener(this);

		ImageView rightButtonImage = (ImageView) findViewById(R.id.rightButtonImg);
		rightButtonImage.setVisibility(View.VISIBLE);
		rightButtonImage.setBackgroundResource(R.drawable.selector_topbar_ok);

		leftButtonImage = (ImageView) findViewById(R.id.leftButtonImg);
		leftButtonImage.setBackgroundResource(R.drawable.selector_wakeupmode_leftbtn);

		TextView title = (TextView) findViewById(R.id.TextTitle);
		title.setText(this.getResources().getString(R.string.wake_up_mode));

		// 获取箭头宽度
		arrowWidth = BitmapFactory.decodeResource(getResources(), R.drawable.home_layer_arrow).getWidth();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// The arrow is centred within each half of the screen. With screenWidth 720 and arrowWidth
		// 40, offset = (360 - 40) / 2 = 160, so the left arrow spans 160-200 around 180. The right
		// arrow starts at 3*160 + 40 = 520 and spans 520-560 around 540.
		screenWidth = displayMetrics.widthPixels;
		// 得到屏幕一半的偏移量
		offset = (screenWidth / 2 - arrowWidth) / 2;
		Logger.log("width", "screenW=" + screenWidth);
		Logger.log("width", "offset=" + offset);
		namedButton.setOnClickListener(this);
		randomButton.setOnClickListener(this);

		randomFragment = new RandomFragment();
		namedFragment = new NamedFragment();
		fragmentManager = getSupportFragmentManager();
		// Both fragments are added once into the same container and afterwards only shown or
		// hidden, so switching tabs keeps each fragment's views and the named list's loaded rings.
		transaction = fragmentManager.beginTransaction();
		transaction.add(R.id.content, randomFragment);
		transaction.add(R.id.content, namedFragment);
		// Only a stored mode of exactly 100 opens the random tab; any other value opens the named
		// tab.
		boolean isRandom = PrefsUtil.getMode(this) == 100;
		if (isRandom) {
			transaction.show(randomFragment).hide(namedFragment);
			randomButton.setChecked(true);
			namedButton.setChecked(false);
			// Slides from 0 to offset with fillAfter, so the arrow stays under the random tab
			// after the 300 ms slide.
			TranslateAnimation anim = new TranslateAnimation(0, 1 * offset,
					0, 0);
			anim.setFillAfter(true);
			anim.setDuration(300);
			modelImage.startAnimation(anim);

		} else {
			transaction.show(namedFragment).hide(randomFragment);
			randomButton.setChecked(false);
			namedButton.setChecked(true);
			TranslateAnimation anim = new TranslateAnimation(0, 3 * offset
					+ arrowWidth, 0, 0);
			anim.setFillAfter(true);
			anim.setDuration(300);
			modelImage.startAnimation(anim);
		}
		transaction.commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.random_btn:
			TranslateAnimation anim = null;
			namedGroup.clearCheck();
			// Slides from the named tab's spot back to the random tab's spot; the start point
			// assumes the arrow was under the named tab.
			anim = new TranslateAnimation(3 * offset + arrowWidth, offset,
					0, 0);
			anim.setFillAfter(true);
			anim.setDuration(300);
			modelImage.startAnimation(anim);
			transaction = fragmentManager.beginTransaction();
			transaction.hide(namedFragment).show(randomFragment);
			transaction.commit();
			break;
		case R.id.named_btn:
			randomGroup.clearCheck();
			anim = new TranslateAnimation(offset, 3 * offset + arrowWidth, 0,
					0);
			anim.setFillAfter(true);
			anim.setDuration(300);
			modelImage.startAnimation(anim);
			transaction = fragmentManager.beginTransaction();
			transaction.hide(randomFragment).show(namedFragment);
			transaction.commit();
			break;
		case R.id.rightButton:
			// A hidden random fragment means the named tab is showing.
			boolean isNamed = randomFragment.isHidden();
			if (isNamed) {
				// Returns null when no row is checked or the list has not loaded yet.
				AlarmInfo info = namedFragment.getSelectedRing();
				if (info != null) {
					String url = info.getAlarmUrl();
					if (url != null && !"".equals(url)) {
						final String image = info.getImagePath();
						boolean imgExist = false;
						if (image != null) {
							File f = new File(image);
							if (f.exists()) {
								imgExist = true;
							}
						}
						// A stored ring counts as ready only when its image file also exists on
						// disk. Otherwise the ring is downloaded again, even if the database
						// already has it.
						if (ringtoneStore.containsRing(-1, info.getAlarmId()) && imgExist) {
							Toast.makeText(WakeUpModelActivity.this, "设置成功",
									Toast.LENGTH_LONG).show();
							// finish() only schedules closing, so the mode and alarm updates after
							// it still run in this click.
							finish();
							PrefsUtil.setWakeUpMode(
									WakeUpModelActivity.this, 4);
							AlarmHelper
									.updateAlarm(WakeUpModelActivity.this);
						} else {
							// The download runs off the main thread; the activity stays open until
							// DownloadTask reports success.
							new DownloadTask()
									.execute(new AlarmInfo[] { info });
						}
					} else {
						if (info.getContent() != null
								&& !"".equals(info.getContent())) {

						}
					}
				} else {
					// With no row checked, the activity stays open and asks the user to pick a
					// ring.
					Toast.makeText(WakeUpModelActivity.this, "请选择铃声",
							Toast.LENGTH_LONG).show();
				}

			} else {
				// 随机闹钟
				PrefsUtil.setWakeUpMode(this, 100);
				// Stores the checkbox result: 1 for male only, 0 for female only, 6 when both or
				// neither are checked.
				PrefsUtil.setRandomSelection(this,
						randomFragment.getSelection());
				finish();
				AlarmHelper.updateAlarm(WakeUpModelActivity.this);
			}
			break;

		}
	}

	/**
	 * Downloads one AlarmInfo's audio. success and imageUrl are written in doInBackground and read
	 * in onPostExecute, and AsyncTask makes those writes visible on the main thread.
	 */
	class DownloadTask extends AsyncTask<AlarmInfo, Void, Void> {
		ProgressDialog progressDialog = null;
		boolean success = false;
		String imageUrl;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is indeterminate and cancelable; cancelling it only closes the dialog,
			// and the task keeps running.
			progressDialog = ProgressDialog.show(
					WakeUpModelActivity.this, "",
					"正在下载铃声，请稍后...", true, true);
			progressDialog.setCancelable(true);
		}

		@Override
		protected Void doInBackground(AlarmInfo... params) {
			AlarmInfo info = params[0];
			// Without external storage nothing is downloaded and success stays false, so the user
			// sees the failure toast.
			if (SdCardUtil.isAvailable()) {
				String path = RecordPaths.getRingDir();
				String alarmUrl = info.getAlarmUrl();
				// The file is named by the alarm id alone, so downloading the same ring again
				// overwrites it.
				File f = new File(path, info.getAlarmId() + "");
				HttpURLConnection connection = null;
				BufferedInputStream bis = null;
				FileOutputStream os = null;
				try {
					URL url = new URL(alarmUrl);
					connection = (HttpURLConnection) url.openConnection();
					InputStream is = connection.getInputStream();
					os = new FileOutputStream(f);
					bis = new BufferedInputStream(is);
					// Copies in 1 KB chunks until read returns -1 at the end of the stream.
					byte[] buffer = new byte[1024];
					int length;
					while ((length = bis.read(buffer)) != -1) {
						os.write(buffer, 0, length);
					}
					// 将该下载闹钟的下载标题存入 铃声收藏 里
					if (info != null) {
						CollectionItem item = new CollectionItem();
						item.ringId = info.getAlarmId();
						item.ringUrl = info.getAlarmUrl();
						item.downloaded = 1;
						item.name = info.getRingName();
						item.taid = info.getUserId();
						// The click handler only starts this task for a non-empty URL, so here the
						// else side normally runs, storing ringType 1 with empty content.
						if (item.ringUrl == null || "".equals(item.ringUrl)) {
							item.content = info.getContent();
							item.ringType = 0;
						} else {
							item.content = "";
							item.ringType = 1;
						}
						item.photo = info.getPhoto();
						item.nickName = info.getNickName();
						item.duration = info.getDuration();
						item.createTime = info.getCreateTime();
						// The collection row keeps the downloaded file's local path alongside the
						// ring's server fields.
						item.path = f.getPath();
						ringtoneStore.addCollection(item);
						PrefsUtil
								.setWakeUpMode(WakeUpModelActivity.this, 4);
					}
					// Reached only after the whole stream is written and the row added; an
					// IOException before this point leaves success false.
					success = true;
					imageUrl = info.getPhoto();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Closes the connection and both streams whether or not the copy failed; some
					// of them may still be null here.
					MusicSaver.close(connection, bis, os);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (success) {
				Toast.makeText(WakeUpModelActivity.this, "下载成功",
						Toast.LENGTH_LONG).show();
				finish();
				AlarmHelper.updateAlarm(WakeUpModelActivity.this);
				// Asks ImageLoader to fetch the sender's photo URL after the activity has been
				// told to finish.
				ImageLoader.getInstance().loadImage(imageUrl, null);
			} else {
				Toast.makeText(WakeUpModelActivity.this, "下载失败",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/** 随机叫醒：选男声或女声，都选或都不选为不限（6） */
	public static class RandomFragment extends Fragment {
		CheckBox maleBox, femaleBox;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.random_layout, container, false);
			maleBox = (CheckBox) view.findViewById(R.id.sex_male);
			femaleBox = (CheckBox) view.findViewById(R.id.sex_female);
			// Restores the saved sex: 1 checks male, 0 checks female, and any other value leaves
			// both unchecked.
			int sex = PrefsUtil.getAlarmSex(getActivity());
			maleBox.setChecked(sex == 1);
			femaleBox.setChecked(sex == 0);
			return view;
		}

		/**
		 * Both or neither checked means no preference (6); for example, only female checked gives
		 * 0.
		 */
		public int getSelection() {
			if (maleBox.isChecked() == femaleBox.isChecked()) {
				return 6;
			}
			return maleBox.isChecked() ? 1 : 0;
		}
	}

	/** 指定铃声：叫醒过我的声音（服务器上的叫醒记录，要登录），选一条 */
	public static class NamedFragment extends Fragment {
		ListView ringList;
		/**
		 * Kept parallel to the adapter's names, so ListView position i maps to rings.get(i) as
		 * long as rings was empty before the task appended to it.
		 */
		final List<AlarmInfo> rings = new ArrayList<AlarmInfo>();

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			ringList = (ListView) inflater.inflate(R.layout.named_layout, container, false);
			new RingListTask().execute();
			return ringList;
		}

		public AlarmInfo getSelectedRing() {
			// getCheckedItemPosition returns -1 when nothing is checked, and the bounds test turns
			// that into null.
			int position = ringList.getCheckedItemPosition();
			return position >= 0 && position < rings.size() ? rings.get(position) : null;
		}

		class RingListTask extends AsyncTask<Void, Void, List<AlarmInfo>> {
			@Override
			protected List<AlarmInfo> doInBackground(Void... params) {
				List<AlarmInfo> list = new ArrayList<AlarmInfo>();
				MyApplication app = MyApplication.getInstance();
				// A logged-out user gets an empty list without any network call.
				if (app.getLoginUser() == null) {
					return list;
				}
				try {
					JSONObject request = new JSONObject();
					request.put("userId", app.getLoginUser());
					request.put("session", app.getSession());
					request.put("coreUser", app.getLoginUser());
					request.put("encoding", "0");
					request.put("lang", app.getLanguage());
					// Requests the first page of 12 records, with startTime 0.
					request.put("no", "1");
					request.put("size", "12");
					request.put("type", "1");
					request.put("startTime", 0);
					// A response without a "list" array gives an empty list; a parse or network
					// error keeps the items added before it.
					JSONArray array = new JSONObject(ApiClient.requestWakeUpList(request).getBody())
							.optJSONArray("list");
					for (int i = 0; array != null && i < array.length(); i++) {
						JSONObject o = array.getJSONObject(i);
						AlarmInfo info = new AlarmInfo();
						info.setAlarmId(o.getInt("alarmId"));
						info.setUserId(o.getInt("taId"));
						info.setAlarmUrl(o.getString("alarmUrl"));
						info.setNickName(o.getString("nickNm"));
						// The sender's nickname doubles as the ring name shown in the list.
						info.setRingName(o.getString("nickNm"));
						info.setPhoto(o.getString("photo"));
						info.setCreateTime(o.getString("time"));
						list.add(info);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return list;
			}

			@Override
			protected void onPostExecute(List<AlarmInfo> result) {
				// Skips the update when the fragment is no longer attached, since the adapter
				// needs an activity context.
				if (getActivity() == null) {
					return;
				}
				rings.addAll(result);
				List<String> names = new ArrayList<String>();
				for (AlarmInfo info : result) {
					names.add(info.getRingName());
				}
				// Single-choice rows let getCheckedItemPosition report the picked ring.
				ringList.setAdapter(new ArrayAdapter<String>(getActivity(),
						android.R.layout.simple_list_item_single_choice, names));
			}
		}
	}
}
