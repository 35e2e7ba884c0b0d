/*
 * Stores alarms as rows behind Alarm.Columns.uri and keeps exactly one pending alert aimed at the
 * earliest enabled alarm. Every method that changes rows (addAlarm, updateAlarm, deleteAlarm,
 * enableAlarm, saveAlarmAt) then calls refreshNextAlert. That method clears local tasks, picks the
 * earliest alarm with getNextAlarm, and hands it to scheduleAlarm, or calls cancelNextAlert if
 * there is none. Non-repeating rows keep an absolute alarmtime and are disabled once it has
 * passed, while repeating rows store 0 and get their next time recomputed from hour, minutes and
 * daysOfWeek. Rows of type 1 are queried as repeat alarms and rows of type 2 are the quick alarms
 * written by saveAlarmAt.
 */
package com.android.superdeskclock;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.text.format.DateFormat;

import com.veldalin.clock.activity.MainActivity;
import com.veldalin.clock.activity.R;
import com.veldalin.clock.activity.util.LocalDataManager;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.util.Logger;
import com.veldalin.clock.record.RecordPaths;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * Helper methods for storing alarms and scheduling the next alert
 */
public class AlarmProvider {

    private static String recordId = RecordPaths.getRecordId();

	public static String lastAlertText = "";
	public static String lastLabelText = "";
	public static String lastStatusText = "";

	/**
	 * Keys are Calendar.DAY_OF_WEEK values, from 1 for Sunday to 7 for Saturday, so
	 * formatNextAlarmText can look up a label directly from the calendar field.
	 */
	static Map dayNames = new HashMap();

	static {
		dayNames.put(2, "\u5468\u4e00");
		dayNames.put(3, "\u5468\u4e8c");
		dayNames.put(4, "\u5468\u4e09");
		dayNames.put(5, "\u5468\u56db");
		dayNames.put(6, "\u5468\u4e94");
		dayNames.put(7, "\u5468\u516d");
		dayNames.put(1, "\u5468\u65e5");
	}

	/**
	 * Used only to format timestamps for the debug log lines.
	 */
	static SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	public static List alarmList = new ArrayList();
	// 最近一次添加的闹钟
	public static Alarm currentAlarm;

	public static Runnable pendingTask = new AlarmTask();

	/**
	 * Add a new alarm
	 * 
	 * @param context
	 * @param alarm
	 * @return The time when the alarm will go off, as milliseconds since the
	 *         epoch.
	 */
	public static long addAlarm(Context context, Alarm alarm) {
		// The returned time is computed from the current clock before the insert, and
		// buildAlarmValues computes the stored alarmtime separately.
		currentAlarm = alarm;
		long triggerTime = computeAlarmCalendar(currentAlarm.hour,
				currentAlarm.minutes, currentAlarm.daysOfWeek)
				.getTimeInMillis();

		// Passing null makes buildAlarmValues compute the time itself for a non-repeating alarm.
		ContentValues values = buildAlarmValues(alarm, null);

		System.out.println("\u6dfb\u52a0");
		context.getContentResolver().insert(Alarm.Columns.uri, values);

		Logger.log("alarms" + "\u6dfb\u52a0\u4e00\u4e2a\u95f9\u949f\u4e4b\u524d" + alarm.message + "===="
				+ System.currentTimeMillis());
		Logger.debug("check", "\u6dfb\u52a0\u95f9\u949f\uff0c\u5f53\u524d\u65f6\u95f4\u662f=="
				+ dateTimeFormat.format(new Date()));
		// Must run after the insert so that getNextAlarm can see the new row when it chooses what
		// to schedule.
		refreshNextAlert(context);

		Logger.log("alarms" + "\u6dfb\u52a0\u4e00\u4e2a\u95f9\u949f\u4e4b\u540e" + alarm.message + "===="
				+ System.currentTimeMillis());
		// Acts only on the very first successful add, tracked in preferences; the MobclickAgent
		// event after it is sent on every add.
		notifyFirstAlarmSet(context);
		MobclickAgent.onEvent(context, "SetAlarmSuccess");
		return triggerTime;
	}

	/**
	 * Computes the next trigger time of an alarm.
	 * 
	 * @param alarm
	 *            The alarm.
	 * @return The time when the alarm will go off, specified as milliseconds
	 *         since the epoch.
	 */
	public static long computeTriggerTime(Alarm alarm) {
		// The result depends on the current time; for example, a 07:00 alarm asked for at 08:15
		// resolves to 07:00 tomorrow.
		return computeAlarmCalendar(alarm.hour, alarm.minutes,
				alarm.daysOfWeek).getTimeInMillis();
	}

	/**
	 * Creates a ContentValues object from the alarm with the specified trigger
	 * time.
	 * 
	 * @param alarm
	 *            The alarm
	 * @param alarmTime
	 *            The time the alarm will go off, as milliseconds after the
	 *            epoch.
	 * @return The ContentValues object.
	 */
	public static ContentValues buildAlarmValues(Alarm alarm, Long alarmTime) {
		ContentValues values = new ContentValues();

		// Reset alarm time when setting is not repeat
		System.out.println("again---alarm---value");
		// A repeating alarm stores alarmtime 0, which getNextAlarm and disableExpiredAlarms read
		// as "recompute the next occurrence". A non-repeating alarm stores an absolute epoch time.
		long value = 0;
		if (!alarm.daysOfWeek.isRepeating()) {
			value = alarmTime != null ? alarmTime : computeTriggerTime(alarm);
		}

		values.put("enabled", alarm.enabled ? 1 : 0);
		values.put("hour", alarm.hour);
		values.put("minutes", alarm.minutes);
		values.put("alarmtime", value);
		values.put("daysofweek", alarm.daysOfWeek.toBitmask());
		values.put("vibrate", alarm.vibrate);
		values.put("message", alarm.message);
		// A null alert is stored as the literal "silent".
		values.put("alert", alarm.alert == null ? "silent"
				: alarm.alert.toString());
		// 设置时间次数和时间间隔
		values.put("times", alarm.times);
		values.put("interval", alarm.interval);
		values.put("sex", alarm.sex);
		// createtime is set to the current time on every build, so updateAlarm rewrites it as
		// well.
		values.put("createtime", System.currentTimeMillis());
		values.put("follow", alarm.follow);
		values.put("type", alarm.type);
		return values;
	}

	/**
	 * Query for repeat alarm
	 * 
	 * @param contentResolver
	 *            provided by the caller
	 * @return cursor pointing to the repeat alarms
	 */
	public static Cursor queryRepeatAlarms(ContentResolver contentResolver) {
		// Only type 1 rows are returned, ordered by hour and then by minutes.
		return contentResolver.query(Alarm.Columns.uri,
				Alarm.Columns.projection, "type=?", new String[] { "1" },
				"hour, minutes ASC");
	}

	/**
	 * Query for a specific alarm
	 * 
	 * @param contentResolver
	 *            provided by the caller
	 * @param id
	 *            The row id of the alarm
	 * @return instance of the alarm
	 */
	public static Alarm getAlarmById(ContentResolver contentResolver, int id) {
		// Returns null when the cursor is null or has no row for this id.
		Cursor cursor = contentResolver.query(
				ContentUris.withAppendedId(Alarm.Columns.uri, id),
				Alarm.Columns.projection, null, null, null);
		Alarm alarm = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				alarm = new Alarm(cursor);
			}
			cursor.close();
		}

		return alarm;
	}

	/**
	 * A convenience method to get the next alarm
	 * 
	 * @param context
	 * @return The next alarm, which is nearest in time.
	 */
	public static Alarm getNextAlarm(Context context) {
		// Scans every enabled row and keeps the smallest alarmtime. A stored 0 is replaced by a
		// freshly computed time. A non-repeating time already in the past disables that row in the
		// database and skips it. Because the comparison is a strict <, a tie keeps the row met
		// first. Example: a one-shot alarm due in 1 hour beats a repeating 07:00 alarm that
		// resolves to tomorrow.
		long earliestTime = Long.MAX_VALUE;
		long now = System.currentTimeMillis();
		Alarm nextAlarm = null;
		Cursor cursor = queryEnabledAlarms(context.getContentResolver());
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					Alarm anAlarm = new Alarm(cursor);
					if (anAlarm.alarmTime == 0) {
						// 重复闹钟没有保存触发时间,重新计算一次
						anAlarm.alarmTime = computeTriggerTime(anAlarm);
					} else if (anAlarm.alarmTime < now) {
						// 闹钟触发时间小于当前时间,失效
						Logger.log("\u5355\u6b21\u95f9\u949f\u8fc7\u65f6\u88ab\u7981\u7528" + anAlarm.message);
						updateAlarmEnabled(context, anAlarm, false);
						// Inside the do-while, continue jumps to the loop condition, so moveToNext
						// still advances the cursor.
						continue;
					}

					if (anAlarm.alarmTime < earliestTime) {
						earliestTime = anAlarm.alarmTime;
						nextAlarm = anAlarm;
					}
				} while (cursor.moveToNext());
			}

			cursor.close();
		}

		return nextAlarm;
	}

	/**
	 * Appends the prefix, then the month (Calendar.MONTH is 0-based, hence +1), the date, and the
	 * weekday label in parentheses. Hour and minute are zero-padded to two digits, so 7:05 on 9
	 * March yields "3", "9", the label, then "07:05".
	 */
	public static String formatNextAlarmText(long alarmTime) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(alarmTime);
		StringBuffer buffer = new StringBuffer();
		buffer.append("\u4e0b\u6b21\u95f9\u949f\u65f6\u95f4");
		buffer.append(c.get(Calendar.MONTH) + 1).append("\u6708");
		buffer.append(c.get(Calendar.DATE)).append("\u65e5");
		buffer.append("(" + dayNames.get(c.get(Calendar.DAY_OF_WEEK)) + ")");
		buffer.append(c.get(Calendar.HOUR_OF_DAY) >= 10 ? c
				.get(Calendar.HOUR_OF_DAY) : "0" + c.get(Calendar.HOUR_OF_DAY));
		buffer.append(":");
		buffer.append(c.get(Calendar.MINUTE) >= 10 ? c.get(Calendar.MINUTE)
				: "0" + c.get(Calendar.MINUTE));
		System.out.println(buffer.toString());
		return buffer.toString();
	}

	/**
	 * 将时间Calendar对象转换成格式化的时间字符串
	 * 
	 * @param c
	 *            Calendar
	 * @return 格式化时间1:00/上午 1:00
	 */
	public static String formatTime(Context context, Calendar c) {
		// Picks a 24-hour or 12-hour pattern from the system setting and returns an empty string
		// for a null calendar.
		String format = use24HourFormat(context) ? "kk:mm" : "h:mm aa";
                return c == null ? "" : (String) android.text.format.DateFormat
                .format(format, c);
	}

	static Calendar computeAlarmCalendar(int hour, int minutes,
			Alarm.DaysOfWeek daysOfWeek) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		int nowHour = c.get(Calendar.HOUR_OF_DAY);
		int nowMinute = c.get(Calendar.MINUTE);

		// A target at or before the current minute rolls to tomorrow. At 10:30, an alarm for 10:30
		// or 10:29 goes to the next day and 10:31 stays today. The day is added before the fields
		// are set.
		if (hour < nowHour || hour == nowHour && minutes <= nowMinute) {
			c.add(Calendar.DAY_OF_YEAR, 1);
		}

		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minutes);
		// Seconds and milliseconds are zeroed so the alarm fires at the start of the minute.
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);

		// Any positive count returned for the already chosen day is added as whole days, so a
		// repeating alarm lands on one of its allowed weekdays.
		int addDays = daysOfWeek.daysUntilNext(c);
		if (addDays > 0) {
			c.add(Calendar.DAY_OF_WEEK, addDays);
		}

		return c;
	}

	/**
	 * Looks up whether the single alarms with the given times and messages
	 * are enabled.
	 * 
	 * @return one flag per entry of the given lists
	 */
	public static List checkAlarmsEnabled(Context context,
			List alarmTimeToCheckList, List msgList) {

		// Runs one query per index and reads both lists in parallel, so msgList needs at least as
		// many entries as alarmTimeToCheckList. Only type 2 rows match, alarmtime is compared as
		// the decimal string of the long, and a missing row yields false.
		Cursor cursor = null;
		List resultList = new ArrayList();
		try {
			for (int i = 0; i < alarmTimeToCheckList.size(); i++) {
				cursor = context.getContentResolver().query(
						Alarm.Columns.uri,
						new String[] { "enabled" },
						" type=? and alarmtime=? and message=?",
						new String[] { "2", alarmTimeToCheckList.get(i) + "",
								(String) msgList.get(i) }, null);
				if (cursor.moveToFirst()) {
					boolean enable = (cursor.getInt(0) == 1) ? true : false;
					resultList.add(enable);
				} else {
					resultList.add(false);
				}
				cursor.close();
			}
		} finally {
			// Covers the case where an exception leaves the last cursor open partway through the
			// loop.
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return resultList;
	}

	/**
	 * Removes an existing alarm.
	 * 
	 * @param context
	 *            application context
	 * @param id
	 *            the alarm's id.
	 */
	public static void deleteAlarm(Context context, final int id) {
		ContentResolver contentResolver = context.getContentResolver();
		AlarmProvider.onAlarmDeleted(context, id);

		// The row is deleted through its id URI, and the refresh that follows stops a deleted
		// alarm from staying scheduled.
		Uri uri = ContentUris.withAppendedId(Alarm.Columns.uri, id);
		contentResolver.delete(uri, "", null);
		Logger.debug("check", "\u5220\u9664\u95f9\u949f\uff0c\u5f53\u524d\u65f6\u95f4\u662f=="
				+ dateTimeFormat.format(new Date()));
		refreshNextAlert(context);
	}

	static void onAlarmDeleted(Context context, int id) {
	}

	public static void clearAlarmTime(Context context, int id, long alarmTimeInSeconds) {

	}

	/**
	 * Enables or disables an alarm and schedules the next alert
	 */
	public static void enableAlarm(final Context context, final int id,
			boolean enable) {
		// Writes the enabled flag through setAlarmEnabled before rescheduling, so the refresh sees
		// the new state.
		setAlarmEnabled(context, id, enable);
		Logger.debug("check", "enableAlarm\uff0c\u5f53\u524d\u65f6\u95f4"
				+ dateTimeFormat.format(new Date()));
		refreshNextAlert(context);
	}

	static private void setAlarmEnabled(Context context, int id, boolean enabled) {
		ContentResolver contentResolver = context.getContentResolver();
		// If no row has this id, alarm is null and updateAlarmEnabled returns without writing.
		Alarm alarm = getAlarmById(contentResolver, id);
		updateAlarmEnabled(context, alarm, enabled);
	}

	/**
	 * 保存对应时间的使用默认铃声的快速闹钟
	 * 
	 * @param context
	 * @param timeInMillis
	 * @param enable
	 * @param msg
	 */
	public static void saveAlarmAt(Context context, long timeInMillis,
			boolean enable, String msg) {
		// Quick alarms are type 2 rows matched by hour, minute, exact alarmtime and message.
		// Enabling deletes any matching row, which already triggers a refresh, and then inserts a
		// fresh enabled row. Disabling only sets enabled to 0 on an enabled match, and does
		// nothing if there is none.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(timeInMillis);

		Cursor cursor = null;
		try {
			int hour = c.get(Calendar.HOUR_OF_DAY);
			int minute = c.get(Calendar.MINUTE);

			if (enable) {
				cursor = context.getContentResolver().query(
						Alarm.Columns.uri,
						new String[] { "_id" },
						" hour=? and minutes=? and type=? and alarmtime=? and message=?",
						new String[] { hour + "", minute + "", "2",
								timeInMillis + "", msg }, null);
				if (cursor.moveToFirst()) {
					deleteAlarm(context, cursor.getInt(0));
				}

				Alarm alarm = new Alarm();
				alarm.enabled = true;
				alarm.daysOfWeek = new Alarm.DaysOfWeek(0);
				alarm.hour = hour;
				alarm.minutes = minute;
				alarm.message = msg;
				alarm.sex = 1;
				alarm.follow = 0;
				alarm.type = 2;

				// Passing timeInMillis lets buildAlarmValues store the exact requested instant
				// instead of recomputing it from hour and minute.
				ContentValues values = buildAlarmValues(alarm, timeInMillis);

				System.out.println("\u6dfb\u52a0");
				context.getContentResolver().insert(Alarm.Columns.uri, values);

				refreshNextAlert(context);
			} else {
				cursor = context.getContentResolver().query(
						Alarm.Columns.uri,
						new String[] { "_id" },
						" hour=? and minutes=? and type=? and alarmtime=? and enabled=1 and message=?",
						new String[] { hour + "", minute + "", "2",
								timeInMillis + "", msg }, null);

				if (cursor.moveToFirst()) {
					int queryId = cursor.getInt(0);
					ContentValues values = new ContentValues();
					values.put("enabled", enable ? 1 : 0);
					Uri uri = ContentUris.withAppendedId(
							Alarm.Columns.uri, queryId);
					context.getContentResolver().update(uri, values, null, null);

					refreshNextAlert(context);
				}
			}
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Sets alarm firing at the specified time
	 * 
	 * @param context
	 * @param timeInMillis
	 *            the alarm's time
	 */
	private static void scheduleAlarm(Context context, Alarm alarm,
			long timeInMillis) {
		// The alarm is marshalled from a Parcel into a byte-array extra so the receiver can
		// rebuild it. Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier broadcast for
		// the same action, which keeps one alert pending. Any exception is only logged, and then
		// neither the alarm nor the notification is updated.
		try {

            LocalDataManager localDataManager=LocalDataManager.getInstance(context.getApplicationContext());

			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);

			Intent intent = new Intent("com.veldalin.superdeskclock.ALARM_ALERT");

			Parcel out = Parcel.obtain();
			alarm.writeToParcel(out, 0);
			out.setDataPosition(0);
			intent.putExtra("intent.extra.alarm_raw", out.marshall());

            PendingIntent sender=PendingIntent.getBroadcast(context, 0, intent,
                            PendingIntent.FLAG_CANCEL_CURRENT);
			MyApplication myApp = (MyApplication) context
					.getApplicationContext();
			long nowTime=System.currentTimeMillis();
			Logger.log("receiver", "\u8fd9\u662f\u95f9\u949f\u7684\u65f6\u95f4\u662f"+timeInMillis);

			//MIUI 上六分钟内的闹钟改用本地定时任务
			if(MyApplication.isMiui){
				// When MyApplication.isMiui is set, a target within the next 360000 ms (6 minutes)
				// drops the system broadcast. It instead schedules an AlarmFireTask carrying a
				// Message whose what is 1 and whose data holds the raw bytes and the parcelable
				// alarm. Example: at 12:00, an alarm for 12:04 goes to the local task.
				if(timeInMillis>nowTime&&timeInMillis-nowTime<360000){
					Logger.debug("check", "\u8fd9\u662f\u4e00\u4e2a\u5c0f\u4e8e6\u5206\u949f\u7684MIUI\u95f9\u949f,\u5b9a\u7684\u65f6\u95f4\u662f=="
							+ dateTimeFormat.format(new Date(timeInMillis))+",\u5f53\u524d\u65f6\u95f4\u662f=="+dateTimeFormat.format(new Date()));
					sender.cancel();

                    Message message= localDataManager.obtainMessage();

                    Bundle bundle=new Bundle();
                    message.obj=context;
                    //保存闹钟数据
                    bundle.putByteArray("intent.extra.alarm_raw",
                            out.marshall());

                    //保存闹钟
                    bundle.putParcelable("alarm",
                            alarm);
                    message.setData(bundle);
                    message.what=1;

					//根据系统闹钟时间执行闹钟任务
                    localDataManager.getScheduler().schedule(
                            new AlarmFireTask(timeInMillis,localDataManager,message), new Date(),1);
				}else{
					// Any other time on this branch, including one already past, is registered
					// 360000 ms early; at 12:00, an alarm for 12:30 is set for 12:24.
					am.set(AlarmManager.RTC_WAKEUP, timeInMillis-360000, sender);
					Logger.debug("check", "\u8fd9\u662f\u4e00\u4e2a\u5927\u4e8e6\u5206\u949f\u7684MIUI\u95f9\u949f,\u5b9a\u7684\u65f6\u95f4\u662f=="
							+ dateTimeFormat.format(new Date(timeInMillis))+",\u5f53\u524d\u65f6\u95f4\u662f=="+dateTimeFormat.format(new Date()));
				}
			}else{
				// On other devices the broadcast is set for the exact trigger time.
				am.set(AlarmManager.RTC_WAKEUP, timeInMillis, sender);
				Logger.debug("check", "\u8fd9\u662f\u975eMIUI\u95f9\u949f,\u5b9a\u7684\u65f6\u95f4\u662f=="
						+ dateTimeFormat.format(new Date(timeInMillis))+",\u5f53\u524d\u65f6\u95f4\u662f=="+dateTimeFormat.format(new Date()));
			}

			String timeString = formatNextAlarmText(timeInMillis);

			// The status notification shows the next alarm text built by formatNextAlarmText.
			showStatusNotification(context, true, timeString);
		}catch (Exception e){
			Logger.debug("check", "setAlarm exception ,\u5b9a\u7684\u65f6\u95f4\u662f=="
					+ dateTimeFormat.format(new Date(timeInMillis))+e.getMessage()+",\u5f53\u524d\u65f6\u95f4\u662f=="+dateTimeFormat.format(new Date()));
		}
	}

	static boolean use24HourFormat(Context context) {

		return DateFormat.is24HourFormat(context);
	}

	private static void updateAlarmEnabled(Context context, Alarm alarm,
			boolean enabled) {
		// Enabling rewrites alarmtime, giving a fresh next occurrence for a one-shot alarm and 0
		// for a repeating one, because the stored value may be stale. Disabling writes only the
		// enabled flag and leaves alarmtime as it was.
		if (alarm == null) {
			return;
		}
		ContentResolver contentResolver = context.getContentResolver();
		// If we are enabling the alarm, calculate alarm time since the time
		// value in Alarm may be old.
		long time = 0;
		ContentValues values = new ContentValues(2);
		values.put("enabled", enabled ? 1 : 0);
		if (enabled) {
			// Sets the time in the database.
			if (!alarm.daysOfWeek.isRepeating()) {
				time = AlarmProvider.computeTriggerTime(alarm);
			}
			values.put("alarmtime", time);
		}

		Uri uri = ContentUris.withAppendedId(Alarm.Columns.uri, alarm.id);
		contentResolver.update(uri, values, null, null);
	}

	private static void showStatusNotification(Context context, boolean show,
			String formatTime) {

		// The statusbar preference defaults to 0, so the notification stays hidden unless that
		// value is nonzero; in that case it is cancelled even when show is true.
		SharedPreferences prefs = context.getSharedPreferences(
				"Preferences", context.MODE_PRIVATE);
		// With the preference off, the notification is cancelled.
		boolean shouldShow = prefs.getInt("statusbar", 0) != 0;
		{
			Notification status = new Notification();

			Intent intent = new Intent(context, MainActivity.class);
					intent.setAction(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					// Bring an already running task to the front instead of starting a new one.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);


			// The notification reopens MainActivity. Id 1216 is shared by notify and cancel, so a
			// new call replaces or removes the previous notification.
			PendingIntent p = PendingIntent.getActivity(context, 0, intent, 0);
			status.icon = R.drawable.ic_clock_alarm_selected;
			status.when = System.currentTimeMillis();
			status.setLatestEventInfo(context, "\u8c01\u53eb\u6211\u8d77\u5e8a", formatTime, p);
			status.flags |= Notification.FLAG_NO_CLEAR;

			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			if (show==false || !shouldShow) {
				nm.cancel(1216);
			} else {
				nm.notify(1216, status);
			}
		}
	}

	/**
	 * Updates an existing alarm.
	 * 
	 * @param context
	 *            application context
	 * @param alarm
	 *            the alarm to update.
	 */
	public static long updateAlarm(Context context, Alarm alarm) {
		// Returns the computed next occurrence even for a repeating alarm whose stored alarmtime
		// is 0. The row is addressed by alarm.id, so the id must already exist.
		long time = computeTriggerTime(alarm);

		MyApplication myApp = (MyApplication) context
				.getApplicationContext();

		ContentValues values = buildAlarmValues(alarm, null);
		ContentResolver resolver = context.getContentResolver();
		System.out.println("\u8bbe\u7f6e");
		resolver.update(
				ContentUris.withAppendedId(Alarm.Columns.uri, alarm.id),
				values, null, null);
		Logger.debug("check", "\u8bbe\u7f6e\u95f9\u949f\uff0c\u5f53\u524d\u65f6\u95f4\u662f=="
				+ dateTimeFormat.format(new Date()));
		refreshNextAlert(context);
		return time;
	}

	/**
	 * Queries all enabled alarms
	 * 
	 * @param contentResolver
	 *            provided by caller
	 * @return cursor containing info on all enabled alarms
	 */
	public static Cursor queryEnabledAlarms(ContentResolver contentResolver) {
		// No sort order is given because getNextAlarm compares the times itself.
		return contentResolver.query(Alarm.Columns.uri,
				Alarm.Columns.projection, "enabled=1",
				null, null);
	}

	/**
	 * 根据类型获取开启的闹钟
	 * 
	 * @param resolver
	 * @param type
	 * @return
	 */
	public static Alarm getAlarmOfType(ContentResolver resolver, int type) {
		// Returns the first enabled row of the type. With no order clause, which row comes first
		// among several matches depends on the provider.
		Cursor cursor = resolver.query(Alarm.Columns.uri,
				Alarm.Columns.projection,
				"enabled=? and type=?", new String[] {
						"1", String.valueOf(type) }, null);
		Alarm alarm = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				alarm = new Alarm(cursor);
			}
			cursor.close();
		}
		return alarm;
	}

	/**
	 * Removes any alerts that should have fired
	 * 
	 * @param context
	 *            application context.
	 */
	public static void disableExpiredAlarms(final Context context) {
		// Disables one-shot rows whose stored time has passed without rescheduling anything. Any
		// other enabled row, whether repeating or still in the future, sets hasRepeating and shows
		// the notification with empty text.
		Cursor cur = queryEnabledAlarms(context.getContentResolver());
		long now = System.currentTimeMillis();
		boolean hasRepeating = false;

		if (cur.moveToFirst()) {
			do {
				Alarm alarm = new Alarm(cur);
				if (alarm.alarmTime != 0 && alarm.alarmTime < now) {
					// Disable
					AlarmProvider.updateAlarmEnabled(context, alarm, false);
				} else {
					hasRepeating = true;
				}
			} while (cur.moveToNext());
		}
		cur.close();

		if (hasRepeating) {
			showStatusNotification(context, true, "");
		}
	}

	public static int countAlarms(ContentResolver contentResolver) {
		Cursor cur = null;
		try {
			cur = contentResolver.query(Alarm.Columns.uri,
					Alarm.Columns.projection, null, null, null);
			// The cursor is closed in finally after getCount has produced the return value.
			return cur.getCount();
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
	}

	public static int countRepeatAlarms(ContentResolver contentResolver) {
		Cursor cur = null;
		try {
			cur = contentResolver.query(Alarm.Columns.uri,
					Alarm.Columns.projection, "type=?",
					new String[] { "1" }, null);

			// Counts only type 1 rows, the same filter as queryRepeatAlarms.
			return cur.getCount();
		} finally {
			if (cur != null && !cur.isClosed()) {
				cur.close();
			}
		}
	}

	/**
	 * 设置下一个闹钟,先取消，再设置
	 * 
	 * @param context
	 */
	public static void refreshNextAlert(Context context) {
		System.out.println("setNextAlert");
        // The order matters. Local tasks are cancelled first so an AlarmFireTask left from an
        // earlier choice cannot fire. Then alertPending is reset and the earliest alarm is chosen
        // again.
        LocalDataManager localDataManager=LocalDataManager.getInstance(context.getApplicationContext());

		//尤其重要，先取消所有的闹钟任务，防止期间闹钟任务还没执行到
        localDataManager.cancelScheduledTasks();
		MyApplication.alertPending=false;

		Alarm earliest = getNextAlarm(context);
		if (earliest != null) {
			Logger.debug("check", "setNextAlert\u771f\u6b63\u7684\u5b9a\u95f9\u949f\uff0c\u95f9\u949f\u65f6\u95f4\u662f"
					+ dateTimeFormat.format(new Date(earliest.alarmTime)) + ",\u5f53\u524d\u65f6\u95f4\u662f=="
					+ dateTimeFormat.format(new Date()));
			scheduleAlarm(context, earliest, earliest.alarmTime);
		} else {
			Logger.debug("check", "setNextAlert\u53d6\u6d88\u95f9\u949f,\u5f53\u524d\u65f6\u95f4\u662f=="
					+ dateTimeFormat.format(new Date()));
			// With no enabled alarm left, the system alarm, the notification and the local tasks
			// are all cleared.
			AlarmProvider.cancelNextAlert(context);
		}
	}

	/**
	 * 取消已设置的闹钟广播、状态栏通知和本地闹钟任务
	 * @param context
	 */
    public static void cancelNextAlert(Context context) {
        Logger.debug("check", "\u53d6\u6d88\u4e00\u4e2aPendingIntent=="
                + System.currentTimeMillis());
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // The intent matches the one in scheduleAlarm (same action, request code 0), so
        // getBroadcast finds that PendingIntent and am.cancel removes it.
        Intent intent = new Intent("com.veldalin.superdeskclock.ALARM_ALERT");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pendingIntent);
        showStatusNotification(context, false, "");

        LocalDataManager localDataManager=LocalDataManager.getInstance(context.getApplicationContext());
        localDataManager.cancelScheduledTasks();
    }

	private static void notifyFirstAlarmSet(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("undelprefs",
				Context.MODE_PRIVATE);
		// The flag defaults to true and is committed as false before the broadcast, so only the
		// first call sends the homepage update with success "1".
		boolean first = prefs.getBoolean("first_time_setalarm", true);
		if (first) {
			Editor edit = prefs.edit();
			edit.putBoolean("first_time_setalarm", false);
			edit.putString("success", "1");
			edit.commit();

			Intent intent = new Intent("com.veldalin.alarm.action.update.homepage");
			intent.putExtra("success", "1");
			context.sendBroadcast(intent);
		}
	}

	/**
	 * 删除所有闹钟，并取消已设置的提醒
	 */
	public static void clearAlarms(Context context) {
		// After every row is deleted, nothing is left to schedule, so cancelNextAlert is enough.
		context.getContentResolver().delete(Alarm.Columns.uri, null, null);
		cancelNextAlert(context);
	}

	/** pendingTask 的类型，应用里没有地方执行它 */
	static class AlarmTask implements Runnable {
		public void run() {
		}
	}

	/** MIUI 六分钟内的闹钟：到点把闹钟消息交给 LocalDataManager，只发一次 */
	static class AlarmFireTask extends TimerTask {
		/**
		 * fireAt is the epoch time at which the held Message is released.
		 */
		private final long fireAt;
		private final LocalDataManager localDataManager;
		private final Message message;

		AlarmFireTask(long fireAt, LocalDataManager localDataManager, Message message) {
			this.fireAt = fireAt;
			this.localDataManager = localDataManager;
			this.message = message;
		}

		/**
		 * Each run does nothing until the current time reaches fireAt. It then cancels itself so
		 * later runs stop and the message is sent only once.
		 */
		public void run() {
			if (System.currentTimeMillis() >= fireAt) {
				cancel();
				localDataManager.sendMessage(message);
			}
		}
	}
}
