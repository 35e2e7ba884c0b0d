package com.veldalin.clock.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Looper;

import com.veldalin.clock.application.MyApplication;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Base_MainActivityTest {

	@Test
	public void goingToBackgroundQueuesXmppDisconnect() {
		MyApplication app = MyApplication.getInstance();
		app.setUserId("1001");
		app.setSession("s");
		ActivityController<Base_MainActivity> c = Robolectric.buildActivity(Base_MainActivity.class).setup();
		assertTrue(MyApplication.isAppRunning);
		assertTrue(app.inForeground);

		RunningAppProcessInfo info = new RunningAppProcessInfo(app.getPackageName(), 1, null);
		info.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Collections.singletonList(info));
		c.pause().stop();
		assertFalse(app.inForeground);
		assertTrue(app.getHandler().hasMessages(1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertTrue(app.getHandler().hasMessages(1));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(app.getHandler().hasMessages(1));

		c.destroy();
		assertFalse(MyApplication.isAppRunning);
	}
}
