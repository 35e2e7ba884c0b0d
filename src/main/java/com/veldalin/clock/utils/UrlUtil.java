package com.veldalin.clock.utils;

public class UrlUtil {

	/** 地址最后一段（去掉 ? 之后的参数） */
	public static String getFileName(String url) {
		int q = url.indexOf('?');
		if (q >= 0) {
			url = url.substring(0, q);
		}
		return url.substring(url.lastIndexOf('/') + 1);
	}
}
