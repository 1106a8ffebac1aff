/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no package registry serves.
 * Only the members this app calls; positions come from Android's LocationManager.
 */
package com.baidu.location;

public class LocationClientOption {
	public enum LocationMode {
		Hight_Accuracy
	}

	int mScanSpan;

	/** The stand-in takes what the device gives, in any mode. */
	public void setLocationMode(LocationMode mode) {
	}

	/** The stand-in passes positions on as the device gives them, in any coordinate type. */
	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
		mScanSpan = scanSpan;
	}

	/** The stand-in gives no addresses. */
	public void setIsNeedAddress(boolean needAddress) {
	}
}
