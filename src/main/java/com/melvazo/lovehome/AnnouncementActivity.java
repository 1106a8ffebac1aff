/*
 * Fetches one announcement by the aid extra and shows it in two text views: the post time goes
 * into the view with id tv_title and the content into tv_text. A non-success status toasts the
 * server's msg and a null response toasts a network failure; in each case the progress dialog is
 * dismissed at the end of the callback.
 */
package com.melvazo.lovehome;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melvazo.lovehome.base.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AnnouncementActivity extends BaseActivity {
	
	private TextView mTv_title;
	private TextView mTv_text; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice);
		ImageView iv_back = (ImageView)findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}});
		mTv_title = (TextView)findViewById(R.id.tv_title);
		mTv_text = (TextView)findViewById(R.id.tv_text);
		String url = WEB_ROOT + "community/announcement_info?token="+getToken()+"&aid="+getIntent().getStringExtra("aid");
		mAQuery.show(mProgress);
		mAQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {

		      if(json != null){
		         //successful ajax call
		    	  try {
		    		  String retStatus = json.getString("status");
					if(SUCCESS.equals(retStatus)){
						JSONObject jsonObject = json.getJSONObject("data");
						JSONObject object = jsonObject.getJSONObject("announcement");
						String content = object.getString("content");
						String posttime = object.getString("posttime");
						// posttime is shown as the raw string from the response, unlike
						// ActInfoActivity, which reformats its times as dates.
						mTv_title.setText(posttime);
						mTv_text.setText(content);
					}else{
						  showToast(json.getString("msg"));
					  }
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    	  
		      }else{
		         //ajax error
		    	  showToast("网络连接失败");
		      }
				mAQuery.dismiss(mProgress);
		}});
	}

}
