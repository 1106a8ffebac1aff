/*
 * Shows the user's name and phone from NAME and PHONE and sends taps on five menu rows to their
 * screens. Each row is registered with this activity as its click listener, and onClick picks the
 * target class from the tapped view's id.
 */
package com.melvazo.lovehome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvazo.lovehome.base.BaseActivity;

public class PersonActivity extends BaseActivity  implements android.view.View.OnClickListener{
    private RelativeLayout mRlPro;
    private RelativeLayout mRlComplain;
    private RelativeLayout mRlRepair;
    private RelativeLayout mRlCollect;
    private RelativeLayout mRlActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person);
		// 取消
		 ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		 // The back arrow just closes this screen.
		 iv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		 });
		 
		TextView tv_name=(TextView)findViewById(R.id.tv_name);
		TextView tv_phone=(TextView)findViewById(R.id.tv_phone);		
		tv_name.setText(NAME);
		tv_phone.setText(PHONE);
		 mRlPro = (RelativeLayout) findViewById(R.id.rl_xiaoqu);
		 mRlComplain= (RelativeLayout) findViewById(R.id.rl_tousu);
		 mRlRepair= (RelativeLayout) findViewById(R.id.rl_baoxiu);
		 mRlCollect= (RelativeLayout) findViewById(R.id.rl_shouchang);
		 mRlActivity= (RelativeLayout) findViewById(R.id.rl_huodong);
			// All five rows share the single onClick below, which tells them apart by view id.
			mRlPro.setOnClickListener(this);			
			mRlComplain.setOnClickListener(this);
			mRlRepair.setOnClickListener(this);
			mRlCollect.setOnClickListener(this);
			mRlActivity.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		// One empty Intent is built per tap and given its target class in the matching case; any
		// id not listed falls to default and starts nothing.
		Intent i = new Intent();
		switch (v.getId()) {
		case R.id.rl_xiaoqu:
			i.setClass(this, FindActivity.class);
			startActivity(i);
			break;
		case R.id.rl_tousu:
			i.setClass(this, PersonComplaintsActivity.class);
			startActivity(i);
			break;
		case R.id.rl_baoxiu:
			i.setClass(this, PersonRepairActivity.class);
			startActivity(i);
			break;
		case R.id.rl_shouchang:
			i.setClass(this, PersonCollectsActivity.class);
			startActivity(i);
			break;
		case R.id.rl_huodong:
			i.setClass(this, ActActivity.class);
			startActivity(i);
			break;
		default:
			break;
		}
	}

}
