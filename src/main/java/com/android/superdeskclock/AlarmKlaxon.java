/*
 * Plays and vibrates for a ringing alarm from onStartCommand, keeping the current MediaPlayer and
 * the last alarm in fields across commands. Every start path calls stop() first, which releases
 * the player, cancels vibration and removes the pending timeout, so a new command never overlaps
 * the previous one. The timeout runnable stops everything, reports the alarm in a broadcast and
 * ends the service.
 */
package com.android.superdeskclock;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;

import com.android.superdeskclock.expand.ClockFullScreen;

/**
 * 闹铃服务。dowhat：10 循环播放 path，8 停止，4 暂停（start=0）或继续，3 停止并退出。
 * 不带 dowhat：带着闹钟（响铃时）开始振动并计时；什么都不带（小睡的 PendingIntent）则重新打开响铃界面。
 * 响铃 10 分钟无人处理时停止，并发出 com.veldalin.alarm_killed 广播。
 */
public class AlarmKlaxon extends Service {
	static final int TIMEOUT_MINUTES = 10;

	/**
	 * Last alarm seen, kept so that a later start without extras can reopen the ringing screen for
	 * it.
	 */
	Alarm alarm;
	MediaPlayer player;
	final Handler handler = new Handler();
	final Runnable killer = new Runnable() {
		public void run() {
			stop();
			Intent killed = new Intent("com.veldalin.alarm_killed");
			killed.putExtra("intent.extra.alarm", alarm);
			killed.putExtra("alarm_killed_timeout", TIMEOUT_MINUTES);
			sendBroadcast(killed);
			stopSelf();
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent yields -1 and falls to the default branch, which then stops the service
		// unless an alarm is remembered.
		int dowhat = intent == null ? -1 : intent.getIntExtra("dowhat", -1);
		Alarm ringing = intent == null ? null : (Alarm) intent.getParcelableExtra("intent.extra.alarm");
		AlarmLog.log("AlarmKlaxon dowhat " + dowhat);
		switch (dowhat) {
		case 10:
			stop();
			// This path reads the extra key alarm, not intent.extra.alarm as the other paths do.
			if (intent.getParcelableExtra("alarm") != null) {
				alarm = (Alarm) intent.getParcelableExtra("alarm");
			}
			try {
				player = new MediaPlayer();
				player.setAudioStreamType(AudioManager.STREAM_ALARM);
				player.setDataSource(this, Uri.parse(intent.getStringExtra("path")));
				player.setLooping(true);
				player.prepare();
				player.start();
			} catch (Exception e) {
				// A failed prepare or start is only logged, and the service keeps running.
				AlarmLog.log("AlarmKlaxon play failed " + e);
			}
			break;
		case 8:
			stop();
			break;
		case 4:
			if (player != null) {
				if (intent.getIntExtra("start", 0) == 0) {
					player.pause();
				} else {
					player.start();
				}
			}
			break;
		case 3:
			stop();
			stopSelf();
			break;
		default:
			if (ringing == null && alarm != null) {
				// 小睡结束：带着原来的闹钟重新打开响铃界面
				Intent screen = new Intent(this, ClockFullScreen.class);
				screen.putExtra("intent.extra.alarm", alarm);
				screen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				startActivity(screen);
				ringing = alarm;
			}
			if (ringing == null) {
				stopSelf();
				break;
			}
			stop();
			alarm = ringing;
			if (ringing.vibrate) {
				((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(new long[] { 500, 500 }, 0);
			}
			// 10 minutes is 600000 ms; because stop() above removed any earlier timer, each ring
			// restarts the full timeout.
			handler.postDelayed(killer, TIMEOUT_MINUTES * 60000L);
		}
		return START_NOT_STICKY;
	}

	void stop() {
		handler.removeCallbacks(killer);
		((Vibrator) getSystemService(VIBRATOR_SERVICE)).cancel();
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}
}
