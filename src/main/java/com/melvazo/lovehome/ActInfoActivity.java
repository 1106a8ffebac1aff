/*
 * Loads one activity by the aid extra and fills four text views with its title, post date, content
 * and start-to-end period. On a success status the callback turns the three time fields into
 * yyyy-MM-dd dates. On any other status it toasts the server's msg. In each case it dismisses the
 * progress dialog at the end.
 */
package com.melvazo.lovehome;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melvazo.lovehome.base.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ActInfoActivity extends BaseActivity {
	
    private TextView mTv_text;
	private TextView mTv_title;
	private TextView mTv_time;
	private TextView mTv_during; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_act_info);
		ImageView iv_back = (ImageView)findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}});
		mTv_title = (TextView)findViewById(R.id.tv_title);
		mTv_time = (TextView)findViewById(R.id.tv_time);
		mTv_text = (TextView)findViewById(R.id.tv_text);
		mTv_during = (TextView)findViewById(R.id.tv_during);
		// aid is the id that ActActivity's onItemClick puts in the intent; if the extra is absent,
		// string concatenation writes the text null into the URL.
		String url = WEB_ROOT + "community/activity_info?token="+getToken()+"&aid="+getIntent().getStringExtra("aid");
		mAQuery.show(mProgress);
		mAQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {

		      if(json != null){
		         //successful ajax call
		    	  try {
		    		  String retStatus = json.getString("status");
					if(SUCCESS.equals(retStatus)){
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
						JSONObject jsonObject = json.getJSONObject("data");
						JSONObject activityObj = jsonObject.getJSONObject("activity");
						String title = activityObj.getString("title");
						String posttime = activityObj.getString("posttime");
						String content = activityObj.getString("content");
						String stime = activityObj.getString("stime");
						String etime = activityObj.getString("etime");
						// The time fields are read as epoch milliseconds, since Date(long) takes
						// milliseconds, and are formatted in the device's default time zone, e.g.
						// 86400000 gives 1970-01-02 under UTC.
						posttime = sdf.format(new Date(Long.parseLong(posttime)));
						stime = sdf.format(new Date(Long.parseLong(stime)));
						etime = sdf.format(new Date(Long.parseLong(etime)));
						mTv_title.setText(title);
						mTv_time.setText(posttime);
						mTv_text.setText(content);
						// The start and end dates are joined by a double dash into one line.
						mTv_during.setText(stime+"——"+etime);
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
