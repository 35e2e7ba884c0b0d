package com.veldalin.clock.utils;

public class StringUtil {

	public static boolean isNotEmpty(String s) {
		return s != null && s.length() > 0;
	}
}
