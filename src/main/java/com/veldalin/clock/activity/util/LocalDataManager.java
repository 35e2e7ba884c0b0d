/*
 * Singleton Handler on the main Looper that owns a daemon Timer for scheduled tasks and turns
 * messages with what 1 into an alarm broadcast. Callers schedule work on the Timer from
 * getScheduler and send what-1 messages carrying the alarm bytes; clear drops both.
 */
package com.veldalin.clock.activity.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Timer;

/**
 * MIUI 上六分钟内的闹钟：本地定时任务和到点后重新发出闹钟广播
 */
public class LocalDataManager extends Handler {
	private static LocalDataManager instance;
	private final Context context;
	private Timer scheduler = new Timer(true);

	private LocalDataManager(Context context) {
		super(Looper.getMainLooper());
		this.context = context;
	}

	public static synchronized LocalDataManager getInstance(Context context) {
		if (instance == null) {
			// The application context is kept, so the singleton does not hold on to whichever
			// Activity first asked for it.
			instance = new LocalDataManager(context.getApplicationContext());
		}
		return instance;
	}

	public synchronized Timer getScheduler() {
		return scheduler;
	}

	/** 取消定时任务，之后仍可再安排新的任务 */
	public synchronized void cancelScheduledTasks() {
		scheduler.cancel();
		// A cancelled Timer rejects new tasks, so a fresh daemon Timer replaces it; callers must
		// fetch it again through getScheduler rather than keep the old one.
		scheduler = new Timer(true);
	}

	/** 退出登录时清除待响的本地闹钟 */
	public void clear() {
		cancelScheduledTasks();
		removeMessages(1);
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			Intent intent = new Intent("com.veldalin.superdeskclock.ALARM_ALERT");
			intent.putExtra("intent.extra.alarm_raw", msg.getData().getByteArray("intent.extra.alarm_raw"));
			intent.putExtra("sixinner", true);
			context.sendBroadcast(intent);
		}
	}
}
