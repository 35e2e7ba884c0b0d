/*
 * Drives Base_MainActivity under Robolectric against a local Backend to check what it fetches on
 * launch: the server time offset, and the server settings that show the world-cup row and bring
 * the daily music. It also checks the delayed message queued when the app goes to the background.
 * Each test starts a fresh backend and points the static UrlBuilder.baseUrl at it. setUp plants
 * the offset "-99999999" so a test can see whether the activity overwrote it. Work done off the
 * main thread is waited for by polling with short sleeps.
 */
package com.veldalin.clock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.android.superdeskclock.MusicDownloadService;
import com.veldalin.backend.Backend;
import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.util.PrefsUtil;
import com.veldalin.clock.utils.SdCardUtil;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Base_MainActivityTest {
	private final Backend backend = new Backend();
	private MyApplication app;

	@Before
	public void setUp() throws Exception {
		// Port 0 is passed and the real address is read back through url(), so baseUrl can only be
		// set after start.
		backend.start(0);
		UrlBuilder.baseUrl = backend.url();
		app = MyApplication.getInstance();
		app.setServerTimeOffset("-99999999");
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void resumeStoresTheServerTimeOffset() throws Exception {
		Robolectric.buildActivity(Base_MainActivity.class).setup();
		// Polls up to 100 times at 50 ms, about 5 s, for the offset to move off the planted value;
		// the assert then carries the actual offset as its failure message.
		for (int i = 0; i < 100 && "-99999999".equals(app.getTimeOffset()); i++) {
			Thread.sleep(50);
		}
		// server and phone share a clock here, so the offset is near zero
		assertTrue(app.getTimeOffset(), Math.abs(Long.parseLong(app.getTimeOffset())) < 10000);
	}

	@Test
	public void serverSettingsShowTheWorldCupRowAndBringTheDailyMusic() throws Exception {
		Robolectric.buildActivity(Base_MainActivity.class).setup();
		for (int i = 0; i < 100 && PrefsUtil.getDailyMusicUrl(app) == null; i++) {
			Thread.sleep(50);
		}
		// The row's visibility follows the settings just stored, so FindsActivity is built only
		// after the daily music URL has arrived.
		assertEquals(View.VISIBLE, Robolectric.buildActivity(FindsActivity.class).setup().get()
				.findViewById(R.id.world_cup_layout).getVisibility());
		// The music file is written under SdCardUtil's root path, so external storage is reported
		// mounted before the download service runs.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.buildService(MusicDownloadService.class, new Intent("download.music").putExtra("dowhat", 1)).create()
				.startCommand(0, 1);
		File music = new File(SdCardUtil.getRootPath() + UrlBuilder.musicDir, "daily.wav");
		// The last daily music date being set is taken as the sign that the download has finished;
		// only then is the file length checked, which must be exactly 8044 bytes.
		for (int i = 0; i < 100 && PrefsUtil.getLastDailyMusicDate(app) == null; i++) {
			Thread.sleep(50);
		}
		assertEquals(8044, music.length());
	}

	@Test
	public void serverDownLeavesTheOffset() throws Exception {
		// Only create() runs, so the resume step that would fetch the offset on its own is skipped
		// and the task below makes the only request.
		Base_MainActivity activity = Robolectric.buildActivity(Base_MainActivity.class).create().get();
		backend.stop();
		// get() blocks until the task ends; with the backend stopped it yields null and the
		// planted offset stays.
		assertNull(activity.new ServerTimeTask().execute(new Void[0]).get());
		assertEquals("-99999999", app.getTimeOffset());
	}
	@Test
	public void goingToBackgroundQueuesXmppDisconnect() {
		app.setUserId("1001");
		app.setSession("s");
		ActivityController<Base_MainActivity> c = Robolectric.buildActivity(Base_MainActivity.class).setup();
		assertTrue(MyApplication.isAppRunning);
		assertTrue(app.inForeground);

		// Fakes a process list in which this app's process is cached, so stopping the activity
		// sees the app as in the background.
		RunningAppProcessInfo info = new RunningAppProcessInfo(app.getPackageName(), 1, null);
		info.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Collections.singletonList(info));
		c.pause().stop();
		assertFalse(app.inForeground);
		// Message 1 is delayed by a minute: after 59 s of main-looper time it is still queued, and
		// one more second runs it.
		assertTrue(app.getHandler().hasMessages(1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertTrue(app.getHandler().hasMessages(1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(app.getHandler().hasMessages(1));

		// Destroying the last activity clears the static isAppRunning flag.
		c.destroy();
		assertFalse(MyApplication.isAppRunning);
	}
}
