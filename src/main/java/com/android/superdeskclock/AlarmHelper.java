/*
 * A single static entry point that forwards to AlarmProvider.refreshNextAlert with the given
 * context.
 */
package com.android.superdeskclock;

import android.content.Context;

/**
 * 叫醒模式改变后重排闹钟，让下一次闹钟带上新的设置。
 */
public class AlarmHelper {

	public static void updateAlarm(Context context) {
		AlarmProvider.refreshNextAlert(context);
	}
}
