/*
 * Decides from the device's current date, in its default time zone, whether the Christmas feature
 * is on.
 */
package com.veldalin.clock.activity.util;

import java.util.Calendar;

/**
 * 圣诞活动开关
 */
public class FeatureFlags {

	/**
	 * 12 月 20 日起是圣诞活动期；untilYearEnd 为 true 时到 12 月 31 日，否则到圣诞节（25 日）为止
	 */
	public static boolean isChristmasEnabled(boolean untilYearEnd) {
		Calendar c = Calendar.getInstance();
		int day = c.get(Calendar.DAY_OF_MONTH);
		// On day 28 of December the result equals untilYearEnd; in any month other than December
		// it is always false.
		return c.get(Calendar.MONTH) == Calendar.DECEMBER && day >= 20 && (untilYearEnd || day <= 25);
	}
}
