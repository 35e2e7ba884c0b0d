package com.veldalin.clock.utils;

import android.content.Context;

import com.veldalin.clock.db.AlarmDbHelper;
import com.veldalin.clock.db.AlarmInfo;
import com.veldalin.clock.record.RecordPaths;
import com.veldalin.clock.util.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载叫醒声音并存下来
 */
public class MusicSaver {

	/** 下载到叫醒声音目录（文件名是 alarmId），成功后存一行 */
	public void save(AlarmInfo alarm, Context context) {
		if (!SdCardUtil.isAvailable()) {
			return;
		}
		String path = new File(RecordPaths.getAlarmMusicDir(), String.valueOf(alarm.getAlarmId())).getPath();
		if (download(alarm.getAlarmUrl(), path)) {
			alarm.setMusicPath(path);
			AlarmDbHelper.getInstance(context.getApplicationContext()).saveFriendAlarm(alarm);
		}
	}

	/** GET url 存到 path；失败时删掉不完整的文件 */
	public static boolean download(String url, String path) {
		HttpURLConnection connection = null;
		BufferedInputStream in = null;
		FileOutputStream out = null;
		boolean ok = false;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			in = new BufferedInputStream(connection.getInputStream());
			out = new FileOutputStream(path);
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			ok = true;
		} catch (IOException e) {
			Logger.log("musicdownload", "下载失败 " + url + " " + e);
		} finally {
			close(connection, in, out);
		}
		if (!ok) {
			new File(path).delete();
		}
		return ok;
	}

	public static void close(HttpURLConnection connection, BufferedInputStream in, FileOutputStream out) {
		try {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {
		}
		if (connection != null) {
			connection.disconnect();
		}
	}
}
