/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no package registry serves.
 * Only the members this app calls; positions come from Android's LocationManager (GPS provider),
 * and each one is handed to the registered listeners on the main thread.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final LocationManager mManager;
	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
	private LocationClientOption mOption = new LocationClientOption();
	private boolean mStarted = false;

	private final LocationListener mDeviceListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		mManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void start() {
		if (mStarted) {
			return;
		}
		mManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mOption.mScanSpan, 0,
				mDeviceListener, Looper.getMainLooper());
		mStarted = true;
	}

	public void stop() {
		mManager.removeUpdates(mDeviceListener);
		mStarted = false;
	}

	/** Hands the device's last known position, if any, to the listeners. */
	public void requestLocation() {
		if (mStarted) {
			deliver(mManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
		}
	}

	private void deliver(Location location) {
		if (location == null) {
			return;
		}
		BDLocation bdLocation = new BDLocation(location);
		for (BDLocationListener l : mListeners) {
			l.onReceiveLocation(bdLocation);
		}
	}
}
