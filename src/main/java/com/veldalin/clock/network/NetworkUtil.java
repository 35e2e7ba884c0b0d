package com.veldalin.clock.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态：返回 true 表示没有网络
 */
public class NetworkUtil {

	public static boolean isNetworkUnavailable(Context context) {
		NetworkInfo info = getInfo(context);
		return info == null || !info.isConnected();
	}

	/** 没有连上 wifi 时返回 true */
	public static boolean isWifiUnavailable(Context context) {
		NetworkInfo info = getInfo(context);
		return info == null || !info.isConnected() || info.getType() != ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}
}
