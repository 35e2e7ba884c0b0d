/*
 * Robolectric tests for the home screen, run against a Backend that each test starts and stops.
 * setUp points UrlBuilder at that backend and stores the first-load flag, so a normal launch skips
 * the first-run guide. launch() builds the activity and pumps the main looper with real sleeps, so
 * replies from background requests reach the UI. It then clears the queued activity starts, so
 * each test sees only what its own clicks start. clickOpens() clicks a view and turns the next
 * started intent into a bare class name. The tests cover the alarm list, the alarm limit, the
 * first launch, the wake-up header, the menus, the mode popup, private letters and sign-out.
 */
package com.veldalin.clock.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.superdeskclock.Alarm;
import com.android.superdeskclock.AlarmProvider;
import com.android.superdeskclock.MusicDownloadService;
import com.veldalin.backend.Backend;
import com.veldalin.clock.activity.util.ApiClient;
import com.veldalin.clock.activity.util.StoredMessage;
import com.veldalin.clock.activity.util.ClientHelper;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.db.AlarmDbHelper;
import com.veldalin.clock.util.PrefsUtil;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Shared by the preference writes and the shadow queries for started activities and services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test method, so every test gets a new, empty backend.
	 */
	private final Backend backend = new Backend();

	@Before
	public void setUp() throws Exception {
		backend.start(0);
		// Set before any activity is built, so that every client request made during launch goes
		// to this test's backend.
		UrlBuilder.baseUrl = backend.url();
		// A stored firstkey1 of 1 marks the guide as already seen;
		// onlyTheFirstLaunchOpensNeedToKnow clears it to get the first-launch path.
		app.getSharedPreferences("isFirstLoad", 0).edit().putInt("firstkey1", 1).commit();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	/**
	 * Ten rounds of a 30 ms sleep and a main-looper idle, about 300 ms in all. The sleeps let real
	 * worker threads finish, and the idles run what they posted back to the main thread.
	 */
	private static void idle() throws InterruptedException {
		for (int i = 0; i < 10; i++) {
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private MainActivity launch() throws InterruptedException {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		// Discards starts made during startup, so a later getNextStartedActivity returns only what
		// a click caused.
		shadowOf(app).clearNextStartedActivities();
		return a;
	}

	private String clickOpens(MainActivity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(app).getNextStartedActivity();
		// The greedy pattern strips everything up to the last dot, so ".activity.SetAlarm" becomes
		// "SetAlarm". The result is null when the click started nothing.
		return next == null ? null : next.getComponent().getShortClassName().replaceAll(".*\\.", "");
	}

	/**
	 * Writes straight through AlarmProvider, so the alarm shows up only in activities launched
	 * after this call.
	 */
	private static void addAlarm(int hour, int minutes, int days) {
		Alarm alarm = new Alarm();
		alarm.hour = hour;
		alarm.minutes = minutes;
		alarm.daysOfWeek = new Alarm.DaysOfWeek(days);
		AlarmProvider.addAlarm(RuntimeEnvironment.getApplication(), alarm);
	}

	/**
	 * Signs up through a multipart form with no file and makes the app logged in as the new user.
	 * It returns {userId, session} so that tests can call the API directly afterwards.
	 */
	private static String[] register() throws Exception {
		Map<String, String> form = new HashMap<String, String>();
		form.put("nickNm", "a");
		form.put("pwd", "p");
		form.put("bindType", "2");
		form.put("bindNo", "weibo-1");
		JSONObject user = new JSONObject(ApiClient.postMultipart(form, null, "file")).getJSONObject("data");
		MyApplication.getInstance().setUserId(user.getString("userId"));
		MyApplication.getInstance().setSession(user.getString("session"));
		return new String[] { user.getString("userId"), user.getString("session") };
	}

	@Test
	public void alarmListShowsTimeAndDaysAndTheCheckboxTurnsAnAlarmOffAndOn() throws Exception {
		// 0x1f sets the five low bits. The assertion below expects the first five day flags true
		// and the last two false.
		addAlarm(7, 5, 0x1f);
		MainActivity a = launch();
		assertEquals(1, a.alarmList.getCount());
		View row = a.alarmList.getChildAt(0);
		assertEquals("07:05", ((TextView) row.findViewById(R.id.timeDisplay)).getText().toString());
		assertArrayEquals(new boolean[] { true, true, true, true, true, false, false },
				(boolean[]) ReflectionHelpers.getField(row.findViewById(R.id.days), "days"));

		CheckBox box = (CheckBox) row.findViewById(R.id.offonbtn);
		// The adapter's item id is used as the provider id for the same alarm.
		int id = (int) a.alarmList.getItemIdAtPosition(0);
		// Each click flips enabled in the provider at once; the assertions read it back without
		// idling the looper.
		box.performClick();
		assertFalse(AlarmProvider.getAlarmById(app.getContentResolver(), id).enabled);
		box.performClick();
		assertTrue(AlarmProvider.getAlarmById(app.getContentResolver(), id).enabled);
	}

	@Test
	public void addAlarmOpensTheEditorAndAFourthIsRefused() throws Exception {
		MainActivity a = launch();
		assertEquals("SetAlarm", clickOpens(a, R.id.addAlarmBtn));
		// The three alarms are added after the first launch, so a fresh launch is needed for the
		// list and the button to reflect them.
		addAlarm(6, 0, 1);
		addAlarm(7, 0, 1);
		addAlarm(8, 0, 1);
		a = launch();
		assertEquals(View.GONE, a.findViewById(R.id.addAlarmBtn).getVisibility());
		// performClick still runs the listener on a GONE view. Here it starts nothing and shows
		// the limit toast instead.
		assertNull(clickOpens(a, R.id.addAlarmBtn));
		assertEquals(a.getString(R.string.set_alarm_limit), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onlyTheFirstLaunchOpensNeedToKnow() throws Exception {
		// Removing the flag stored in setUp makes this the first launch.
		app.getSharedPreferences("isFirstLoad", 0).edit().clear().commit();
		// Built directly rather than through launch(), so the NeedToKnow start is still queued.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(NeedToKnow.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(View.VISIBLE, a.findViewById(R.id.firstloadimg).getVisibility());
		// launch() clears whatever the second start queued. The third start must then queue
		// nothing, which shows that the first launch stored the flag.
		launch();
		Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void wakeupHeaderShowsTheStoredStateAndPlaysTheVoice() throws Exception {
		File voice = new File(app.getFilesDir(), "voice.amr");
		voice.createNewFile();
		// The undelprefs entries describe the last wake-up. wakeupday is set to now, so the header
		// text reads as today.
		app.getSharedPreferences("undelprefs", 0).edit().putString("success", "2").putString("wakemewho", "小明")
				.putString("wakemetaid", "10005").putString("wakemetime", "07:30")
				.putLong("wakeupday", System.currentTimeMillis()).putString("path", voice.getPath()).commit();
		// Registers a 1000 ms duration with no preparation delay for this path, so the shadow
		// player can prepare and play the file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		MainActivity a = launch();
		assertEquals("今天 07:30 叫醒了你", ((TextView) a.findViewById(R.id.alarmmodetext)).getText().toString());
		assertEquals("小明", ((TextView) a.findViewById(R.id.promptInfo)).getText().toString());

		CheckBox play = (CheckBox) a.findViewById(R.id.play);
		// One click plays the stored path; a second click stops playback and leaves the box
		// unchecked.
		play.performClick();
		assertTrue(a.player.isPlaying());
		assertEquals(DataSource.toDataSource(voice.getAbsolutePath()), shadowOf(a.player).getDataSource());
		play.performClick();
		assertFalse(a.player.isPlaying());
		assertFalse(play.isChecked());
		assertEquals("WakeUpModelActivity", clickOpens(a, R.id.tomodellayout));
	}

	@Test
	public void menusOpenTheirScreensAndLoggedOutOnesOpenLogin() throws Exception {
		MainActivity a = launch();
		// The first entry is null: radio_button0 starts no screen. Every entry must also close the
		// sliding menu.
		String[] entries = { null, "FindsActivity", "FriendsActivity", "Me_WorkUpActivity", "ChristmasActivity" };
		int[] ids = { R.id.radio_button0, R.id.radio_button1, R.id.radio_button2, R.id.radio_button3,
				R.id.christmas_activities_layout };
		for (int i = 0; i < ids.length; i++) {
			a.slidingMenu.showMenu();
			assertEquals(entries[i], clickOpens(a, ids[i]));
			assertFalse(a.slidingMenu.isMenuShowing());
		}
		a.findViewById(R.id.modeLayout).performClick();
		assertTrue(a.modePopup.isShowing());
		// The popup's views are not in the activity's hierarchy, so the click is made on the
		// content view and the start is read directly.
		a.modePopup.getContentView().findViewById(R.id.customer_layout).performClick();
		assertFalse(a.modePopup.isShowing());
		assertEquals("CollectionActivity", shadowOf(app).getNextStartedActivity().getComponent().getShortClassName().replaceAll(".*\\.", ""));

		// While logged out, all three personal entries lead to LoginActivity. After userId and
		// session are set, the same views open their own screens without a relaunch, so the login
		// check happens at click time.
		int[] personal = { R.id.menu_head, R.id.menu_setting, R.id.good_night_image };
		for (int id : personal) {
			assertEquals("LoginActivity", clickOpens(a, id));
		}
		assertEquals(a.getString(R.string.login_s), ((TextView) a.findViewById(R.id.menu_name)).getText().toString());
		MyApplication.getInstance().setUserId("10001");
		MyApplication.getInstance().setSession("s");
		String[] screens = { "PersonnelSetActivity", "AccountManagerActivity", "GoodNightCallActivity" };
		for (int i = 0; i < personal.length; i++) {
			assertEquals(screens[i], clickOpens(a, personal[i]));
		}
	}

	@Test
	public void modePopupStoresMaleOnlyAndTheDownloadAsksForMaleVoices() throws Exception {
		// Registers one user for each sex, 0 and 1. Each user uploads a voice, and the returned
		// alarmId is kept at index sex.
		int[] voices = new int[2];
		for (int sex = 0; sex < 2; sex++) {
			Map<String, String> form = new HashMap<String, String>();
			form.put("nickNm", "s" + sex);
			form.put("pwd", "p");
			form.put("bindType", "2");
			form.put("bindNo", "w" + sex);
			form.put("sex", "" + sex);
			JSONObject u = new JSONObject(ApiClient.postMultipart(form, null, "file")).getJSONObject("data");
			// The same form is reused: the new user's id and session are added so that the record
			// upload is made as that user.
			form.put("userId", u.getString("userId"));
			form.put("session", u.getString("session"));
			form.put("recordType", "0");
			File f = File.createTempFile("voice", ".mp3");
			voices[sex] = new JSONObject(ApiClient.postMultipart(UrlBuilder.build("/index.php?meth=alarm.record"), form, f,
					"file")).getJSONObject("data").getInt("alarmId");
		}
		// Set to true so that the assertion below can show the popup clearing it.
		PrefsUtil.setAlarmSexUploaded(app, true);
		MainActivity a = launch();
		a.findViewById(R.id.modeLayout).performClick();
		View popup = a.modePopup.getContentView();
		popup.findViewById(R.id.female_layout).performClick(); // 默认两个都勾着
		// Unticking female leaves male only, which the test expects to store mode 100 and sex 1
		// and to reset the uploaded flag.
		assertEquals("随机：男声", ((TextView) a.findViewById(R.id.cmodeText)).getText().toString());
		assertEquals(100, PrefsUtil.getMode(app));
		assertEquals(1, PrefsUtil.getAlarmSex(app));
		assertFalse(PrefsUtil.isAlarmSexUploaded(app));
		// follow_btn toggles the follow state between 1 and 0.
		popup.findViewById(R.id.follow_btn).performClick();
		assertEquals(1, PrefsUtil.getFollowState(app));
		popup.findViewById(R.id.follow_btn).performClick();
		assertEquals(0, PrefsUtil.getFollowState(app));

		// Mounted external storage lets the service run its download.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildService(MusicDownloadService.class, new Intent("download.music").putExtra("dowhat", 1)).create()
				.startCommand(0, 1);
		AlarmDbHelper db = AlarmDbHelper.getInstance(app);
		// Polls up to 100 idle rounds, about 30 s, until the male voice is stored. After that, the
		// female voice must be absent.
		for (int i = 0; i < 100 && !db.containsAlarm(voices[1]); i++) {
			idle();
		}
		assertTrue(db.containsAlarm(voices[1]));
		assertFalse(db.containsAlarm(voices[0]));
	}

	@Test
	public void privateLettersLoadPageAndDelete() throws Exception {
		AlarmDbHelper db = AlarmDbHelper.getInstance(app);
		// Thirteen unread letters are saved; the first load shows a page of 12.
		for (int i = 1; i <= 13; i++) {
			StoredMessage m = new StoredMessage();
			m.setTargetId("u" + i);
			m.setContent("hi " + i);
			m.setReadState("READ_NO");
			db.saveMessage(m);
		}
		MainActivity a = launch();
		assertEquals(12, a.privateLetters.size());
		// A footer refresh loads the next page. idleFor lets delayed posts run, which brings the
		// list to 13.
		a.onFooterRefresh(a.pullRefreshView);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(13, a.privateLetters.size());
		// 新消息的广播不带附加数据也照样刷新，且不再重复已翻过的页
		app.sendBroadcast(new Intent("android.intent.action.MY_RECEIVER_UPXMPP"));
		app.sendBroadcast(new Intent("android.intent.action.MY_RECEIVER"));
		shadowOf(Looper.getMainLooper()).idle();
		// Neither broadcast may add duplicates of pages that were already loaded.
		assertEquals(13, a.privateLetters.size());

		// Item id 1 with a menu position of 0 deletes the first letter, both from the list and
		// from the database.
		a.onContextItemSelected(new RoboMenuItem(1) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(null, 0, 0);
			}
		});
		assertEquals(12, a.privateLetters.size());
		assertEquals(12, db.getLetters(0).size());
		// With 12 letters left, the page starting at 12 is empty.
		assertTrue(db.getLetters(12).isEmpty());
	}

	@Test
	public void wakeupLetterRowStartsTheDownloadServiceAndStaysRead() throws Exception {
		StoredMessage m = new StoredMessage();
		m.setTargetId("u1");
		m.setContent("hi");
		AlarmDbHelper.getInstance(app).saveMessage(m);
		// A recent wake-up time and a user id make the letters include a row of type 3, which
		// wakeupRow looks for.
		PrefsUtil.setLastWakeupTime(app, System.currentTimeMillis());
		MyApplication.getInstance().setUserId("10001");
		MainActivity a = launch();
		// Clears services started during launch, so the next started service is the one caused by
		// the row click.
		shadowOf(app).clearStartedServices();
		int row = a.privateLetters.indexOf(wakeupRow(a));
		// The row index is passed as both position and id.
		a.privateLetterList.performItemClick(null, row, row);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals("download.music", service.getAction());
		assertEquals(1, service.getIntExtra("dowhat", 0));
		// 关闭再打开私信菜单（重新加载）与重新启动主页都仍显示已读
		a.slidingMenu.closeMenu();
		a.slidingMenu.showMenu();
		assertEquals("READ_YES", wakeupRow(a).getReadState());
		assertEquals("READ_YES", wakeupRow(launch()).getReadState());
	}

	/** The wake-up row, once the letters have loaded (they load when the unread-count request answers). */
	private static ClientHelper wakeupRow(MainActivity a) throws InterruptedException {
		// Up to 50 rounds of idle(), about 15 s, giving the unread-count request time to answer.
		// It returns null if no type-3 row appears.
		for (int i = 0; i < 50; i++) {
			for (Object letter : a.privateLetters) {
				if (((ClientHelper) letter).getType() == 3) {
					return (ClientHelper) letter;
				}
			}
			idle();
		}
		return null;
	}

	@Test
	public void signOutEndsTheServerSessionAndOpensLogin() throws Exception {
		String[] user = register();
		MainActivity a = launch();
		// idle() lets the sign-out request reach the server before the checks run.
		a.signOut();
		idle();
		assertNull(MyApplication.getInstance().getLoginUser());
		// A "fail" stat for the old session shows that the server ended it.
		assertEquals("fail", new JSONObject(ApiClient.getUserHome(user[0], user[1], "", "0", null).getBody()).getString("stat"));
		assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// LoginActivity is started first and MainActivity second, and this activity finishes.
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}
}
