package com.android.superdeskclock;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;

import com.android.superdeskclock.expand.ClockFullScreen;
import com.veldalin.clock.activity.MainActivity;
import com.veldalin.clock.activity.R;
import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.chat.util.NotificationHelper;
import com.veldalin.clock.util.Logger;
import com.veldalin.clock.util.PrefsUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 闹铃接收器。 该类的实现用于接收闹铃触发广播、启动闹钟响起界面。
 */
public class AlarmReceiver extends BroadcastReceiver{
	static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	int alarmKind = 6;
	
	Context appContext;
	
	Handler handler = new AlarmReceiverHandler(this);
	
	@Override
	public void onReceive(Context context, Intent intent) {
		appContext = context;
		Logger.debug("check","onReceive"+"当前时间"+dateFormat.format(new Date()));
		
		final String action = intent.getAction();
		
		// 闹铃提示音关闭时，弹出通知栏信息
		if ("com.veldalin.alarm_killed".equals(action)) {
			// This branch has no return. After the notification it still falls through to the
			// raw-alarm handling, which returns quietly if that extra is absent.
			showSilencedNotification(context, (Alarm) intent.getParcelableExtra("intent.extra.alarm"),
					intent.getIntExtra("alarm_killed_timeout", -1));
			Logger.debug("check","ALARM_KILLED"+"当前时间"+dateFormat.format(new Date()));
		} else if ("com.veldalin.cancel_snooze".equals(action)) {
			// Cancelling a snooze only clears the stored snooze time (-1 id, -1 time) and never
			// rings.
			AlarmProvider.clearAlarmTime(context, -1, -1L);
			Logger.debug("check","CANCEL_SNOOZE"+"当前时间"+dateFormat.format(new Date()));
			return;
		}
		
		// 表明只是收到了闹铃广播，此时要启动闹铃服务
		final byte[] data = intent.getByteArrayExtra("intent.extra.alarm_raw");
		Alarm alarm = null;
		
		// The raw extra holds marshalled Parcel bytes, so the Alarm is rebuilt from them. Without
		// these bytes the alarm stays null and the broadcast is ignored.
		if (data != null) {
			Parcel in = Parcel.obtain();
			in.unmarshall(data, 0, data.length);
			// unmarshall leaves the read position at the end, so it must be reset to 0 before
			// createFromParcel or the read starts past the data.
			in.setDataPosition(0);
			alarm = Alarm.CREATOR.createFromParcel(in);
			in.recycle();
			Logger.debug("check","data != null"+"当前时间"+dateFormat.format(new Date()));
		}
		
		if (alarm == null) {
			Logger.debug("check","alarm为null"+dateFormat.format(new Date()));
			return;
		}
		
		this.alarmKind = alarm.type;// 保存该闹铃的类型
		
		final long now = System.currentTimeMillis();
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SSS aaa");

		// Alarms delivered more than 30 minutes (1800000 ms) after their scheduled time are
		// dropped, and only the next alert is scheduled.
		if (now > alarm.alarmTime + 1800000L) {
			AlarmLog.log("AlarmReceiver ignoring stale alarm");
			System.out.println("第二次------------");
			Logger.debug("check","now > alarm.time + STALE_WINDOW * 1000"+"当前时间"+dateFormat.format(new Date()));

			// Refresh the alert.
			AlarmProvider.refreshNextAlert(context);
			return;
		}

		Logger.log("receiver", "收到要闹铃的消息了...........");
		MyApplication app = (MyApplication) context.getApplicationContext();
		boolean isSixInner = intent.getBooleanExtra("sixinner", false);
		 Logger.debug("check","当前时间"+dateFormat.format(new Date())+"闹铃时间是====" + dateFormat.format(new Date(alarm.alarmTime)));
		// When the app is not running, an alarm delivered before its time is discarded and
		// rescheduled instead of ringing early.
		if (!MyApplication.isAppRunning && (now < alarm.alarmTime) ) {
			Logger.debug("check","魅族提前响了，drop掉，重新计算");
			AlarmProvider.refreshNextAlert(context);
			return;
		}
		// With the app not running, type 3 alarms never open the alarm screen. They are either
		// skipped, when a call came in under 2 minutes (120000 ms) ago, or shown as a
		// notification. Every path reschedules the next alert.
		if (!MyApplication.isAppRunning && alarm.type == 3) {
			String lastTimeCallTime = PrefsUtil.getLastCallTime(context);
			if (lastTimeCallTime != null) {
				// The stored call time must be numeric epoch milliseconds; otherwise parseLong
				// throws out of onReceive.
				long time = Long.parseLong(lastTimeCallTime);
				if ((now - time) < 2 * 60 * 1000) {
					Logger.debug("check","两分钟以内有人来过电话，不响铃");
					AlarmProvider.refreshNextAlert(context);
					return;
				} else {
					Logger.debug("check","两分钟以内没有人来过电话，显示通知");
					showAlarmNotification(appContext);
					// 设置下一次闹铃
					AlarmProvider.refreshNextAlert(context);
					return;
				}
			} else {
				Logger.debug("check","两分钟以内没有人来过电话，显示通知");
				showAlarmNotification(appContext);
				// 设置下一次闹铃
				AlarmProvider.refreshNextAlert(context);
				return;
			}
		}
		
		// Only a running app without the "sixinner" flag hands off to a thread. All other cases
		// reach startAlarmScreen directly.
		if (MyApplication.isAppRunning && !isSixInner) {
			// 交给线程处理闹铃
			Logger.log(new StringBuilder().append("alarm时间==").append(alarm.alarmTime).append("alarmLabel==")
					.append(alarm.message).toString());
			Thread startThread = new AlarmStartThread(this, alarm, data);
			Logger.log(new StringBuilder().append("线程启动之前").append(System.currentTimeMillis()).toString());
			startThread.start();
			Logger.log(new StringBuilder().append("线程启动之后").append(System.currentTimeMillis()).toString());
			return;
		}
		
		//没有打开应用程序的话，这里就会直接启动alarm界面。
		startAlarmScreen(context, alarm, data);
	}
	/**
	 * Order matters: system dialogs are closed, the previous alarm state is released and music is
	 * stopped before the new alarm thread and screen start.
	 */
	private void startAlarmScreen(Context context, Alarm alarm, byte[] raw) {
		//先讲所有打开的对话框和其他音频清理一下
		context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		Logger.log(new StringBuilder().append("我的闹钟来了===闹钟时间是:").append(dateFormat.format(new Date())).toString());
		MyApplication app = (MyApplication) context.getApplicationContext();
		//闹钟响铃的时候，就要把该释放的都释放了。
		app.releaseAlarmState();
		Logger.log(new StringBuilder().append("清理前一个闹铃之后==").append(System.currentTimeMillis()).toString());
		Intent stopMusic = new Intent("service.play.music");
		stopMusic.putExtra("dowhat", 8);
		stopMusic.setPackage(context.getPackageName());
		context.startService(stopMusic);
		try {
			Thread thread = new ReadyAlarmThread(this, context, alarm);
			thread.start();
		Intent intent = new Intent(context, ClockFullScreen.class);
		intent.putExtra("intent.extra.alarm", alarm);
		// NEW_TASK is required because this starts an activity from a non-activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		context.startActivity(intent);
		Logger.log(new StringBuilder().append("启动闹铃界面==").append(System.currentTimeMillis()).toString());
		}catch(Exception e){
			Logger.debug("check","readyAlarm end exception"+"当前时间"+dateFormat.format(new Date())+e.getMessage());
		}
	
	}
	
	//当没有运行应用程序的时候显示消息。 
	final void showAlarmNotification(Context context){
		Intent alarmActive = new Intent(context, MainActivity.class);
		String ticker = context.getResources().getString(R.string.notify_ticker);
		String title = context.getResources().getString(R.string.notify_title);
		String content = context.getResources().getString(R.string.notify_content);
		NotificationHelper.show(alarmActive, context, R.drawable.ic_clock_alarm_selected, ticker, title, content, 101,
				0, false);
	}
	private NotificationManager getNotificationManager(Context context) {
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * Display a silent alarm notification when a silent alarm is fired.
	 * 
	 * @param context
	 *            application context
	 * @param alarm
	 *            the alarm
	 * @param timeout
	 *            the amount of minutes before this alarm will time out
	 */
	private void showSilencedNotification(Context context, Alarm alarm, int timeout) {
		NotificationManager nm = getNotificationManager(context);
		
		if (alarm == null) {
			AlarmLog.log("Cannot update notification for killer callback");
			return;
		}
		
		// Setup the intent to show the alarm
		Intent clockIntent = new Intent(context, MainActivity.class);
		clockIntent.putExtra("alarm_id", alarm.id);
		
		// alarm.id serves as both request code and notification id, so each alarm keeps its own
		// pending intent and a repeat replaces its earlier notification.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, alarm.id, clockIntent, 0);
		
		String title = alarm.getDisplayName(context);
		Notification n = new Notification(R.drawable.stat_notify_alarm, title, alarm.alarmTime);
		n.setLatestEventInfo(context, title,
				context.getString(R.string.alarm_alert_alert_silenced, timeout), pendingIntent);
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		nm.cancel(alarm.id);
		nm.notify(alarm.id, n);
	}

	/** 在主线程打开响铃界面 */
	static class AlarmReceiverHandler extends Handler {
		private final AlarmReceiver receiver;

		AlarmReceiverHandler(AlarmReceiver receiver) {
			super(Looper.getMainLooper());
			this.receiver = receiver;
		}

		@Override
		public void handleMessage(Message msg) {
			receiver.startAlarmScreen(receiver.appContext, (Alarm) msg.obj,
					msg.getData().getByteArray("intent.extra.alarm_raw"));
		}
	}

	/** 应用在运行时：等到闹钟时间，再交给 handler 打开响铃界面 */
	static class AlarmStartThread extends Thread {
		private final AlarmReceiver receiver;
		private final Alarm alarm;
		private final byte[] raw;

		AlarmStartThread(AlarmReceiver receiver, Alarm alarm, byte[] raw) {
			this.receiver = receiver;
			this.alarm = alarm;
			this.raw = raw;
		}

		@Override
		public void run() {
			long wait = alarm.alarmTime - System.currentTimeMillis();
			if (wait > 0) {
				try {
					sleep(wait);
				} catch (InterruptedException e) {
					return;
				}
			}
			Message msg = receiver.handler.obtainMessage(1, alarm);
			msg.getData().putByteArray("intent.extra.alarm_raw", raw);
			receiver.handler.sendMessage(msg);
		}
	}

	/** 响铃：单次闹钟响过即关闭，排下一次闹钟，再启动闹铃服务 */
	static class ReadyAlarmThread extends Thread {
		private final Context context;
		private final Alarm alarm;

		ReadyAlarmThread(AlarmReceiver receiver, Context context, Alarm alarm) {
			this.context = context;
			this.alarm = alarm;
		}

		@Override
		public void run() {
			if (alarm.daysOfWeek.isRepeating()) {
				AlarmProvider.refreshNextAlert(context);
			} else {
				AlarmProvider.enableAlarm(context, alarm.id, false);
			}
			Intent ring = new Intent(context, AlarmKlaxon.class);
			ring.putExtra("intent.extra.alarm", alarm);
			context.startService(ring);
		}
	}
}
