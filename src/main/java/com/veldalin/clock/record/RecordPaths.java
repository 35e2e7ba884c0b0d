package com.veldalin.clock.record;

import com.veldalin.clock.activity.util.UrlBuilder;
import com.veldalin.clock.utils.SdCardUtil;

/**
 * 录音和铃声在 SD 卡上的目录
 */
public class RecordPaths {

	/** 新录音的编号（当前毫秒数） */
	public static String getRecordId() {
		return String.valueOf(System.currentTimeMillis());
	}

	/** 下载的闹钟声音，文件名是闹钟 id */
	public static String getAlarmMusicDir() {
		return SdCardUtil.getOrCreateDir(SdCardUtil.getRootPath() + UrlBuilder.musicDir).getPath();
	}

	/** 收藏的铃声，文件名是铃声 id */
	public static String getRingDir() {
		return SdCardUtil.getOrCreateDir(SdCardUtil.getRootPath() + "/" + UrlBuilder.APP_DIR + "/ring").getPath();
	}
}
