/*
 * Immutable record tying a request path and its JSON response to the user id it was fetched for.
 */
package com.veldalin.clock.cache;

/**
 * 接口返回数据的本地缓存行（AlarmDbHelper.saveCache）
 */
public class WakeupCache {
	public final String path;
	public final String json;
	public final int userId;

	public WakeupCache(String path, String json, int userId) {
		this.path = path;
		this.json = json;
		this.userId = userId;
	}
}
