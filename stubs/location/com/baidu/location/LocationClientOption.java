/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no package registry serves.
 * Only the members this app calls; positions come from Android's LocationManager.
 */
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy
	}

	LocationMode mMode = LocationMode.Hight_Accuracy;
	String mCoorType;
	int mScanSpan;
	boolean mNeedAddress;

	public void setLocationMode(LocationMode mode) {
		mMode = mode;
	}

	/** The stand-in passes positions on as the device gives them, in any coordinate type. */
	public void setCoorType(String coorType) {
		mCoorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		mScanSpan = scanSpan;
	}

	public void setIsNeedAddress(boolean needAddress) {
		mNeedAddress = needAddress;
	}
}
