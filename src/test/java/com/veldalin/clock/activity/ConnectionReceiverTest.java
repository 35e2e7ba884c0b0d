/*
 * Checks that ConnectionReceiver handles a connectivity broadcast, with wifi connected and one
 * alarm stored, by starting the download.music service after a five-second delay rather than at
 * once.
 */
package com.veldalin.clock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.android.superdeskclock.Alarm;
import com.android.superdeskclock.AlarmProvider;
import com.veldalin.clock.util.PrefsUtil;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectionReceiverTest {

	// 连上 wifi 且有闹钟：5 秒后交给下载服务
	@Test
	public void reconnectStartsMusicDownloadAfterFiveSeconds() {
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Alarm alarm = new Alarm();
		alarm.hour = 7;
		AlarmProvider.addAlarm(app, alarm);
		PrefsUtil.setWakeUpMode(app, 4);
		ShadowApplication shadow = shadowOf(app);
		// Drains any services the shadow has already recorded, so that only what the receiver
		// starts is seen by the asserts below.
		while (shadow.getNextStartedService() != null) {
		}

		new ConnectionReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Nothing is started on receipt; the start is posted to the main looper and runs only once
		// five seconds of looper time have passed.
		assertNull(shadow.getNextStartedService());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("download.music", shadow.getNextStartedService().getAction());
	}
}
