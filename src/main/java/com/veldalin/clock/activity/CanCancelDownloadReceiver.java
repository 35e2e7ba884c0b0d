/*
 * Reacts to three alarm-changed broadcast actions by asking the music download service to fetch
 * the server wake-up sound, but only when the stored mode is 100. The request is handed to
 * MyApplication.execute inside MusicDownloadRunnable. The runnable builds the same
 * package-restricted "download.music" intent as Base_MainActivity.startMusicDownload, without its
 * 7-to-10 hour check.
 */
package com.veldalin.clock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.util.Logger;
import com.veldalin.clock.util.PrefsUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CanCancelDownloadReceiver extends BroadcastReceiver {
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	@Override
	public void onReceive(Context context, Intent intent) {
		
		
		String action = intent.getAction();
		if (action == null) {
			return;
		}

		// 只处理闹钟变更的广播
		if (!(action.equals("com.alarm.changed_0")
				|| action.equals("com.alarm.changed_1") || action
					.equals("com.alarm.changed_2"))) {
			return;
		}
		int mode = PrefsUtil.getMode(context);

		Logger.debug("musicdownload","====================server"
				+"server"
				+"server"
				+"server"
				+"push接到通知，准备服务器铃声下载,当前时间是=="
				+sdf.format(new Date()));
		
		// 可以下载本次声音
		if (mode == 100) {
			// For any other mode the broadcast is only logged.
			MyApplication.execute(new MusicDownloadRunnable(this, context));
		}
	}

	/** 交给下载服务下载服务器上的叫醒声音 */
	static class MusicDownloadRunnable implements Runnable {
		private final Context context;

		MusicDownloadRunnable(BroadcastReceiver receiver, Context context) {
			// Keeps the application context rather than the one passed to onReceive.
			this.context = context.getApplicationContext();
		}

		public void run() {
			Intent i = new Intent("download.music");
			i.putExtra("dowhat", 1);
			i.putExtra("opportunity", 2);
			i.setPackage(context.getPackageName());
			context.startService(i);
		}
	}
}
