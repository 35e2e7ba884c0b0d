package com.veldalin.clock.chart;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 聊天消息里的文字
 */
public class TextCodec {

	/** 消息时间，如 "06-01 08:30" */
	public static String formatTime(long time) {
		return new SimpleDateFormat("MM-dd HH:mm").format(new Date(time));
	}
}
