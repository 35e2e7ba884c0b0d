/* Stand-in for Umeng update's result listener: receives the status of an update check. */
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
