/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no package registry serves.
 * Only the members this app calls; positions come from Android's LocationManager.
 */
package com.baidu.location;

import android.location.Location;

public class BDLocation {
	private final double mLatitude;
	private final double mLongitude;

	BDLocation(Location location) {
		mLatitude = location.getLatitude();
		mLongitude = location.getLongitude();
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}
}
