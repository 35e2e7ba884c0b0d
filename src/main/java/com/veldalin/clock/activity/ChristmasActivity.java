/*
 * Shows the Christmas blessings the current user has received: a count, up to three text lines and
 * up to 16 avatar slots. onCreate fixes the first-visit time, binds the views and fills the page
 * from the per-user JSON cache, or with one placeholder line when the cache is empty. Each
 * onResume with a network starts FetchBlessingsTask, which posts for the list, rewrites that cache
 * entry and hands a fresh list to showBlessings on the UI thread. showBlessings rebuilds
 * blessingMessages and photoUrls, and BlessingRotateTimer reads blessingMessages on each tick, so
 * the two share that list. The share button needs a logged-in user and otherwise opens
 * LoginActivity.
 */
package com.veldalin.clock.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.veldalin.clock.bean.BlessingInfo;
import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.ApiResponse;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.network.NetworkUtil;
import com.veldalin.clock.util.PrefsUtil;
import com.veldalin.clock.util.ShareHelper;
import com.veldalin.clock.view.CircularImage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.cache.JsonCache;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 圣诞祝福页面
 */
public class ChristmasActivity extends Base_MainActivity implements OnClickListener {

	private Context context;

	/**
	 * Created only by showBlessings when there are more than three lines; until then it is null,
	 * which the lifecycle methods check before they cancel or restart it.
	 */
	private BlessingRotateTimer rotateTimer;
	/**
	 * Passed to ShareHelper; nothing in this class sets it to true.
	 */
	private boolean shareFlag = false;
	/**
	 * Holds the raw "list" array per user under the key openId + "_christmas_blessing".
	 * FetchBlessingsTask writes it and loadCachedBlessings reads it back on the next onCreate.
	 */
	private JsonCache jsonCache;
	private DisplayImageOptions displayOptions;

	/**
	 * BlessingInfo items from the cache or from the last successful fetch; a fetch replaces the
	 * whole reference with the task's own list instead of refilling this one.
	 */
	private List receivedBlessings = new ArrayList();
	/**
	 * Display lines: index 0 holds the placeholder line with startTime, then one line per blessing
	 * in list order, so three blessings give four lines.
	 */
	private List blessingMessages = new ArrayList();
	/**
	 * Holds only non-empty photo URLs, so its indexes need not line up with blessingMessages.
	 */
	private List photoUrls = new ArrayList();

	/**
	 * Filled by initViews in the same order as headImages: entry i here wraps entry i there, and
	 * showBlessings relies on that pairing when it shows avatar i.
	 */
	private List headLayouts = new ArrayList();
	private List headImages = new ArrayList();

	private String startTime = "";
	/**
	 * Static and shared by every instance; SimpleDateFormat is not thread-safe, and here it is
	 * used only from onCreate and showBlessings, both on the UI thread.
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	private CircularImage headImage6, headImage7, headImage8, headImage9,
			headImage10, headImage11, headImage12, headImage13, headImage14,
			headImage15, headImage16;
	private TextView receiveBlessingText, blessingText1, blessingText2,
			blessingText3, blessingRulesText; // 圣诞祝福头部文字
	private RelativeLayout headLayout1, headLayout2, headLayout3, headLayout4,
			headLayout5, headLayout6, headLayout7, headLayout8, headLayout9,
			headLayout10, headLayout11, headLayout12, headLayout13,
			headLayout14, headLayout15, headLayout16;
	private CircularImage headImage1, headImage2, headImage3, headImage4,
			headImage5;

	/**
	 * Must run after setContentView and before anything that shows blessings, since showBlessings
	 * and the timer write to these views. Clearing both lists first keeps them at 16 entries each.
	 */
	private void initViews() {
		this.receiveBlessingText = (TextView) findViewById(R.id.christmas_receive_blessing); // 收到圣诞祝福的次数

		this.blessingText1 = (TextView) findViewById(R.id.christmas_display_blessing1); // 祝福语1
		this.blessingText2 = (TextView) findViewById(R.id.christmas_display_blessing2); // 祝福语2
		this.blessingText3 = (TextView) findViewById(R.id.christmas_display_blessing3); // 祝福语3
		this.blessingRulesText = (TextView) findViewById(R.id.christmas_blessing_rules); // 祝福规则

		this.headLayout1 = (RelativeLayout) findViewById(R.id.head1); // 头像1布局
		this.headLayout2 = (RelativeLayout) findViewById(R.id.head2); // 头像2布局
		this.headLayout3 = (RelativeLayout) findViewById(R.id.head3); // 头像3布局
		this.headLayout4 = (RelativeLayout) findViewById(R.id.head4); // 头像4布局
		this.headLayout5 = (RelativeLayout) findViewById(R.id.head5); // 头像5布局
		this.headLayout6 = (RelativeLayout) findViewById(R.id.head6); // 头像6布局
		this.headLayout7 = (RelativeLayout) findViewById(R.id.head7); // 头像7布局
		this.headLayout8 = (RelativeLayout) findViewById(R.id.head8); // 头像8布局
		this.headLayout9 = (RelativeLayout) findViewById(R.id.head9); // 头像9布局
		this.headLayout10 = (RelativeLayout) findViewById(R.id.head10); // 头像10布局
		this.headLayout11 = (RelativeLayout) findViewById(R.id.head11); // 头像11布局
		this.headLayout12 = (RelativeLayout) findViewById(R.id.head12); // 头像12布局
		this.headLayout13 = (RelativeLayout) findViewById(R.id.head13); // 头像13布局
		this.headLayout14 = (RelativeLayout) findViewById(R.id.head14); // 头像14布局
		this.headLayout15 = (RelativeLayout) findViewById(R.id.head15); // 头像15布局
		this.headLayout16 = (RelativeLayout) findViewById(R.id.head16); // 头像16布局
		this.headImage1 = (CircularImage) findViewById(R.id.head_img1); // 头像1
		this.headImage2 = (CircularImage) findViewById(R.id.head_img2); // 头像2
		this.headImage3 = (CircularImage) findViewById(R.id.head_img3); // 头像3
		this.headImage4 = (CircularImage) findViewById(R.id.head_img4); // 头像4
		this.headImage5 = (CircularImage) findViewById(R.id.head_img5); // 头像5
		this.headImage6 = (CircularImage) findViewById(R.id.head_img6); // 头像6
		this.headImage7 = (CircularImage) findViewById(R.id.head_img7); // 头像7
		this.headImage8 = (CircularImage) findViewById(R.id.head_img8); // 头像8
		this.headImage9 = (CircularImage) findViewById(R.id.head_img9); // 头像9
		this.headImage10 = (CircularImage) findViewById(R.id.head_img10); // 头像10
		this.headImage11 = (CircularImage) findViewById(R.id.head_img11); // 头像11
		this.headImage12 = (CircularImage) findViewById(R.id.head_img12); // 头像12
		this.headImage13 = (CircularImage) findViewById(R.id.head_img13); // 头像13
		this.headImage14 = (CircularImage) findViewById(R.id.head_img14); // 头像14
		this.headImage15 = (CircularImage) findViewById(R.id.head_img15); // 头像15
		this.headImage16 = (CircularImage) findViewById(R.id.head_img16); // 头像16

		this.headLayouts.clear();
		this.headImages.clear();
		this.headLayouts.add(this.headLayout1);
		this.headLayouts.add(this.headLayout2);
		this.headLayouts.add(this.headLayout3);
		this.headLayouts.add(this.headLayout4);
		this.headLayouts.add(this.headLayout5);
		this.headLayouts.add(this.headLayout6);
		this.headLayouts.add(this.headLayout7);
		this.headLayouts.add(this.headLayout8);
		this.headLayouts.add(this.headLayout9);
		this.headLayouts.add(this.headLayout10);
		this.headLayouts.add(this.headLayout11);
		this.headLayouts.add(this.headLayout12);
		this.headLayouts.add(this.headLayout13);
		this.headLayouts.add(this.headLayout14);
		this.headLayouts.add(this.headLayout15);
		this.headLayouts.add(this.headLayout16);

		this.headImages.add(this.headImage1);
		this.headImages.add(this.headImage2);
		this.headImages.add(this.headImage3);
		this.headImages.add(this.headImage4);
		this.headImages.add(this.headImage5);
		this.headImages.add(this.headImage6);
		this.headImages.add(this.headImage7);
		this.headImages.add(this.headImage8);
		this.headImages.add(this.headImage9);
		this.headImages.add(this.headImage10);
		this.headImages.add(this.headImage11);
		this.headImages.add(this.headImage12);
		this.headImages.add(this.headImage13);
		this.headImages.add(this.headImage14);
		this.headImages.add(this.headImage15);
		this.headImages.add(this.headImage16);
	}

	/**
	 * The number shown is whatever the caller passes, filled into the string resource as its
	 * format argument; the final call in showBlessings passes the line count, placeholder
	 * included.
	 */
	private void showReceiveCount(int count) {
		String format = this.context.getResources().getString(
				R.string.christmas_receive_blessing);

		String receiveBlessing = String.format(format, count);
		this.receiveBlessingText.setText(receiveBlessing);
	}

	/**
	 * Rebuilds the display lists from blessings and chooses how to show them. Null or empty input
	 * returns at once and leaves the page as it was. One to three lines go straight to the text
	 * views; more than three rotate under a new BlessingRotateTimer. Avatars then fill the slots
	 * in order, up to 16.
	 */
	private void showBlessings(List blessings) {
		if (blessings == null || blessings.size() == 0) {
			return;
		}

		showReceiveCount(this.receivedBlessings.size());
		this.blessingMessages.clear();
		this.photoUrls.clear();
		// Re-added on every rebuild because both lists were just cleared.
		this.blessingMessages.add(this.startTime + " 收到神秘人的祝福"); // 添加默认的

		for (int i = 0, size = blessings.size(); i < size; i++) {
			BlessingInfo blessingInfo = (BlessingInfo) blessings.get(i);
			String time = blessingInfo.getTime(); // 时间戳类型
			// A missing, empty or non-numeric time (a JSON null reads as "null") becomes "0", which
			// formats as the epoch moment in the device time zone instead of skipping the entry.
			if (time == null || !time.matches("\\d+")) {
				time = "0";
			}
			// A string of digits is read as milliseconds since the epoch.
			Date date = new Date(Long.parseLong(time));
			String strTime = this.dateFormat.format(date);
			String wish = blessingInfo.getWish(); // 祝福语
			String name = blessingInfo.getName(); // 祝福的人的名字

			String message = strTime + " 收到" + name + "的祝福";
			this.blessingMessages.add(message);

			String photoUrl = blessingInfo.getPhoto(); // 人物头像地址
			// A blessing without a photo adds no URL, so it takes no avatar slot and later avatars
			// move up.
			if (photoUrl != null && !"".equals(photoUrl)) {
				this.photoUrls.add(photoUrl);
			}
		}

		if (this.blessingMessages == null || this.blessingMessages.size() == 0) {
			return;
		}

		// The count includes the placeholder: two blessings give 3 lines, shown directly; three
		// blessings give 4, which rotate.
		int count = this.blessingMessages.size();
		this.showReceiveCount(count);
		// 祝福语的话，如果大于3个，进行滚动显示，否则直接展示
		if (count > 3) {
			// Runs for one hour (3600 × 1000 ms) and ticks every 2 s, so the three text lines
			// advance up to 1800 times. onPause and onDestroy cancel it. Each successful fetch
			// from onResume replaces the timer with a fresh one.
			if (rotateTimer != null) {
				rotateTimer.cancel();
			}
			rotateTimer = new BlessingRotateTimer(3600l * 1000, 2 * 1000);
			rotateTimer.start();
		} else if (count == 1) {
			this.blessingText1.setText((CharSequence) this.blessingMessages
					.get(0));
			this.blessingText2.setText("");
			this.blessingText3.setText("");
		} else if (count == 2) {
			this.blessingText1.setText((CharSequence) this.blessingMessages
					.get(0));
			this.blessingText2.setText((CharSequence) this.blessingMessages
					.get(1));
			this.blessingText3.setText("");
		} else if (count == 3) {
			this.blessingText1.setText((CharSequence) this.blessingMessages
					.get(0));
			this.blessingText2.setText((CharSequence) this.blessingMessages
					.get(1));
			this.blessingText3.setText((CharSequence) this.blessingMessages
					.get(2));
		}

		// 头像列表显示
		if (this.photoUrls == null || this.photoUrls.size() == 0) {
			return;
		}
		if (this.headLayouts == null || this.headLayouts.size() == 0) {
			return;
		}
		if (this.headImages == null || this.headImages.size() == 0) {
			return;
		}

		// Capped at 16 because there are 16 slots, so a 17th URL is dropped. Slots past size are
		// not touched and keep their current visibility.
		int size = this.photoUrls.size();
		if (size > 16) {
			size = 16;
		}
		for (int i = 0; i < size; i++) {
			String photoUrl = (String) this.photoUrls.get(i);
			RelativeLayout headLayout = (RelativeLayout) this.headLayouts
					.get(i);
			headLayout.setVisibility(View.VISIBLE);
			ImageView headImage = (ImageView) this.headImages.get(i);
			// displayOptions shows the default avatar while loading, for an empty URL and when
			// loading fails.
			ImageLoader.getInstance().displayImage(
					photoUrl,
					headImage,
					this.displayOptions
			);
		}
	}

	/**
	 * Reads the same per-user key that FetchBlessingsTask writes and converts each object with
	 * optString, so a missing field becomes an empty string.
	 */
	private void loadCachedBlessings() {
		String key = this.app.getOpenId() + "_" + "christmas_blessing";
		JSONArray array = this.jsonCache.getAsJSONArray(key);
		// 先读取缓存
		if (array != null && array.length() != 0) {
			this.receivedBlessings.clear();
			JSONObject item = null;
			for (int i = 0, size = array.length(); i < size; i++) {
				BlessingInfo blessingInfo = new BlessingInfo();
				item = (JSONObject) array.opt(i);
				String openId = item.optString("openid");
				String name = item.optString("name");
				String photo = item.optString("photo");
				String sex = item.optString("sex");
				String wish = item.optString("wish");
				String time = item.optString("time");
				blessingInfo.setOpenId(openId);
				blessingInfo.setName(name);
				blessingInfo.setPhoto(photo);
				blessingInfo.setSex(sex);
				blessingInfo.setWish(wish);
				blessingInfo.setTime(time);
				this.receivedBlessings.add(blessingInfo);
			}
			this.showBlessings(this.receivedBlessings);
		} else {
			this.blessingMessages.add(this.startTime + " 收到神秘人的祝福");
			this.showReceiveCount(this.blessingMessages.size());
			this.blessingText1.setText((CharSequence) this.blessingMessages
					.get(0));
			this.blessingText2.setText("");
			this.blessingText3.setText("");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.christmas_share:
			// Sharing needs both an open id and a logged-in user; without either, the login screen
			// opens and nothing is shared.
			if (this.app.getOpenId() != null && this.app.getLoginUser() != null) {
				ShareHelper share = new ShareHelper(this, this.shareFlag);
				share.share();
			} else {
				this.startActivity(new Intent(this, LoginActivity.class));
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.setContentView(R.layout.christmas);

		this.context = this;
		this.jsonCache = JsonCache.get(this);
		// startTime is stored on first launch and reused afterwards, so the placeholder line keeps
		// the first-visit time.
		this.startTime = PrefsUtil.getChristmasStartTime(this.context);
		if (this.startTime == null || "".equals(this.startTime)) {
			Date date = new Date(System.currentTimeMillis());
			this.startTime = dateFormat.format(date);
			PrefsUtil.setChristmasStartTime(this.context, this.startTime);
		}
		this.displayOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.avatar_default)
				.showImageForEmptyUri(R.drawable.avatar_default)
				.showImageOnFail(R.drawable.avatar_default).cacheInMemory(true)
				.cacheOnDisc(true).build();

		// initViews has to come before loadCachedBlessings, which writes to the text views that
		// initViews binds.
		this.initViews();
		this.loadCachedBlessings();
	}

	// 释放资源
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the ticks so onTick no longer writes to the views of a destroyed activity.
		if (this.rotateTimer != null) {
			this.rotateTimer.cancel();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the rotation while the page is hidden; onResume starts it again.
		if (this.rotateTimer != null) {
			this.rotateTimer.cancel();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The rotation stopped by onPause (or started in onCreate) runs again, so cached lines
		// show offline too. A successful fetch replaces the timer through showBlessings.
		if (this.rotateTimer != null) {
			// CountDownTimer.start runs the full hour again from the start, while the timer's
			// index carries on from where it stopped.
			this.rotateTimer.cancel();
			this.rotateTimer.start();
		}
		// The fetch runs only when a network is available; otherwise the cached or placeholder
		// lines stay on screen.
		if (!NetworkUtil.isNetworkUnavailable(this.context)) {
			new FetchBlessingsTask().execute();
		}
	}

	/**
	 * Posts to the blessing list URL for the current open id. When "stat" is "ok", it stores
	 * "list" in the cache and builds its own list off the UI thread; onPostExecute makes it
	 * receivedBlessings, so a second fetch never changes the list the UI thread shows.
	 */
	private class FetchBlessingsTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Filled on the worker thread and handed to the activity only in onPostExecute.
		 */
		private List fetched = new ArrayList();

		/**
		 * Returns true only when the reply's "stat" is "ok" and "list" is an array. A null
		 * response, a null body, any other status, a connect timeout, a NullPointerException or a
		 * JSONException all give false, and the page is left unchanged.
		 */
		protected Boolean fetchBlessings(Void... params) {
			try {
				ApiResponse resp = null;
				JSONObject body = new JSONObject();
				String url = UrlBuilder.getBlessingListUrl(app.getOpenId());
				resp = ApiClient.post(body, url);
				if (resp == null)
					return false;
				String json = resp.getBody();
				if (json != null) {
					JSONObject dataObject = new JSONObject(json);
					String status = dataObject.optString("stat");
					if (status.equals("ok")) {
						// 写入缓存
						JSONArray array = dataObject.getJSONArray("list");
						String key = app.getOpenId() + "_" + "christmas_blessing";
						// The cache is written before the items are converted, so the next
						// onCreate starts from this list.
						jsonCache.put(key, array);

						// 读取缓存
						fetched.clear();
						JSONObject item = null;
						for (int i = 0; i < array.length(); i++) {
							BlessingInfo blessingInfo = new BlessingInfo();
							item = (JSONObject) array.opt(i);
							String openId = item.optString("openid");
							String name = item.optString("name");
							String photo = item.optString("photo");
							String sex = item.optString("sex");
							String wish = item.optString("wish");
							String time = item.optString("time");
							blessingInfo.setOpenId(openId);
							blessingInfo.setName(name);
							blessingInfo.setPhoto(photo);
							blessingInfo.setSex(sex);
							blessingInfo.setWish(wish);
							blessingInfo.setTime(time);
							fetched.add(blessingInfo);
						}
						return true;
					}
				}
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return fetchBlessings(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			handleResult(result);
		}

		protected void handleResult(Boolean success) {
			// Calls AsyncTask's own onPostExecute. On false nothing changes, so the page keeps its
			// cached or placeholder lines.
			super.onPostExecute(success);
			if (success) {
				receivedBlessings = fetched;
				showBlessings(receivedBlessings);
			}
		}
	}

	// 定时器滚动显示收到的祝福
	private class BlessingRotateTimer extends CountDownTimer {
		/**
		 * Position of the line shown in the first text view; it wraps to 0 after the last line.
		 */
		private int index = 0; // 用来显示的

		public BlessingRotateTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * Once the hour ends, the three lines stay as the last tick left them.
		 */
		@Override
		public void onFinish() {
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if (blessingMessages == null || blessingMessages.size() == 0) {
				return;
			}
			int count = blessingMessages.size();
			if (count > 3) {
				if (this.index == (count - 2)) { // 进行首尾切换，顺序变化
					blessingText1
							.setText((CharSequence) blessingMessages.get(index));
					blessingText2
							.setText((CharSequence) blessingMessages.get(this.index + 1));
					blessingText3
							.setText((CharSequence) blessingMessages.get(0));
				} else if (this.index == (count - 1)) {
					blessingText1
							.setText((CharSequence) blessingMessages.get(index));
					blessingText2
							.setText((CharSequence) blessingMessages.get(0));
					blessingText3
							.setText((CharSequence) blessingMessages.get(1));
				} else if (this.index < count) {
					blessingText1
							.setText((CharSequence) blessingMessages.get(index));
					blessingText2
							.setText((CharSequence) blessingMessages.get(this.index + 1));
					blessingText3
							.setText((CharSequence) blessingMessages.get(this.index + 2));
				}
				// An index at or past the end, left over from a longer earlier list, shows nothing
				// for one tick and then resets here. For example, with index 5 and count 4, no
				// branch matches and index becomes 0.
				this.index = (this.index < (count - 1)) ? (this.index + 1) : 0;
			}
		}
	}
}
