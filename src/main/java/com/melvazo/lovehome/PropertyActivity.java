/*
 * Shows a menu of four tappable rows, each opening its own screen: PersonNoticeActivity,
 * ActActivity, RepairActivity or ComplaintsActivity. The activity registers itself as the click
 * listener for all four rows, so onClick tells them apart by view id.
 */
package com.melvazo.lovehome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.melvazo.lovehome.base.BaseActivity;

public class PropertyActivity extends BaseActivity implements View.OnClickListener {

	private RelativeLayout mNotice;
	private RelativeLayout mAct;
	private RelativeLayout mRepair;
	private RelativeLayout mComplain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_estate);

		mNotice = (RelativeLayout) this.findViewById(R.id.rl_gonggao);
		mAct = (RelativeLayout) this.findViewById(R.id.rl_huodong);
		mRepair = (RelativeLayout) this.findViewById(R.id.rl_baoxiu);
		mComplain = (RelativeLayout) this.findViewById(R.id.rl_jubao);

		mNotice.setOnClickListener(this);
		mAct.setOnClickListener(this);
		mRepair.setOnClickListener(this);
		mComplain.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// A fresh intent is built on each click and gets its target class in the matching case; an
		// id with no case starts nothing.
		Intent i = new Intent();
		switch (v.getId()) {
		case R.id.rl_gonggao:
			i.setClass(this, PersonNoticeActivity.class);
			startActivity(i);
			break;

		case R.id.rl_huodong:
			i.setClass(this, ActActivity.class);
			startActivity(i);
			break;

		case R.id.rl_baoxiu:
			i.setClass(this, RepairActivity.class);
			startActivity(i);
			break;

		case R.id.rl_jubao:
			i.setClass(this, ComplaintsActivity.class);
			startActivity(i);
			break;
		}
	}
}
