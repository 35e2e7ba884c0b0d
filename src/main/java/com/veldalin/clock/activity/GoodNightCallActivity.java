/*
 * Shows two pools of people the logged-in user can phone and places a call to one picked at
 * random. onResume, and the refresh button after a one-second delay through delayHandler, run
 * LoadPhoneUsersTask. That task posts to alarm.getPhoneUser and fills maleList and femaleList with
 * "userId,mobile" strings, skipping the last three numbers picked from each pool. A pool tap picks
 * and removes an entry, records it, bumps the daily call counter and runs CheckDialTask. If the
 * server answers exist 0, CheckDialTask dials and then runs UpdateDialTask; otherwise the lists
 * are reloaded, and targetUserId and targetMobile carry the pick between these steps.
 */
package com.veldalin.clock.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.veldalin.clock.activity.R;
import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.network.NetworkUtil;
import com.veldalin.clock.util.PrefsUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodNightCallActivity extends Base_MainActivity implements
		OnClickListener {

	private Animation refreshAnimation;
	private ImageView refreshButton, maleButton, femaleButton;
	private TextView maleCountText, femaleCountText, sleepCountText;

	private MyApplication application;

	// mobiles called recently; they are left out when the lists are reloaded
	private String recentMaleMobiles[] = new String[3];
	private String recentFemaleMobiles[] = new String[3];

	/**
	 * Raw lists of "userId,mobile" strings; each LoadPhoneUsersTask replaces both with new lists,
	 * so onClick always works on the latest load.
	 */
	private List maleList, femaleList;
	private ProgressDialog progressDialog = null;
	/**
	 * These are the next slot to write in the recent-mobile arrays. Each one goes back to 0 once
	 * it reaches 3.
	 */
	private int maleIndex, femaleIndex;

	/**
	 * Written by onClick just before CheckDialTask starts and read by CheckDialTask and
	 * UpdateDialTask, so those tasks act on whichever pick was made last.
	 */
	private String targetUserId = "", targetMobile = "";

	/**
	 * Must run after setContentView, since every lookup here uses the layout set in onCreate. The
	 * ProgressDialog is built once and then reused by each CheckDialTask.
	 */
	private void initViews() {
		TextView titleView = (TextView) findViewById(R.id.TextTitle);
		titleView.setText(getResources().getString(R.string.goodnight_call));
		titleView.setTextColor(getResources()
				.getColor(R.color.goodnight_top_text));
		LinearLayout leftButton = (LinearLayout) findViewById(R.id.leftButton);
		leftButton.setOnClickListener(this);
		LinearLayout rightButton = (LinearLayout) findViewById(R.id.rightButton);
		rightButton.setOnClickListener(this);
		ImageView rightButtonImg = (ImageView) findViewById(R.id.rightButtonImg);
		rightButtonImg.setVisibility(View.VISIBLE);
		rightButtonImg
				.setBackgroundResource(R.drawable.goodnight_btn_setting);
		ImageView leftButtonImg = (ImageView) findViewById(R.id.leftButtonImg);
		leftButtonImg.setBackgroundResource(R.drawable.selector_topbar_backwrite);

		sleepCountText = (TextView) findViewById(R.id.textView1);
		maleCountText = (TextView) findViewById(R.id.tvnan);
		femaleCountText = (TextView) findViewById(R.id.tvnv);

		refreshButton = (ImageView) findViewById(R.id.refresh);
		maleButton = (ImageView) findViewById(R.id.imageView1);
		femaleButton = (ImageView) findViewById(R.id.imageView2);

		refreshAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.myanimation_simple);

		progressDialog = new ProgressDialog(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.refresh:
			// Refresh only proceeds with a network; the animation starts at once while the reload
			// waits one second for message 1 on delayHandler.
			if (!NetworkUtil.isNetworkUnavailable(GoodNightCallActivity.this)) {
				refreshButton.startAnimation(refreshAnimation);
				delayHandler.sendEmptyMessageDelayed(1, 1000);
			}
			break;
		case R.id.leftButton:
			finish();
			break;
		case R.id.rightButton:
			// 跳转到设置界面
			Intent intent = new Intent(GoodNightCallActivity.this,
					GoogNightCallSettingsActivity.class);
			startActivity(intent);
			break;
		case R.id.imageView1:
			// Calls are capped at ten a day. The counter is reset in onCreate when the stored day
			// differs from today.
			if (PrefsUtil.getCallCount(GoodNightCallActivity.this) >= 10) {
				Toast.makeText(GoodNightCallActivity.this,
						"今天叫醒的够多的了，明天再来吧", 100).show();
			} else {
				if (maleList.size() > 0) {
					try {
						// Picks uniformly among what is left, e.g. with 5 entries an index from 0
						// to 4.
						int i = new Random().nextInt(maleList.size());
						// Each entry is "userId,mobile" as built in LoadPhoneUsersTask, so parts[0]
						// is the user id and parts[1] is the number to dial.
						String parts[] = maleList.get(i).toString().split(",");
						// If an entry has no comma, this throws before any state is changed; the
						// catch below logs it and nothing is dialled.
						String mobile = parts[1];

						targetUserId = parts[0];
						targetMobile = mobile;

						recentMaleMobiles[maleIndex] = mobile;
						maleIndex++;
						// Removing the entry keeps it from being picked again until the next
						// reload rebuilds the list.
						maleList.remove(i);

						// The counter rises before the server check, so a pick counts toward the
						// ten even when CheckDialTask ends up not dialling.
						PrefsUtil.setCallCount(
								PrefsUtil.getCallCount(GoodNightCallActivity.this) + 1,
								GoodNightCallActivity.this);

						// Wraps the ring: with maleIndex 2 the number goes into slot 2, the
						// increment gives 3, and this resets it to 0, so the fourth pick
						// overwrites the first.
						if (maleIndex >= 3) {
							maleIndex = 0;
						}

						CheckDialTask task = new CheckDialTask();
						task.execute();

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(GoodNightCallActivity.this,
							"你已经把本次的男生叫遍了，过会再来吧", 100).show();
				}
			}

			break;
		case R.id.imageView2:
			// Same steps as the imageView1 branch, applied to femaleList and recentFemaleMobiles.
			if (PrefsUtil.getCallCount(GoodNightCallActivity.this) >= 10) {
				Toast.makeText(GoodNightCallActivity.this,
						"今天叫醒的够多的了，明天再来吧", 100).show();
			} else {
				if (femaleList.size() > 0) {
					try {
						int i = new Random().nextInt(femaleList.size());
						String parts[] = femaleList.get(i).toString().split(",");
						String mobile = parts[1];

						targetUserId = parts[0];
						targetMobile = mobile;

						recentFemaleMobiles[femaleIndex] = mobile;
						femaleIndex++;
						femaleList.remove(i);

						PrefsUtil.setCallCount(
								PrefsUtil.getCallCount(GoodNightCallActivity.this) + 1,
								GoodNightCallActivity.this);

						if (femaleIndex >= 3) {
							femaleIndex = 0;
						}

						CheckDialTask task = new CheckDialTask();
						task.execute();

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(GoodNightCallActivity.this,
							"你已经把本次的女生叫遍了，过会再来吧", 100).show();
				}
			}
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goodnightcallmain);
		application = MyApplication.getInstance();
		// The recent rings start over with each new instance, so numbers picked on an earlier
		// screen are not held back.
		recentMaleMobiles[0] = "";
		recentMaleMobiles[1] = "";
		recentMaleMobiles[2] = "";
		recentFemaleMobiles[0] = "";
		recentFemaleMobiles[1] = "";
		recentFemaleMobiles[2] = "";
		initViews();

		// 重置叫醒次数
		Calendar cal = Calendar.getInstance();
		// For day 45 of a year y the key is y*1000+45; day of year never exceeds 366, so two
		// different days never share a key.
		int day = cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR);

		// The year and day of year are stored and compared. A differing value resets the count to
		// zero and records today.
		if (PrefsUtil.getCallDay(GoodNightCallActivity.this) != day) {
			PrefsUtil.setCallDay(day, GoodNightCallActivity.this);
			PrefsUtil.setCallCount(0, GoodNightCallActivity.this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Buttons disabled by CheckDialTask before dialling are enabled again here, and the lists
		// reload each time the activity returns, for example from the dialer.
		maleButton.setEnabled(true);
		femaleButton.setEnabled(true);
		LoadPhoneUsersTask task = new LoadPhoneUsersTask();
		task.execute();
	}

	/**
	 * Only message 1 is handled; it starts the reload that the refresh tap delayed by one second.
	 */
	Handler delayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				LoadPhoneUsersTask task = new LoadPhoneUsersTask();
				task.execute();
				break;
			}
		}
	};

	/**
	 * onPreExecute resets the lists and labels on the UI thread, doInBackground fills the lists,
	 * and onPostExecute shows the counts. success stays false on a null body, a stat other than
	 * "ok", or one of the three caught exceptions.
	 */
	class LoadPhoneUsersTask extends AsyncTask<Void, Integer, Void> {

		boolean success = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			refreshButton.startAnimation(refreshAnimation);
			maleList = new ArrayList();
			femaleList = new ArrayList();

			maleCountText
					.setText(GoodNightCallActivity.this.getResources().getString(R.string.no_person));
			femaleCountText
					.setText(GoodNightCallActivity.this.getResources().getString(R.string.no_person));
			sleepCountText.setText(GoodNightCallActivity.this
					.getResources().getString(R.string.jijiang_zero_sleep));
			// Both buttons stay unclickable until onPostExecute sets each one from its list size.
			femaleButton.setClickable(false);
			maleButton.setClickable(false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				JSONObject dataJson = new JSONObject();
				dataJson.put("userId", application.getLoginUser());
				dataJson.put("session", application.getSession());
				dataJson.put("sex", application.getSex());

				String ret = ApiClient.post(dataJson,
						UrlBuilder.build("/rest.do?meth=alarm.getPhoneUser"))
						.getBody();
				System.out.println("alarm.getphone:" + ret);
				if (ret != null) {
					JSONObject jsonObj = new JSONObject(ret);
					if (jsonObj.getString("stat").equals("ok")) {
						JSONObject data = jsonObj
								.getJSONObject("data");
						JSONArray bArray = data.getJSONArray("blist");
						JSONArray gArray = data.getJSONArray("glist");

						for (int i = 0; i < bArray.length(); i++) {
							JSONObject user = bArray.getJSONObject(i);
							// Each entry is added and then dropped again if its mobile matches a
							// recent slot. Example: with recentMaleMobiles holding A and B and
							// blist listing A then C, maleList ends with only C's entry.
							maleList.add(user.getString("userId") + ","
									+ user.getString("mobile"));
							for (int j = 0; j < 3; j++) {
								if (user.getString("mobile").equals(
										recentMaleMobiles[j])) {
									maleList.remove(maleList.size() - 1);
									break;
								}
							}
						}
						for (int i = 0; i < gArray.length(); i++) {
							JSONObject user = gArray.getJSONObject(i);
							femaleList.add(user.getString("userId") + ","
									+ user.getString("mobile"));
							for (int j = 0; j < 3; j++) {
								if (user.getString("mobile").equals(
										recentFemaleMobiles[j])) {
									femaleList.remove(femaleList.size() - 1);
									break;
								}
							}
						}

						success = true;
					}
				}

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
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			refreshButton.clearAnimation();

			// On failure the count labels keep the no_person text set in onPreExecute.
			if (success) {
				maleCountText
						.setText(String.format(GoodNightCallActivity.this
								.getResources().getString(R.string.x_person),
								maleList.size()));
				femaleCountText
						.setText(String.format(GoodNightCallActivity.this
								.getResources().getString(R.string.x_person),
								femaleList.size()));
				// The sleep label shows the sum of both pools, e.g. 4 in maleList and 3 in
				// femaleList gives 7.
				int total = maleList.size() + femaleList.size();
				sleepCountText.setText(String.format(
						GoodNightCallActivity.this.getResources().getString(R.string.jijiang_x_sleep), total));
				Toast.makeText(GoodNightCallActivity.this,
						GoodNightCallActivity.this.getResources().getString(R.string.flush_success),
						100).show();
			} else {
				Toast.makeText(GoodNightCallActivity.this,
						GoodNightCallActivity.this.getResources().getString(R.string.flush_failed),
						100).show();
			}

			// An empty list makes its button unclickable and switches it to the disabled image; a
			// list with users brings the normal image back.
			if (maleList.size() > 0) {
				maleButton.setBackgroundResource(R.drawable.goodnight_call_male);
				maleButton.setClickable(true);
			} else {
				maleButton
						.setBackgroundResource(R.drawable.btn_goodnight_male_disabled);
				maleButton.setClickable(false);
			}

			if (femaleList.size() > 0) {
				femaleButton.setBackgroundResource(R.drawable.goodnight_call_female);
				femaleButton.setClickable(true);
			} else {
				femaleButton
						.setBackgroundResource(R.drawable.btn_goodnight_female_disabled);
				femaleButton.setClickable(false);
			}
		}

	}

	/**
	 * Asks wup.isDial about targetUserId and shows the progress dialog while it waits. existCode
	 * stays -1 when no data comes back, which sends onPostExecute to its network-error branch.
	 */
	class CheckDialTask extends AsyncTask<Void, Integer, Void> {

		boolean success = false;
		int existCode = -1;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.setMessage("请稍后...");
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				JSONObject dataJson = new JSONObject();
				dataJson.put("userId", application.getLoginUser());
				dataJson.put("session", application.getSession());
				dataJson.put("taId", targetUserId);

				String ret = ApiClient.post(dataJson,
						UrlBuilder.build("/rest.do?meth=wup.isDial")).getBody();
				if (ret != null) {
					JSONObject jsonObj = new JSONObject(ret);
					if (jsonObj.getString("stat").equals("ok")) {
						JSONObject data = jsonObj
								.getJSONObject("data");

						// Any exist value is kept for onPostExecute, but only 0 marks the target
						// as free to dial.
						existCode = data.getInt("exist");
						if (data.getInt("exist") == 0) {
							success = true;
						}
					}
				}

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
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();

			if (success) {
				// Both buttons are disabled before leaving for the call; onResume enables them
				// again.
				maleButton.setEnabled(false);
				femaleButton.setEnabled(false);
				// ACTION_CALL starts the call straight away instead of opening the dialer.
				Intent intent = new Intent(Intent.ACTION_CALL, Uri
						.parse("tel:" + targetMobile));
				startActivity(intent);
				// 叫人了，更新服务器
				UpdateDialTask task = new UpdateDialTask();
				task.execute();
			} else if (existCode == 1) {
				Toast.makeText(GoodNightCallActivity.this, "Ta已被叫", 100)
						.show();
				// When exist is 1 the buttons lock and the lists reload; the picked number stays
				// held back through the recent ring.
				femaleButton.setClickable(false);
				maleButton.setClickable(false);
				LoadPhoneUsersTask loadPhoneTask = new LoadPhoneUsersTask();
				loadPhoneTask.execute();
			} else {
				Toast.makeText(GoodNightCallActivity.this, "网络异常，请重试",
						100).show();
				// Any other outcome, such as an exception, a stat other than "ok" or an unknown
				// exist value, also locks the buttons and reloads.
				femaleButton.setClickable(false);
				maleButton.setClickable(false);
				LoadPhoneUsersTask loadPhoneTask = new LoadPhoneUsersTask();
				loadPhoneTask.execute();
			}
		}

	}

	/**
	 * Reports the call for targetUserId to wup.upDial. The outcome leaves the screen unchanged,
	 * since onPostExecute only calls the superclass.
	 */
	class UpdateDialTask extends AsyncTask<Void, Integer, Void> {

		boolean success = false;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				JSONObject dataJson = new JSONObject();
				dataJson.put("userId", application.getLoginUser());
				dataJson.put("session", application.getSession());
				dataJson.put("taId", targetUserId);

				String ret = ApiClient.post(dataJson,
						UrlBuilder.build("/rest.do?meth=wup.upDial"))
						.getBody();
				System.out.println("wup.upDial:" + ret);
				if (ret != null) {
					JSONObject jsonObj = new JSONObject(ret);
					// success becomes true only when the reply's stat is "ok"; nothing else in
					// this class reads it.
					if (jsonObj.getString("stat").equals("ok")) {
						success = true;
					}
				}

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
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

	}

}
