/*
 * Collects a text reply in a near full-screen dialog and hands it to a
 * NeighborsCircleActivity.MyListener. onCreate binds the comment field and the submit and cancel
 * buttons. It also sizes the outer layout to the screen width and to 100 less than the screen
 * height. onClick either forwards the typed text and dismisses, or only dismisses on cancel.
 */
package com.melvazo.lovehome.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melvazo.lovehome.NeighborsCircleActivity;
import com.melvazo.lovehome.R;
import com.melvazo.lovehome.util.ScreenUtil;

public class MyReplyDialog extends Dialog implements android.view.View.OnClickListener{
    public static final String TAG = "MyListDialog";
    
    private NeighborsCircleActivity.MyListener myListener;
    /**
     * Both constructors keep this context because the empty-input toast needs it.
     */
    private Context mContext;
    
    private EditText mComment;
    private TextView mSubmit;
    private TextView mCancel;
    
    public MyReplyDialog(Context context) {
        super(context);
        mContext = context;
    }

    public MyReplyDialog(Context context, int theme,NeighborsCircleActivity.MyListener myListener) {
        super(context, theme);
        this.myListener = myListener;
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.replydialog_layout);
        mComment = (EditText) findViewById(R.id.comment);
        mSubmit = (TextView) findViewById(R.id.submit);
        mCancel = (TextView) findViewById(R.id.cancel);

        mSubmit.setOnClickListener(this);
        mCancel.setOnClickListener(this);
        
        LinearLayout dialogLayout = (LinearLayout) findViewById(R.id.list_dialog);
        LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) dialogLayout.getLayoutParams();
        ll.width = ScreenUtil.getWidth();
        ll.height = ScreenUtil.getHeight()-100;
        dialogLayout.setLayoutParams(ll);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.submit:
            
            String content = mComment.getText().toString();
            // Only a zero-length entry is rejected with a toast, and the dialog stays open;
            // whitespace such as a single space has length 1 and is sent.
            if(content.length()<1){
                Toast.makeText(mContext, "暂无数据", Toast.LENGTH_SHORT).show();
            }else{
                // The raw, untrimmed text goes to refreshActivity before dismiss.
                myListener.refreshActivity(content);
                dismiss();
            }
            
            break;
        case R.id.cancel:
            dismiss();
            break;

        default:
            break;
        }
        
    }

}
