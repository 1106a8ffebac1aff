/*
 * Base activity that sets up shared helpers for subclasses. onCreate opens the "userInfo"
 * preferences and creates an AQuery bound to this activity and a progress dialog, so subclasses
 * must call super.onCreate before using them. setToken and getToken store and read a token in a
 * separate "token" preferences file.
 */
package com.melvazo.lovehome.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;

public class BaseActivity extends Activity {

	protected AQuery mAQuery;
	protected ProgressDialog mProgress;
	protected Context mContext;

	protected final static String NO_DATA = "1001";
	protected final static String SUCCESS = "Success";
	/**
	 * Read from the web.root system property, falling back to the built-in default when that
	 * property is unset.
	 */
	protected final static String WEB_ROOT = System.getProperty("web.root", "https://server.example/ahome/index.php/api/");
	
	// 电梯 大门 电力 道路 其他
	protected String[] TYPES = { "电梯", "大门", "电力", "道路", "其他" };
	
	protected SharedPreferences mUserInfo;
	/**
	 * Static, so these values are shared by every activity subclass in the process.
	 */
	protected static String PHONE = null;
	protected static String NAME = null;
	protected static String CID = null;
	protected static String COMMUNITY = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUserInfo = this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		
		mAQuery = new AQuery(this);
		mProgress = new ProgressDialog(this);
		mProgress.setTitle("请稍候..");
		mProgress.setMessage("正在加载...");
		mContext = this;
	}

	protected void showToast(String toast) {
		Toast.makeText(this, toast, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the root activity of the task clears the AQuery cache, asynchronously, so closing a
		// child activity keeps the cached data.
		if (isTaskRoot()) {
			AQUtility.cleanCacheAsync(this);
		}
	}
	protected void setToken(String token) {
		SharedPreferences tokenPref = getSharedPreferences("token",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = tokenPref.edit();
		edit.putString("token", token);
		// commit writes the preference synchronously before returning.
		edit.commit();
	}

	protected String getToken() {
		final SharedPreferences tokenPref = getSharedPreferences("token",
				Context.MODE_PRIVATE);
		// Returns an empty string when no token has been stored.
		return tokenPref.getString("token", "");
	}

}
