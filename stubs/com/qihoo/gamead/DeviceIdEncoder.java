/* Stand-in for the Qihoo ad SDK's device id encoder: the ad service is not rebuilt, the id is passed on as it is. */
package com.qihoo.gamead;

public class DeviceIdEncoder {
	public static String encode(String deviceId) {
		return deviceId == null ? "" : deviceId;
	}
}
