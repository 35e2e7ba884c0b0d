/*
 * Robolectric tests that drive the alarm path end to end. An alarm added through AlarmProvider is
 * scheduled on the shadow AlarmManager, its saved broadcast is sent back to the app, and the tests
 * check which screen, service and notifications follow. Each test gets a fresh application, so
 * index 0 of the schedule is the alarm the test just added.
 */
package com.android.superdeskclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.widget.CompoundButton;

import com.veldalin.clock.activity.R;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private List<ScheduledAlarm> scheduled() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	private Notification notification(int id) {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	// 设一个单次闹钟，取出为它排下的广播，当作在 alarmTime 时送达
	private Intent scheduledBroadcast(long deliveredLate) {
		Alarm alarm = new Alarm();
		alarm.hour = 7;
		AlarmProvider.addAlarm(app, alarm);
		// The saved Intent carries the alarm as marshalled Parcel bytes. It is unparcelled, its
		// alarmTime is rewritten and it is parcelled back, because the tests rely on lateness
		// being measured against alarmTime.
		Intent intent = shadowOf(scheduled().get(0).operation).getSavedIntent();
		byte[] raw = intent.getByteArrayExtra("intent.extra.alarm_raw");
		Parcel in = Parcel.obtain();
		in.unmarshall(raw, 0, raw.length);
		in.setDataPosition(0);
		alarm = Alarm.CREATOR.createFromParcel(in);
		// For example, deliveredLate 1000 makes the alarm one second late, and 31 * 60000 makes it
		// 31 minutes late.
		alarm.alarmTime = System.currentTimeMillis() - deliveredLate;
		Parcel out = Parcel.obtain();
		alarm.writeToParcel(out, 0);
		return intent.putExtra("intent.extra.alarm_raw", out.marshall());
	}

	@Test
	public void alarmOnTimeStartsTheRingingScreenAndTheKlaxon() throws InterruptedException {
		app.sendBroadcast(scheduledBroadcast(1000));
		Intent screen = null;
		Intent klaxon = null;
		// The klaxon may start only after several looper passes. The loop idles, sleeps 50 ms when
		// nothing was started, and gives up after 100 rounds, about five seconds.
		for (int i = 0; i < 100 && klaxon == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (screen == null) {
				screen = shadowOf(app).getNextStartedActivity();
			}
			Intent service = shadowOf(app).getNextStartedService();
			if (service == null) {
				Thread.sleep(50);
			} else if (service.getComponent() != null) {
				// Started services without a component are skipped, so only the explicit klaxon
				// start ends the loop.
				klaxon = service;
			}
		}
		assertEquals("com.android.superdeskclock.expand.ClockFullScreen", screen.getComponent().getClassName());
		assertEquals(7, ((Alarm) screen.getParcelableExtra("intent.extra.alarm")).hour);
		assertEquals(AlarmKlaxon.class.getName(), klaxon.getComponent().getClassName());
		// 单次闹钟响过即关闭，不再排下一次
		assertTrue(scheduled().isEmpty());
	}

	@Test
	public void alarmOverHalfAnHourLateIsDropped() {
		// 31 minutes is past the half-hour limit, so the test expects no screen and the alarm
		// still scheduled once.
		app.sendBroadcast(scheduledBroadcast(31 * 60000L));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertEquals(1, scheduled().size());
	}

	@Test
	public void alarmIsSetAgainAfterReboot() {
		scheduledBroadcast(0);
		ScheduledAlarm before = scheduled().get(0);
		((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(before.operation);
		// The cancel has emptied the shadow schedule, so any alarm found next must have been set
		// by the boot handling.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before.triggerAtTime, scheduled().get(0).triggerAtTime);
	}

	@Test
	public void unansweredKlaxonIsKilledAndItsNotificationPosted() {
		Alarm alarm = new Alarm();
		alarm.id = 5;
		alarm.message = "起床";
		Intent ring = new Intent(app, AlarmKlaxon.class).putExtra("intent.extra.alarm", alarm);
		Robolectric.buildService(AlarmKlaxon.class, ring).create().startCommand(0, 1);
		// Idling for TIMEOUT_MINUTES runs the klaxon's delayed timeout. The expected text formats
		// alarm_alert_alert_silenced with 10.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(AlarmKlaxon.TIMEOUT_MINUTES));
		Notification n = notification(5);
		assertEquals("起床", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(app.getString(R.string.alarm_alert_alert_silenced, 10),
				n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void statusBarSettingShowsAndRemovesTheNextAlarmNotification() {
		AlarmProvider.addAlarm(app, new Alarm());
		// Each click on the status switch toggles notification 1216: the first click posts it and
		// the second removes it.
		CompoundButton status = (CompoundButton) Robolectric.buildActivity(AccountAlarmSettings.class).setup().get()
				.findViewById(R.id.statusbtn);
		status.performClick();
		assertNotNull(notification(1216));
		status.performClick();
		assertNull(notification(1216));
	}
}
