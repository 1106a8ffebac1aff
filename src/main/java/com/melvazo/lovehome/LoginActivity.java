/*
 * Phone-number login with an SMS verification code. The verify button asks the server to send a
 * code, and the reply's code is kept in the static VERIFY. An SMS ContentObserver then posts to
 * mHandler, which checks the newest unread inbox message and fills the code field when it holds
 * both a fixed marker text and VERIFY. The login button posts phone and code; on success the
 * token, phone and name are saved and FindActivity opens. onCreate skips the form when a token is
 * already stored.
 */
package com.melvazo.lovehome;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melvazo.lovehome.base.BaseActivity;
import com.melvazo.lovehome.util.ScreenUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements OnClickListener{

	EditText mEtphone;
	EditText mEtVerify;
	/**
	 * Code from the last get_verify reply; null until that reply arrives.
	 */
	static String VERIFY;
	/**
	 * Built on the main thread, so handleMessage may touch mEtVerify; the catch also absorbs
	 * errors from a null VERIFY or an empty inbox cursor.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try {
				if(hasVerify(LoginActivity.this)){
					mEtVerify.setText(VERIFY);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};
	
	/**
	 * Runs on mHandler's thread and only sends message 0, so any SMS change triggers a fresh
	 * check.
	 */
	ContentObserver mSmsObserver = new ContentObserver(mHandler) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			mHandler.sendEmptyMessage(0);
		};
	};

	// 检查收件箱短信是否包含应用名和验证码
	private boolean hasVerify(Activity c) {
		Cursor cur;
		// Reads only unread inbox messages, newest first, and only the first row is examined.
		String[] projection = new String[] { "_id", "body", "read", "date" };
		String WHERE_SQL = "read = ?";
		Uri uri = Uri.parse("content://sms/inbox");
		cur = c.getContentResolver().query(uri, projection, WHERE_SQL,
				new String[] { "0" }, "date desc");
		cur.moveToFirst();
		try {
			String body = cur.getString(cur.getColumnIndex("body"));
			if (body.contains("爱回家")&&body.contains(VERIFY)) {
				return true;
			}
		} catch (SQLiteException ex) {
			if (!cur.isClosed()) {
				cur.close();
			}
			ex.printStackTrace();
		} finally {
			// Closes the cursor on every path, including the true return.
			cur.close();
		}
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mEtphone = (EditText) findViewById(R.id.et_dianhua);
		mEtVerify = (EditText) findViewById(R.id.et_yanzhengma);
		Button btn_yanzheng = (Button) findViewById(R.id.btn_yanzheng);
		Button btn_login = (Button) findViewById(R.id.btn_login);
		btn_yanzheng.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		// CID, PHONE and NAME are loaded from preferences before the routing checks below use CID.
		CID=mUserInfo.getString("cid", null);
		PHONE=mUserInfo.getString("phone", null);
		NAME=mUserInfo.getString("name", null);
		// The two checks exclude each other: a token with a cid goes home, a token without one
		// goes to community search, and no token keeps the login form.
		if(!TextUtils.isEmpty(getToken())&&!TextUtils.isEmpty(CID)){
			Intent i  = new Intent();
			i.setClass(mContext, MainActivity.class);
			startActivity(i);
			finish();
		}
		if(!TextUtils.isEmpty(getToken())&&TextUtils.isEmpty(CID)){
			Intent  i = new Intent();
			i.setClass(mContext, FindActivity.class);
			startActivity(i);
			finish();
		}
		
		// notifyForDescendants is true, so changes under any sms sub-URI, such as the inbox, reach
		// the observer.
		getContentResolver().registerContentObserver(Uri.parse("content://sms"),
				true, mSmsObserver);
		WindowManager wm = getWindowManager();
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		ScreenUtil.init(this, dm);
	}
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_yanzheng:
			if (TextUtils.isEmpty(mEtphone.getText()))
				showToast("请输入电话");
			else{
				// Unregistering first keeps a single registration across repeated taps.
				getContentResolver().unregisterContentObserver(mSmsObserver);
				getContentResolver().registerContentObserver(Uri.parse("content://sms"),
						true, mSmsObserver);
				String url = WEB_ROOT + "login/get_verify"+"?phone="+
						Uri.encode(mEtphone.getText().toString());
				mAQuery.show(mProgress);
				mAQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
					
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
						if(json!=null){
							try {
								String ret = json.getString("status");
								if(SUCCESS.equals(ret)){
									VERIFY = json.getJSONObject("data").getString("verify");
								}else{
									String msg = json.getString("msg");
									showToast(msg);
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
			}
			break;
		case R.id.btn_login:
			
			String url = WEB_ROOT + "login/dologin";
			Map<String,String> params = new HashMap<String,String>();
			params.put("phone", mEtphone.getText().toString());
			params.put("verify", mEtVerify.getText().toString());
			// Sent as a POST with form params, and without a progress dialog.
			mAQuery.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
				
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					if(json!=null){
						try {
							String ret = json.getString("status");
							if(SUCCESS.equals(ret)){
								// token sits at the top level of the reply, while phone and name
								// come from data.user.
								String token = json.getString("token");
								JSONObject jsonObject = json.getJSONObject("data").getJSONObject("user");
								String phone = jsonObject.getString("phone");
								String name = jsonObject.getString("name");
								SharedPreferences.Editor editor = mUserInfo.edit();
								editor.putString("phone", phone);
								editor.putString("name", name);
								editor.commit();
								setToken(token);
								PHONE=phone;
								NAME=name;
								Intent  i = new Intent();
								i.setClass(mContext, FindActivity.class);
								startActivity(i);
								finish();
								
							}else{
								String msg = json.getString("msg");
								showToast(msg);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						showToast("网络连接失败");
					}
				}
			});
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters so the observer does not outlive the activity.
		getContentResolver().unregisterContentObserver(mSmsObserver);
	}
	
}
