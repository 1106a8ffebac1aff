/*
 * Shows a near full-screen menu of post categories and passes the chosen one to a
 * NeighborsCircleActivity.MyListener. onCreate inflates the layout, makes the dialog itself the
 * click listener of all six rows, and resizes the outer layout. onClick maps each row id to a
 * NeighborsCircleActivity constant, calls refreshActivity with it and then dismisses. The cancel
 * row only dismisses.
 */
package com.melvazo.lovehome.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melvazo.lovehome.NeighborsCircleActivity;
import com.melvazo.lovehome.R;
import com.melvazo.lovehome.util.ScreenUtil;

public class MyChoiceListDialog extends Dialog implements android.view.View.OnClickListener{
    public static final String TAG = "MyChoiceListDialog";
    
    private NeighborsCircleActivity.MyListener myListener;
    
    /**
     * Leaves myListener null; only the three-argument constructor sets it, and every row except
     * cancel calls it.
     */
    public MyChoiceListDialog(Context context) {
        super(context);
    }

    public MyChoiceListDialog(Context context, int theme,NeighborsCircleActivity.MyListener myListener) {
        super(context, theme);
        this.myListener = myListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choicelist_dialog_layout);
        RelativeLayout showHappiness = (RelativeLayout) findViewById(R.id.show_happiness);
        RelativeLayout carpooling = (RelativeLayout) findViewById(R.id.carpooling);
        RelativeLayout rentalHousing = (RelativeLayout) findViewById(R.id.rental_housing);
        RelativeLayout secondaryTransactions = (RelativeLayout) findViewById(R.id.secondary_yransactions);
        RelativeLayout all = (RelativeLayout) findViewById(R.id.all);
        RelativeLayout cancel = (RelativeLayout) findViewById(R.id.cancel_text);
        
        showHappiness.setOnClickListener(this);
        carpooling.setOnClickListener(this);
        rentalHousing.setOnClickListener(this);
        secondaryTransactions.setOnClickListener(this);
        all.setOnClickListener(this);
        cancel.setOnClickListener(this);
        
        // Sets the outer layout to the full ScreenUtil width and to 100 less than ScreenUtil's
        // height; for example, a height of 1920 gives 1820.
        LinearLayout dialogLayout = (LinearLayout) findViewById(R.id.list_dialog);
        LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) dialogLayout.getLayoutParams();
        ll.width = ScreenUtil.getWidth();
        ll.height = ScreenUtil.getHeight()-100;
        dialogLayout.setLayoutParams(ll);
    }


    @Override
    public void onClick(View v) {
        // The callback runs before dismiss in each case, so the activity is refreshed while the
        // dialog is still attached.
        switch (v.getId()) {
        case R.id.secondary_yransactions:
            myListener.refreshActivity(NeighborsCircleActivity.SECOND_TRANSACTIONS);
            dismiss();
            break;
        case R.id.all:
            myListener.refreshActivity(NeighborsCircleActivity.SHOW_ALL);
            dismiss();
            break;
        case R.id.show_happiness:
            myListener.refreshActivity(NeighborsCircleActivity.SHOW_HAPPINESS);
            dismiss();
            break;
        case R.id.carpooling:
            myListener.refreshActivity(NeighborsCircleActivity.CARPOOLING);
            dismiss();
            break;
        case R.id.rental_housing:
            myListener.refreshActivity(NeighborsCircleActivity.RENTAL_HOUSING);
            dismiss();
            break;
        case R.id.cancel_text:
            dismiss();
            break;

        // Clicks from any other view leave the dialog open and call nothing.
        default:
            break;
        }
        
    }

}
