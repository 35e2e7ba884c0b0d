package com.veldalin.clock.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeFormatter {

	/** 毫秒时间转成 "yyyy-MM-dd HH:mm" */
	public static String format(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(ms));
	}
}
