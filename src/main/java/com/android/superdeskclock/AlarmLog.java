/*
 * Writes alarm messages to the Android log at verbose level under the tag AlarmClock.
 */
package com.android.superdeskclock;

import android.util.Log;

/** 闹钟部分的日志 */
public class AlarmLog {

	public static void log(String msg) {
		Log.v("AlarmClock", msg);
	}
}
