/*
 * Robolectric tests for the profile screens against a per-test Backend. They cover editing one's
 * own profile, the sign and dream texts, avatar upload, following, blocking and reporting another
 * user, the who-woke-me list, choosing a collected ring and the friends list. register() creates
 * users through the sign-up form, and login() copies the user.home fields into MyApplication as
 * the home screen would. waitFor() pumps the main looper until a condition holds. edit() drives a
 * started editor activity and hands its result back to the screen that started it, since
 * separately built activities do not pass results on their own.
 */
package com.veldalin.clock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.veldalin.backend.Backend;
import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.db.AlarmDbHelper;
import com.veldalin.clock.model.CollectionItem;
import com.veldalin.clock.util.PrefsUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {
	private final Backend backend = new Backend();
	private final MyApplication app = MyApplication.getInstance();

	@Before
	public void setUp() throws Exception {
		backend.start(0);
		UrlBuilder.baseUrl = backend.url();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/** 注册并返回 {userId, session} */
	private static String[] register(String nick) throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		form.put("nickNm", nick);
		form.put("pwd", "p");
		form.put("sex", "1");
		form.put("bindType", "2");
		form.put("bindNo", "weibo-" + nick);
		JSONObject u = new JSONObject(ApiClient.postMultipart(form, null, "file")).getJSONObject("data");
		return new String[] { u.getString("userId"), u.getString("session") };
	}

	/** 以 u 登录，如主界面读过 user.home 那样 */
	private void login(String[] u) throws Exception {
		// The home data is fetched before any field is set, and it supplies the nickname, place,
		// sex and sex-lock values.
		JSONObject home = home(u, "");
		app.setUserId(u[0]);
		app.setSession(u[1]);
		app.setNickname(home.getString("nickNm"));
		app.setPlace(home.getString("place"));
		app.setSex(home.getInt("sex"));
		app.setSexChanged(home.getString("lockSex"));
	}

	private static JSONObject home(String[] u, String coreUser) throws Exception {
		// An empty coreUser returns the caller's own data. Another user's id returns fields
		// relative to that user, such as isAtten.
		return new JSONObject(ApiClient.getUserHome(u[0], u[1], coreUser, "0", null).getBody())
				.getJSONObject("data");
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Up to 250 rounds of idle and a 20 ms sleep, about 5 s. The final assertion fails the
		// test if the condition never held.
		for (int i = 0; i < 250 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.call());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** 打开 psa 刚启动的编辑界面，由 edit 改完后把结果交回 psa */
	private interface Edit {
		void run(UpdatePersionnelInfoActivity upi) throws Exception;
	}

	/**
	 * Clicks the row, builds the editor from the intent it started, runs the change, and waits
	 * until the editor finishes. It then replays the editor's result code and intent into psa.
	 */
	private static void edit(PersonnelSetActivity psa, int row, Edit edit) throws Exception {
		psa.findViewById(row).performClick();
		Intent started = shadowOf(psa).getNextStartedActivity();
		UpdatePersionnelInfoActivity upi = Robolectric.buildActivity(UpdatePersionnelInfoActivity.class,
				started).setup().get();
		edit.run(upi);
		waitFor(upi::isFinishing);
		ShadowActivity result = shadowOf(upi);
		shadowOf(psa).receiveResult(started, result.getResultCode(), result.getResultIntent());
	}

	@Test
	public void myProfileLoadsAndEachEditIsSavedOnTheServer() throws Exception {
		String[] me = register("小明");
		login(me);
		PersonnelSetActivity psa = Robolectric.buildActivity(PersonnelSetActivity.class).setup().get();
		// sex 1 at registration is shown as 男 once the server data has loaded.
		waitFor(() -> text(psa, R.id.pname).equals("小明") && text(psa, R.id.psex).equals("男"));

		edit(psa, R.id.setname, upi -> {
			upi.nicknameEdit.setText("大明");
			upi.findViewById(R.id.rightButton).performClick();
		});
		edit(psa, R.id.setplace, upi -> {
			upi.addressEdit.setText("杭州");
			upi.findViewById(R.id.rightButton).performClick();
		});
		edit(psa, R.id.setsex, upi -> {
			// Choosing female opens a confirmation dialog, and its positive button applies the
			// change.
			upi.findViewById(R.id.female).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		});
		// Months are zero-based here, so month 2 is displayed as "03".
		psa.dateSetListener.onDateSet(null, 1990, 2, 7);
		waitFor(() -> text(psa, R.id.pbirthday).equals("1990-03-07"));

		JSONObject server = home(me, "");
		assertEquals("大明", server.getString("nickNm"));
		assertEquals("杭州", server.getString("place"));
		// The server stores female as sex 0.
		assertEquals(0, server.getInt("sex"));
		assertEquals("1990-03-07", server.getString("birthDay"));
		assertEquals("大明|杭州|女", text(psa, R.id.pname) + "|" + text(psa, R.id.pplace) + "|" + text(psa, R.id.psex));
		// 性别只能改一次
		assertEquals("1", app.getSexChanged());
	}

	@Test
	public void signAndDreamAreKeptOnTheServerAndOthersSeeTheSign() throws Exception {
		String[] me = register("有梦"), other = register("路人");
		login(me);
		PersonnelSetActivity psa = Robolectric.buildActivity(PersonnelSetActivity.class).setup().get();
		// Both rows open a SetTextActivity. Each result is handed back to psa by hand, in the same
		// way as edit().
		for (int row : new int[] { R.id.setsignaturelayout, R.id.setdreamlayout }) {
			psa.findViewById(row).performClick();
			Intent started = shadowOf(psa).getNextStartedActivity();
			SetTextActivity sta = Robolectric.buildActivity(SetTextActivity.class, started).setup().get();
			sta.edit.setText(row == R.id.setdreamlayout ? "环游世界" : "早睡早起");
			sta.findViewById(R.id.rightButton).performClick();
			shadowOf(psa).receiveResult(started, shadowOf(sta).getResultCode(), shadowOf(sta).getResultIntent());
		}
		waitFor(() -> "环游世界".equals(home(me, "").getString("dream")));
		assertEquals("早睡早起", home(me, "").getString("sign"));
		// 换一台手机重开资料：签名和梦想来自服务器
		PrefsUtil.saveSign(psa, "");
		PrefsUtil.saveDream(psa, "");
		PersonnelSetActivity again = Robolectric.buildActivity(PersonnelSetActivity.class).setup().get();
		waitFor(() -> text(again, R.id.label1).equals("早睡早起") && text(again, R.id.label).equals("环游世界"));
		// Logging in as the other user and opening the first user's profile shows the stored sign
		// to someone else.
		login(other);
		WorkUp_MePersonnelSetActivity wmp = Robolectric.buildActivity(WorkUp_MePersonnelSetActivity.class,
				new Intent().putExtra("taid", Integer.parseInt(me[0]))).setup().get();
		waitFor(() -> text(wmp, R.id.sign_textview).equals("早睡早起"));
	}

	@Test
	public void aNewAvatarIsUploaded() throws Exception {
		String[] me = register("小红");
		login(me);
		PersonnelSetActivity psa = Robolectric.buildActivity(PersonnelSetActivity.class).setup().get();
		// Writes a solid 40x40 JPEG to avator_temp.jpg in avatarDir, and the result handler below
		// uploads that file.
		Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xff3366cc);
		FileOutputStream out = new FileOutputStream(new File(PersonnelSetActivity.avatarDir, "avator_temp.jpg"));
		picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// 裁剪界面交回
		psa.onActivityResult(3025, Activity.RESULT_OK, null);
		waitFor(() -> psa.getString(R.string.PersonnelSet_uploadok).equals(ShadowToast.getTextOfLatestToast()));

		String photo = home(me, "").getString("photo");
		// The stored photo must be a URL under the backend's /files/ path and must match the
		// avatar URL kept by the app.
		assertTrue(photo, photo.startsWith(backend.url() + "/files/"));
		assertEquals(photo, app.getAvatarUrl());
	}

	@Test
	public void anotherUsersProfileFollowsBlocksAndReportsOnce() throws Exception {
		String[] me = register("阿甲"), other = register("阿乙");
		login(me);
		Intent intent = new Intent().putExtra("taid", Integer.parseInt(other[0]));
		WorkUp_MePersonnelSetActivity wmp = Robolectric.buildActivity(WorkUp_MePersonnelSetActivity.class, intent)
				.setup().get();
		waitFor(() -> text(wmp, R.id.username).equals("阿乙"));

		// Following sets isAtten to 1 and relabels the button. Clicking again asks for
		// confirmation before unfollowing, which sets it back to 0.
		wmp.findViewById(R.id.btn_follow).performClick();
		waitFor(() -> "1".equals(home(me, other[0]).getString("isAtten")));
		waitFor(() -> text(wmp, R.id.btn_follow).equals(wmp.getString(R.string.wakemeperson_yiguanzhu)));
		wmp.findViewById(R.id.btn_follow).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "0".equals(home(me, other[0]).getString("isAtten")));

		// The right button opens a dialog, and la2 adds the user to the blacklist, which shows one
		// toast.
		wmp.findViewById(R.id.rightButton).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.la2).performClick();
		waitFor(() -> ApiClient.getBlacklist(me[0], me[1], null, "zh", 0, 0, "").getBody()
				.contains("\"taId\":" + other[0]));
		waitFor(() -> ShadowToast.shownToastCount() == 1);

		// Each report adds one toast on top of the blacklist toast, so report n waits for n+1
		// toasts.
		for (int report = 1; report <= 2; report++) {
			wmp.findViewById(R.id.rightButton).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.la1).performClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.re2).performClick();
			// Copied into a final local so the lambda can capture it.
			final int toasts = report + 1;
			waitFor(() -> ShadowToast.shownToastCount() == toasts);
		}
		// 举报成功一次，第二次是"已经举报过"
		assertTrue(ShadowToast.showedToast(wmp.getString(R.string.wakemeperson_reportok)));
		assertEquals(wmp.getString(R.string.wakemeperson_reported), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void whoWokeMeListsTheServersRecordsAndPages() throws Exception {
		String[] me = register("早起"), waker = register("叫醒者");
		File voice = File.createTempFile("voice", ".mp3");
		FileOutputStream out = new FileOutputStream(voice);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		Map<String, String> form = new HashMap<String, String>();
		form.put("userId", waker[0]);
		form.put("session", waker[1]);
		form.put("recordType", "0");
		// The waker uploads 13 recordings. Three music requests at up to 5 each hand out 5, 5 and
		// 3, which gives 13 wake-up records.
		for (int i = 0; i < 13; i++) {
			PersonnelSetActivity.postMultipart(UrlBuilder.build("/index.php?meth=alarm.record"), form, "file", voice);
		}
		// 每次最多给 5 段声音，每段都算一次被叫醒
		for (int i = 0; i < 3; i++) {
			ApiClient.requestAlarmMusic(new JSONObject().put("userId", me[0]).put("session", me[1]));
		}
		login(me);
		Me_WorkUpActivity mwu = Robolectric.buildActivity(Me_WorkUpActivity.class).setup().get();
		// The first page holds 12 records, and the footer refresh brings in the 13th.
		waitFor(() -> mwu.adapter.getCount() == 12);
		assertEquals("叫醒者", ((com.veldalin.clock.activity.util.MessageSummary) mwu.wakeItems.get(0)).getNickName());

		mwu.onFooterRefresh(mwu.refreshView);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor(() -> mwu.adapter.getCount() == 13);

		// 点一行看这条叫醒记录
		mwu.listView.performItemClick(null, 12, 0);
		Activity detail = Robolectric.buildActivity(AlarmDetailActivity.class,
				shadowOf(mwu).getNextStartedActivity()).setup().get();
		waitFor(() -> detail.findViewById(R.id.nickname) != null);
		assertEquals("叫醒者", text(detail, R.id.nickname));
	}

	@Test
	public void choosingACollectionItemSetsMode4AndHomeShowsIt() {
		AlarmDbHelper db = AlarmDbHelper.getInstance(RuntimeEnvironment.getApplication());
		for (int i = 1; i <= 2; i++) {
			CollectionItem item = new CollectionItem();
			// Both items share a createTime and differ in ringId; the list is expected to show
			// ring2 first.
			item.ringId = i;
			item.nickName = "ring" + i;
			item.name = "铃声" + i;
			item.createTime = "1000";
			db.addCollection(item);
		}
		CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.workup_melist);
		shadowOf(Looper.getMainLooper()).idle();
		// 最新的排在前面并已勾选；选第二行（ring1）
		assertEquals("ring2", activity.items.get(0).nickName);
		// Selecting row 1 (ring1) and saving sets mode 4 and makes ring1 the chosen collection.
		// Both items stay stored.
		list.performItemClick(list.getChildAt(1), 1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.img)).isChecked());
		activity.findViewById(R.id.rightButton).performClick();

		assertEquals(4, PrefsUtil.getMode(activity));
		assertEquals("ring1", db.getCollection().nickName);
		assertEquals(2, db.queryItems(1, null, 12).size());
		assertTrue(activity.isFinishing());
		// 主界面的模式菜单显示选中的铃声
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.findViewById(R.id.modeLayout).performClick();
		// The mode popup is read through the application shadow's latest popup window, and its
		// coll_name shows the chosen ring's name.
		TextView name = (TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.coll_name);
		assertEquals("铃声1", name.getText().toString());
	}

	@Test
	public void theFriendsListShowsTheServersFriends() throws Exception {
		String[] me = register("我"), a = register("甲"), b = register("乙");
		// The user follows both others directly through the API, so the list has two entries.
		ApiClient.addFollow(me[0], me[1], a[0], "zh");
		ApiClient.addFollow(me[0], me[1], b[0], "zh");
		login(me);
		// Gives the shadow ConnectivityManager an active, connected Wi-Fi network before the
		// screen is built.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WakeUpFriendsMainActivity wfm = Robolectric.buildActivity(WakeUpFriendsMainActivity.class).setup().get();
		ListView list = (ListView) wfm.findViewById(R.id.wakeup_friends_list);
		// Waits until the adapter holds both friends and the list has laid out both rows, so
		// getChildAt can be used.
		waitFor(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
		assertEquals("甲", ((TextView) list.getChildAt(0).findViewById(R.id.nickname)).getText().toString());

		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent profile = shadowOf(wfm).getNextStartedActivity();
		assertEquals(WorkUp_MePersonnelSetActivity.class.getName(), profile.getComponent().getClassName());
		// The second row opens the profile of the second followed user, passed as taid.
		assertEquals(Integer.parseInt(b[0]), profile.getIntExtra("taid", 0));
	}
}
