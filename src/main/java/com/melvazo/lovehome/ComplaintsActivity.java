/*
 * Collects a complaint and its type and posts them to the server with the user's name, phone and
 * token. onCreate fills the name, phone and community labels and routes both the type row and the
 * submit button to onClick. Picking a type in the dialog sets mType, and submit needs both that
 * and non-empty text before sending. A success status closes the screen; otherwise the server's
 * msg or a network-failure toast is shown.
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

public class ComplaintsActivity extends BaseActivity implements View.OnClickListener{
    private RelativeLayout mRlType;
    private TextView mTvType;
    private TextView mTvName;
    private TextView mTvPhone;
    private TextView mTvCommunity;
    private EditText mEtComplaint;
    private Button mSubmit;
    /**
     * Null until a type is picked, then the chosen dialog index as a 1-based string.
     */
    private String mType = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complains);
        ImageView iv_back = (ImageView)findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }});
        mRlType = (RelativeLayout) findViewById(R.id.rl_type);
        mTvType = (TextView)findViewById(R.id.tv_type);
        mTvName = (TextView)findViewById(R.id.tv_xingming);
        mTvName.setText(NAME);
        mTvPhone = (TextView)findViewById(R.id.tv_dianhua);
        mTvPhone.setText(PHONE);
        mTvCommunity = (TextView)findViewById(R.id.tv_community);
        mTvCommunity.setText("投诉小区："+COMMUNITY);
        mEtComplaint = (EditText)findViewById(R.id.et_tousu);
        mRlType.setOnClickListener(this);
        mSubmit = (Button)findViewById(R.id.btn_submit);
        mSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_type:
                // The dialog opens with the first entry checked, but mType stays null until the
                // user actually taps an entry.
                new AlertDialog.Builder(this).setTitle("投诉类型").setSingleChoiceItems(TYPES, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mTvType.setText("投诉类型: "+TYPES[which]);
                        // which is 0-based, so picking the third entry (which = 2) stores "3".
                        mType = ""+(which+1);
                    }
                }).setNegativeButton("取消", null).show();
                break;

            case R.id.btn_submit:
                // The type is checked before the content, and break leaves the switch, so nothing
                // is sent after a failed check.
                if(mType == null){
                    showToast("请选择类型");
                    break;
                }
                String content = mEtComplaint.getText().toString();
                // TextUtils.isEmpty rejects only an empty string; text made only of spaces passes.
                if(TextUtils.isEmpty(content)){
                    showToast("请输入投诉内容");
                    break;
                }
                String url = WEB_ROOT + "community/submit_complaints";
                // The name and phone sent here are the same values shown in the labels, not
                // anything the user typed.
                Map<String, String> params = new HashMap<String, String>();
                params.put("type", mType);
                params.put("content", content);
                params.put("name", NAME);
                params.put("phone", PHONE);
                params.put("token", getToken());
                // No progress dialog is shown around this request.
                mAQuery.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>(){
                    @Override
                    public void callback(String url, JSONObject json, AjaxStatus status) {
                        if(json != null){
                            //successful ajax call
                            try {
                                String retStatus = json.getString("status");
                                if(SUCCESS.equals(retStatus)){
                                    // Only a success status closes the screen; on failure the
                                    // typed text stays in place for another try.
                                    finish();
                                }else{
                                    String msg = json.getString("msg");
                                    showToast(msg);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }else{
                            //ajax error
                            showToast("网络连接失败");
                        }
                    }});
                break;
        }
    }
}
