/*
 * Home screen shown once a community is chosen. On creation it sets up Cache and DiskStorage with
 * the application context and fetches the community name for the stored token and CID. The name
 * goes into the title, the preferences and the static COMMUNITY. It also configures and starts the
 * location client owned by MyApplication, which onDestroy stops again. Tiles open feature
 * activities through onClick.
 */
package com.melvazo.lovehome;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.location.LocationClientOption.LocationMode;
import com.melvazo.lovehome.application.MyApplication;
import com.melvazo.lovehome.base.BaseActivity;
import com.melvazo.lovehome.cache.Cache;
import com.melvazo.lovehome.data.Storage.DiskStorage;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements OnClickListener {
	private RelativeLayout mRlpro;
	private RelativeLayout mRlLive;
	private LinearLayout mLlNaber;
	private RelativeLayout mRlMail;
	private RelativeLayout mRlDec;
	private RelativeLayout mRlNearBy;
	private RelativeLayout mRlPerson;
	private TextView mTvName;
	//定位相关
	private LocationClient mLocationClient;
	/**
	 * Coordinate type passed to setCoorType.
	 */
	private String tempcoor="gcj02";
	private LocationMode tempMode = LocationMode.Hight_Accuracy;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		Cache.newInstance(getApplicationContext());
		DiskStorage.newInstance(getApplicationContext());
		

		
		mTvName = (TextView) findViewById(R.id.tv_name);
		mRlpro = (RelativeLayout) findViewById(R.id.rl_wuye);
		mRlLive = (RelativeLayout) findViewById(R.id.rl_shenghuo);
		mLlNaber = (LinearLayout) findViewById(R.id.ll_linjuquan);
		mRlMail = (RelativeLayout) findViewById(R.id.rl_shangcheng);
		mRlDec = (RelativeLayout) findViewById(R.id.rl_zhuangshi);
		mRlNearBy = (RelativeLayout) findViewById(R.id.rl_fujin);
		mRlPerson = (RelativeLayout) findViewById(R.id.rl_gerenzhongxin);

		mRlpro.setOnClickListener(this);
		mRlLive.setOnClickListener(this);
		mLlNaber.setOnClickListener(this);
		mRlMail.setOnClickListener(this);
		mRlDec.setOnClickListener(this);
		mRlNearBy.setOnClickListener(this);
		mRlPerson.setOnClickListener(this);
		
		// CID was set by LoginActivity from preferences or by FindActivity after a pick, before
		// this screen opened.
		String url = WEB_ROOT + "community/community_info"+"?token="+getToken()+
				"&cid="+CID;
		mAQuery.show(mProgress);
		mAQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if(json!=null){
					try {
						String ret = json.getString("status");
						if(SUCCESS.equals(ret)){
							String name = json.getJSONObject("data").getJSONObject("community").getString("name");
							mTvName.setText(name);
							SharedPreferences.Editor editor = mUserInfo.edit();
							editor.putString("community", name);
							editor.commit();
							// The name is kept both in preferences and in the static COMMUNITY.
							COMMUNITY=name;
						}else{
							showToast(json.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					showToast("网络连接失败");
				}
				mAQuery.dismiss(mProgress);
			}
		});
		
		// The client belongs to MyApplication, and its options are set before start is called.
		mLocationClient = ((MyApplication)getApplication()).mLocationClient;
	    InitLocation();
	    mLocationClient.start();
	  
	    // Asks the started client for a location fix.
	    mLocationClient.requestLocation();
	}
	
	private void InitLocation(){
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(tempMode);//设置定位模式
        option.setCoorType(tempcoor);//坐标类型 gcj02
        // Scan interval in milliseconds, so 1000 asks for roughly one fix per second while the
        // client runs.
        option.setScanSpan(1000);
        option.setIsNeedAddress(false);//不需要地址信息
        mLocationClient.setLocOption(option);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the shared client's updates once this screen is destroyed.
		mLocationClient.stop();
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent();
		// The Intent is created once and started only when a case matches the clicked view.
		switch (v.getId()) {
		case R.id.rl_wuye:
			// 转物业缴费
			i.setClass(MainActivity.this, PropertyActivity.class);
			startActivity(i);
			break;
		case R.id.rl_shenghuo:
			// 转生活服务
			i.setClass(MainActivity.this, LifeServiceActivity.class);
			startActivity(i);
			break;
		case R.id.ll_linjuquan:
			// 转邻居圈
			i.setClass(MainActivity.this, NeighborsCircleActivity.class);
			startActivity(i);
			break;
		case R.id.rl_fujin:
			// 转附近
			i.setClass(MainActivity.this, ShopNearbyActivity.class);
			startActivity(i);
			break;
		case R.id.rl_gerenzhongxin:
			// 转个人中心
			i.setClass(MainActivity.this, PersonActivity.class);
			startActivity(i);
			break;
		}
	}
}
