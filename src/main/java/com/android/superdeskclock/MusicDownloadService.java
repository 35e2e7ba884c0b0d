/*
 * Handles start commands that carry dowhat 1 and ignores all others. Cache cleanup runs on
 * MyApplication's executor whether or not the device is online. The three download steps run only
 * when the network check passes. They use the sex, downtype and follow extras; sex and follow
 * default to the stored settings and downtype defaults to 0.
 */
package com.android.superdeskclock;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.veldalin.clock.application.MyApplication;
import com.veldalin.clock.network.NetworkUtil;
import com.veldalin.clock.util.Logger;
import com.veldalin.clock.util.PrefsUtil;

/**
 * 叫醒声音的下载服务（action "download.music"）。dowhat 1：清理过期的声音，下载陌生人的叫醒声音、
 * 好友的声音和每日音乐。sex、follow 不带时用随机模式的设置；opportunity 是调用的时机（2 平时，4 响铃后）。
 */
public class MusicDownloadService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null || intent.getIntExtra("dowhat", 0) != 1) {
			return START_NOT_STICKY;
		}
		Logger.log("musicdownload", "下载服务，时机 " + intent.getIntExtra("opportunity", 0));
		final MusicManager manager = new MusicManager(this);
		MyApplication.execute(new Runnable() {
			public void run() {
				manager.cleanMusicCache();
			}
		});
		if (NetworkUtil.isNetworkUnavailable(this)) {
			return START_NOT_STICKY;
		}
		manager.startMusicDownload(intent.getIntExtra("sex", PrefsUtil.getAlarmSex(this)),
				intent.getIntExtra("downtype", 0), intent.getIntExtra("follow", PrefsUtil.getFollowState(this)));
		manager.downloadFriendMusic();
		manager.fetchDailyMusicIfNeeded();
		return START_NOT_STICKY;
	}
}
