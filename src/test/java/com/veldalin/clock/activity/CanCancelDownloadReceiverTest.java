/*
 * Checks that CanCancelDownloadReceiver starts the music download service only when the stored
 * wake-up mode is 100, while mode 4 starts nothing.
 */
package com.veldalin.clock.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.veldalin.clock.util.PrefsUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class CanCancelDownloadReceiverTest {

	// 叫醒模式写入（setWakeUpMode）和读取（getMode）用同一个键：只有随机模式 100 才下载
	@Test
	public void downloadsOnlyInRandomMode() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadow = shadowOf(app);
		CanCancelDownloadReceiver receiver = new CanCancelDownloadReceiver();

		PrefsUtil.setWakeUpMode(app, 4);
		receiver.onReceive(app, new Intent("com.alarm.changed_1"));
		PrefsUtil.setWakeUpMode(app, 100);
		receiver.onReceive(app, new Intent("com.alarm.changed_1"));

		// The service may be started off the calling thread, so the first started intent is polled
		// for up to 100 × 20 ms, about 2 s.
		Intent started = null;
		for (int i = 0; i < 100 && started == null; i++) {
			Thread.sleep(20);
			started = shadow.getNextStartedService();
		}
		assertEquals("download.music", started.getAction());
		assertEquals(1, started.getIntExtra("dowhat", 0));
		// A second started intent would mean the mode-4 broadcast also started a download.
		assertNull(shadow.getNextStartedService());
	}
}
