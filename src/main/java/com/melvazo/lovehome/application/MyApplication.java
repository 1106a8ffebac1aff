/*
 * Creates the process-wide Baidu location client on start and keeps the latest latitude and
 * longitude as strings in public fields that screens read. The client is created and given its
 * listener here, but it is not started here.
 */
package com.melvazo.lovehome.application;

import android.app.Application;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

public class MyApplication extends Application {

	public LocationClient mLocationClient;
	/**
	 * Both coordinates stay empty strings until the first non-null location arrives.
	 */
	public String mLat = "";	//纬度
	public String mLon = "";	//经度

	@Override
	public void onCreate() {
		super.onCreate();
		mLocationClient = new LocationClient(getApplicationContext());
		mLocationClient.registerLocationListener(new MyLocationListener());
	}

	/**
	 * 定位结果回调, 保存最新的经纬度
	 */
	public class MyLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null) {
				return;
			}
			// String.valueOf of the double, so a latitude of 30.2741 is stored as "30.2741".
			mLat = String.valueOf(location.getLatitude());
			mLon = String.valueOf(location.getLongitude());
		}
	}
}
