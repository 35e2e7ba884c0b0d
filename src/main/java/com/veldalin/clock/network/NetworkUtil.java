package com.veldalin.clock.network;

import android.content.Context;

import com.veldalin.clock.util.DeviceUtils;

/**
 * 网络状态：返回 true 表示没有网络
 */
public class NetworkUtil {

	public static boolean isNetworkUnavailable(Context context) {
		return DeviceUtils.getNetworkType(context) == -1;
	}

	/** 没有连上 wifi 时返回 true */
	public static boolean isWifiUnavailable(Context context) {
		return !DeviceUtils.isWifi(context);
	}
}
