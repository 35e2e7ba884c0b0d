/* Stand-in for Baidu location's options: accepted and ignored, Android's LocationManager has no such settings. */
package com.baidu.location;

public class LocationClientOption {
	public void setCoorType(String coorType) {
	}

	public void setServiceName(String serviceName) {
	}

	public void setPriority(int priority) {
	}

	public void setAddrType(String addrType) {
	}
}
