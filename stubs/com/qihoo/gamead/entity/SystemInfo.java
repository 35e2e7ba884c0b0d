/* Stand-in for the Qihoo ad SDK's system info handed to its ad pages. */
package com.qihoo.gamead.entity;

public class SystemInfo {
	public String deviceId;
}
