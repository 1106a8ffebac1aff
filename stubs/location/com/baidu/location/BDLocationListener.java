/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no package registry serves.
 * Only the members this app calls; positions come from Android's LocationManager.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
