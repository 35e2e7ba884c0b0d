/*
 * Helpers that format message times and URL-encode chat text.
 */
package com.veldalin.clock.chart;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 聊天消息里的文字
 */
public class TextCodec {

	/** 消息时间，如 "06-01 08:30" */
	public static String formatTime(long time) {
		// Uses the default time zone and locale; a new formatter is built on each call, so no
		// SimpleDateFormat instance is shared between threads.
		return new SimpleDateFormat("MM-dd HH:mm").format(new Date(time));
	}

	/** 消息的发送者帐号按 UTF-8 做 URL 编码 */
	public static String encode(String text) {
		// null passes straight through as null, and Java always supports UTF-8, so the catch
		// branch does not run.
		if (text == null) {
			return null;
		}
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		}
	}
}
