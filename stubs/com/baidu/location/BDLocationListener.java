/* Stand-in for Baidu location's listener: receives the fixes that LocationClient reports. */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
