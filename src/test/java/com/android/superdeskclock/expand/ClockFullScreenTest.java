/*
 * Exercises the ClockFullScreen ringing screen with the local Backend, a shadow media player and a
 * shadow accelerometer. setUp gives every media source an hour-long duration, turns off the start
 * sound and registers the sensor. storeVoice saves one downloaded waker voice with alarm id 7 and
 * user 10005. Screens are built through ring() so tearDown can destroy each one, and slide() drags
 * the dialog image across the screen to finish the check. Results are read from SharedPreferences,
 * from started services and from the player's data source.
 */
package com.android.superdeskclock.expand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.os.Environment;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;

import com.android.superdeskclock.Alarm;
import com.android.superdeskclock.AlarmKlaxon;
import com.veldalin.backend.Backend;
import com.veldalin.clock.activity.R;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.db.AlarmDbHelper;
import com.veldalin.clock.db.AlarmInfo;
import com.veldalin.clock.record.RecordPaths;
import com.veldalin.clock.utils.SdCardUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ClockFullScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Backend backend = new Backend();
	/**
	 * Every controller built by ring() is kept here so tearDown can destroy it.
	 */
	private final List<ActivityController<ClockFullScreen>> screens = new ArrayList<ActivityController<ClockFullScreen>>();
	/**
	 * One alarm shared by all the tests; setUp sets it to 07:05, which is why wakemetime reads
	 * 07:05.
	 */
	private final Alarm alarm = new Alarm();

	@Before
	public void setUp() throws Exception {
		backend.start(0);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UrlBuilder.baseUrl = backend.url();
		// 声音比测试里的时间长；不放启动音，直接放叫醒声音
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		prefs("Preferences").edit().putBoolean("startsound", false).commit();
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		alarm.hour = 7;
		alarm.minutes = 5;
	}

	@After
	public void tearDown() {
		for (ActivityController<ClockFullScreen> c : screens) {
			c.destroy();
		}
		backend.stop();
	}

	// 一条下载好的陌生人叫醒声音
	private File storeVoice() throws Exception {
		// The file is named 7, the same alarm id the record is saved under.
		return storeVoice(new File(RecordPaths.getAlarmMusicDir(), "7"), 1, "http://127.0.0.1/files/1.mp3");
	}

	// sourceType 2 是微信好友的声音
	private File storeVoice(File file, int sourceType, String url) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[] { 1, 2, 3 });
		out.close();
		AlarmInfo a = new AlarmInfo();
		a.setAlarmId(7);
		a.setUserId(10005);
		a.setNickName("小明");
		a.setSex(0);
		a.setSourceType(sourceType);
		a.setAlarmUrl(url);
		// musicPath points at the file written above, and the tests expect the player's data
		// source to equal it.
		a.setMusicPath(file.getPath());
		a.setPhoto("");
		AlarmDbHelper.getInstance(app).saveFriendAlarm(a);
		return file;
	}

	private ClockFullScreen ring(Intent intent) {
		ActivityController<ClockFullScreen> c = Robolectric.buildActivity(ClockFullScreen.class, intent).setup();
		screens.add(c);
		return c.get();
	}

	private ClockFullScreen ring() {
		return ring(new Intent(app, ClockFullScreen.class).putExtra("intent.extra.alarm", alarm));
	}

	// 把对话框里的闹钟图标滑过屏幕
	private void slide(ClockFullScreen screen) {
		// Down at x 0 and up at widthPixels, with zero timestamps, so the gesture spans the whole
		// screen width.
		screen.dialogImage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		screen.dialogImage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP,
				screen.metrics.widthPixels, 0, 0));
	}

	private Intent startedService(String action, int dowhat) {
		Intent found = null;
		// Drains every started service, so a later call sees none of these; when several match,
		// the last one wins.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (action.equals(i.getAction()) && i.getIntExtra("dowhat", 0) == dowhat) {
				found = i;
			}
		}
		return found;
	}

	private SharedPreferences prefs(String name) {
		return app.getSharedPreferences(name, 0);
	}

	private String checkName(ClockFullScreen screen) {
		return ((android.widget.TextView) screen.findViewById(R.id.checkname)).getText().toString();
	}

	@Test
	public void ringsWithTheStoredWakerAndFinishingRecordsSuccess() throws Exception {
		File voice = storeVoice();
		ClockFullScreen screen = ring();
		assertEquals("小明叫醒了你", checkName(screen));
		assertTrue(screen.ringPlayer.isPlaying());
		assertEquals(DataSource.toDataSource(voice.getPath()), shadowOf(screen.ringPlayer).getDataSource());
		// The waker's user id is saved as soon as the screen rings, before any slide.
		assertEquals(10005, prefs("undelprefs").getInt("lastWakeUpMeId", 0));

		slide(screen);
		SharedPreferences undel = prefs("undelprefs");
		assertEquals("2", undel.getString("success", null));
		assertEquals("小明", undel.getString("wakemewho", null));
		assertEquals("07:05", undel.getString("wakemetime", null));
		// wakeupday holds the clock time of the slide, so it is compared with now using a
		// one-minute margin.
		assertTrue(System.currentTimeMillis() - undel.getLong("wakeupday", 0) < 60000);
		assertFalse(screen.ringPlayer.isPlaying());
		assertNotNull(startedService("service.play.music", 8));
		assertTrue(AlarmDbHelper.getInstance(app).hasRecord(10005));
	}

	@Test
	public void aWechatVoiceWhoseUrlHasNoExtensionRings() throws Exception {
		// The voice is stored under wechatMusicDir as a file named 1 with no extension, like the
		// last segment of its URL, and the player is still expected to use it.
		File dir = SdCardUtil.getOrCreateDir(SdCardUtil.getRootPath() + UrlBuilder.wechatMusicDir);
		File voice = storeVoice(new File(dir, "1"), 2, "http://127.0.0.1/files/1");
		ClockFullScreen screen = ring();
		assertEquals("小明叫醒了你", checkName(screen));
		assertEquals(DataSource.toDataSource(voice.getPath()), shadowOf(screen.ringPlayer).getDataSource());
	}

	@Test
	public void withoutStoredVoicesTheOfficialWakerRings() {
		ClockFullScreen screen = ring();
		assertTrue(screen.ringPlayer.isPlaying());
		slide(screen);
		// With no stored voices, the slide is expected to credit the official waker and save 10000
		// as wakemetaid.
		assertEquals(app.getString(R.string.check_official_name), checkName(screen));
		assertEquals("10000", prefs("undelprefs").getString("wakemetaid", null));
	}

	@Test
	public void noResponseStartsTheFallbackRingThenFails() {
		prefs("undelprefs").edit().putString("taid", "555").commit();
		ClockFullScreen screen = ring();
		// After 93 seconds with no slide, the fallback ring is expected to start: a play.music
		// service with dowhat 10, whose path ends in the raw dmusic resource id and which is
		// limited to this package.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(93));
		Intent fallback = startedService("service.play.music", 10);
		assertTrue(fallback.getStringExtra("path").endsWith("/raw/" + R.raw.dmusic));
		assertEquals(app.getPackageName(), fallback.getPackage());

		// A further 120 seconds, 213 in all, is expected to end the check as failed, with success
		// saved as 3.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
		assertEquals("3", prefs("undelprefs").getString("success", null));
		// 没有叫醒者时失败记在官方名下，不留上一次的
		assertEquals("10000", prefs("undelprefs").getString("taid", null));
		assertEquals(app.getString(R.string.today_no_wakeup), checkName(screen));
	}

	@Test
	public void shakeNapsRingsAgainAndAFinishedCheckResetsTheCount() throws Exception {
		storeVoice();
		// Setting sharkbar in the Preferences file turns on the shake-to-nap path.
		prefs("Preferences").edit().putBoolean("sharkbar", true).commit();
		// 响铃时闹铃服务带着闹钟
		ServiceController<AlarmKlaxon> klaxon = Robolectric.buildService(AlarmKlaxon.class,
				new Intent(app, AlarmKlaxon.class).putExtra("intent.extra.alarm", alarm)).create().startCommand(0, 1);
		ClockFullScreen screen = ring();

		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Two readings whose x value changes from 10 to 20 are expected to count as a shake:
		// sharknum becomes 2, the player stops and a download with dowhat 1 starts.
		screen.onSensorChanged(SensorEventBuilder.newBuilder(sensor, new float[] { 10, 0, 0 }).build());
		screen.onSensorChanged(SensorEventBuilder.newBuilder(sensor, new float[] { 20, 0, 0 }).build());
		assertEquals(2, prefs("sharksetting").getInt("sharknum", 1));
		assertFalse(screen.ringPlayer.isPlaying());
		assertNotNull(startedService("download.music", 1));

		// 5 分钟后闹铃服务重新打开响铃界面
		ScheduledAlarm nap = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		// The nap alarm is expected 299000 ms ahead, one second short of five minutes, with 5 s of
		// slack for the test's own run time.
		assertTrue(Math.abs(nap.triggerAtTime - System.currentTimeMillis() - 299000) < 5000);
		// Replaying the nap broadcast into the same klaxon service is expected to start a new
		// ringing screen.
		klaxon.withIntent(shadowOf(nap.operation).getSavedIntent()).startCommand(0, 2);
		Intent again = shadowOf(app).getNextStartedActivity();
		// The first screen is destroyed and removed from screens before the second is built, so
		// tearDown does not destroy it twice.
		screens.remove(0).destroy();
		ClockFullScreen second = ring(again);
		assertTrue(second.ringPlayer.isPlaying());
		assertEquals("小明叫醒了你", checkName(second));

		slide(second);
		// A finished check sets sharknum back to 1; the default of 0 in this read makes a missing
		// value fail.
		assertEquals(1, prefs("sharksetting").getInt("sharknum", 0));
	}
}
