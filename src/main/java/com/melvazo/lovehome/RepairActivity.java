/*
 * Collects a repair request and posts it to the server. The screen shows the user's name, phone
 * and community, and a single-choice dialog sets the repair type. Submitting requires a chosen
 * type and non-empty content. On a success status the screen closes; otherwise the server's msg or
 * a network-failure toast is shown.
 */
package com.melvazo.lovehome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melvazo.lovehome.base.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RepairActivity extends BaseActivity implements View.OnClickListener{
	private TextView tv_xingming,tv_dianhua,tv_community,tv_type;
	private RelativeLayout mRlType;
	/**
	 * Stays null until a dialog item is tapped, and submit refuses to send while it is null.
	 */
	private String mRType=null;
	private EditText mRepair;
	private Button btn_submit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_repair);
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);

		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mRlType =(RelativeLayout) findViewById(R.id.rl_type);
		tv_type =(TextView) findViewById(R.id.tv_type);
		
		tv_xingming = (TextView) findViewById(R.id.tv_xingming);
		tv_xingming.setText(NAME);
		tv_dianhua = (TextView) findViewById(R.id.tv_dianhua);
		tv_dianhua.setText(PHONE);
		tv_community = (TextView) findViewById(R.id.tv_community);
		tv_community.setText("报修小区："+COMMUNITY);
		
		mRepair = (EditText) findViewById(R.id.et_baoxiu);
		mRlType.setOnClickListener(this);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_type:
			new AlertDialog.Builder(this)
					.setTitle("报修类型")
					.setSingleChoiceItems(TYPES, 0,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										final int which) {
									dialog.dismiss();
									tv_type.setText("报修类型: "+TYPES[which]);
									// Saves the 1-based position as text: tapping the first entry
									// (which 0) sends type "1".
									mRType = (which+1)+"";
								}
							}).setNegativeButton("取消", null).show();
			break;
		case R.id.btn_submit:
			if (mRType == null) {
				showToast("请选择类型");
			}else{
				String content = mRepair.getText().toString();
				if (TextUtils.isEmpty(content)) {
					showToast("请输入报修内容");
				}else {
					String url = WEB_ROOT + "community/submit_repair";
					Map<String, String> params = new HashMap<String, String>();
					params.put("type", mRType);
					params.put("content", content);
					params.put("name", NAME);
					params.put("phone", PHONE);
					params.put("token", getToken());
					// The request runs asynchronously, so the callback decides whether to close
					// the screen.
					mAQuery.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject json, AjaxStatus status) {
							// A null json is reported to the user as a network failure.
							if (json != null) {
								try {
									String retStatus = json.getString("status");
									if (SUCCESS.equals(retStatus)) {
										//返回成功
										finish();
									} else {
										// The server's msg is shown as is when status is anything
										// other than SUCCESS.
										String msg = json.getString("msg");
										showToast(msg);
									}
								} catch (JSONException e) {
									// If status or msg is missing from the reply, the exception is
									// only printed and no toast appears.
									e.printStackTrace();
								}
							}else {
								showToast("网络连接失败");
							}
							
						}});
				}
			}
			break;
		default:
			break;
		}
	}

}
