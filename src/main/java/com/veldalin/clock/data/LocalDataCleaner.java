/*
 * Deletes the files directly inside three external-storage directories: downloaded alarm music,
 * ringtones and the wechat music folder under the storage root. It does nothing when storage is
 * unavailable.
 */
package com.veldalin.clock.data;

import android.content.Context;

import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.record.RecordPaths;
import com.veldalin.clock.utils.SdCardUtil;

import java.io.File;

/**
 * 退出登录时删除 SD 卡上下载的叫醒声音和铃声
 */
public class LocalDataCleaner {
	private final Context context;

	public LocalDataCleaner(Context context) {
		this.context = context;
	}

	public void clean() {
		if (!SdCardUtil.isAvailable()) {
			return;
		}
		String[] dirs = { RecordPaths.getAlarmMusicDir(), RecordPaths.getRingDir(),
				SdCardUtil.getRootPath() + UrlBuilder.wechatMusicDir };
		for (String dir : dirs) {
			File[] files = new File(dir).listFiles();
			// listFiles returns null for a missing or unreadable directory, which is skipped;
			// subdirectories go only if already empty, because File.delete does not recurse.
			if (files != null) {
				for (File f : files) {
					f.delete();
				}
			}
		}
	}
}
