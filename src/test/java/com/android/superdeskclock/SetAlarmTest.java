/*
 * Drives the SetAlarm preference screen under Robolectric. open() builds the screen for a new
 * alarm (-1) or an existing id, click() taps a preference by its key, and pickDays() works the
 * repeat dialog. Results are read back from AlarmProvider and from the shadow AlarmManager, where
 * an enabled alarm should have exactly one scheduled broadcast.
 */
package com.android.superdeskclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListAdapter;

import com.veldalin.clock.activity.R;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SetAlarmTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private List<ScheduledAlarm> scheduled() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	private SetAlarm open(int alarmId) {
		Intent intent = new Intent(app, SetAlarm.class);
		// With -1 no alarm_id is added, so the activity opens on a new alarm.
		if (alarmId != -1) {
			intent.putExtra("alarm_id", alarmId);
		}
		return Robolectric.buildActivity(SetAlarm.class, intent).setup().get();
	}

	private static void click(SetAlarm activity, String key) {
		ListAdapter adapter = activity.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The preference is matched to the adapter item by identity, so the click lands on
			// whatever position that key's preference holds.
			if (adapter.getItem(i) == activity.findPreference(key)) {
				activity.getListView().performItemClick(null, i, i);
			}
		}
		// Idling runs the work the click posted, such as showing a dialog, before the caller looks
		// for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// 在重复对话框里勾选 days（0 为周一），按确定或取消
	private static void pickDays(SetAlarm activity, boolean ok, int... days) {
		click(activity, "setRepeat");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		for (int day : days) {
			dialog.getListView().performItemClick(null, day, day);
		}
		dialog.getButton(ok ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Alarm onlyAlarm() {
		Cursor c = AlarmProvider.queryRepeatAlarms(app.getContentResolver());
		Alarm alarm = c.moveToFirst() ? new Alarm(c) : null;
		// The cursor may hold at most one row, so each test works with a single alarm.
		assertFalse(c.moveToNext());
		c.close();
		return alarm;
	}

	@Test
	public void newAlarmIsStoredAndScheduledOnItsNextRepeatDay() {
		SetAlarm activity = open(-1);
		activity.onTimeSet(null, 6, 30);
		pickDays(activity, false, 0); // 取消的勾选不留下
		pickDays(activity, true, 1, 5); // 周二、周六
		activity.findViewById(R.id.alarm_save).performClick();

		Alarm alarm = onlyAlarm();
		assertEquals(6, alarm.hour);
		assertEquals(30, alarm.minutes);
		// Bit n is day n counted from Monday as 0, so Tuesday and Saturday give 2 | 32 = 34.
		assertEquals((1 << 1) | (1 << 5), alarm.daysOfWeek.toBitmask());
		assertTrue(activity.isFinishing());

		// The expected trigger time is rebuilt separately: today at 06:30:00.000, moved forward a
		// day at a time until it is after now and falls on a Tuesday or Saturday. For example, on
		// a Wednesday it lands on Saturday, and on a Tuesday before 06:30 it stays today.
		Calendar next = Calendar.getInstance();
		long now = next.getTimeInMillis();
		next.set(Calendar.HOUR_OF_DAY, 6);
		next.set(Calendar.MINUTE, 30);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		while (next.getTimeInMillis() <= now || (next.get(Calendar.DAY_OF_WEEK) != Calendar.TUESDAY
				&& next.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY)) {
			next.add(Calendar.DATE, 1);
		}
		assertEquals(1, scheduled().size());
		assertEquals(next.getTimeInMillis(), scheduled().get(0).triggerAtTime);
		assertEquals("com.veldalin.superdeskclock.ALARM_ALERT",
				shadowOf(scheduled().get(0).operation).getSavedIntent().getAction());
	}

	@Test
	public void anAlarmIsTurnedOffAndOnAndDeleted() {
		Alarm alarm = new Alarm();
		alarm.hour = 7;
		AlarmProvider.addAlarm(app, alarm);
		int id = onlyAlarm().id;

		SetAlarm activity = open(id);
		// The "on" preference toggles enabled, so the first save turns the alarm off and
		// unschedules it, and the second save turns it back on.
		click(activity, "on");
		activity.findViewById(R.id.alarm_save).performClick();
		assertFalse(onlyAlarm().enabled);
		assertTrue(scheduled().isEmpty());

		activity = open(id);
		click(activity, "on");
		activity.findViewById(R.id.alarm_save).performClick();
		assertTrue(onlyAlarm().enabled);
		assertEquals(1, scheduled().size());

		open(id).findViewById(R.id.alarm_delete).performClick();
		// After the delete the cursor is empty, so onlyAlarm returns null.
		assertNull(onlyAlarm());
		assertTrue(scheduled().isEmpty());
	}
}
