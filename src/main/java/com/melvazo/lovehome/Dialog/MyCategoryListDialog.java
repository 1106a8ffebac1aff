/*
 * Shows a grid of category names in a dialog and reports the tapped category's id to a
 * ShopNearbyActivity.MyListeners callback. The caller passes the callback to the constructor. It
 * must call setDatas before the dialog is first shown, because onCreate builds the inner
 * MyListAdapter from mDatas at that point. The adapter inflates one row per DataItem and caches
 * the row's TextView in a ViewHolder kept in the view tag. On each bind it attaches a click
 * handler that calls refreshActivity with that item's categoryid.
 */
package com.melvazo.lovehome.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.melvazo.lovehome.R;
import com.melvazo.lovehome.ShopNearbyActivity;

import java.util.List;

public class MyCategoryListDialog extends Dialog{
    public static final String TAG = "MyChoiceListDialog";
    
    private Context mContext;
    private View.OnClickListener mListener;
    private List<ShopNearbyActivity.DataItem> mDatas;
    public ShopNearbyActivity.MyListeners myListener;
    /**
     * Leaves mContext and myListener null; only the three-argument constructor sets them, and both
     * onCreate and the row clicks read them.
     */
    public MyCategoryListDialog(Context context) {
        super(context);
    }
    
   

    public MyCategoryListDialog(Context context, int theme,ShopNearbyActivity.MyListeners myListener) {
        super(context, theme);
        mContext = context;
        this.myListener = myListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.categoarylist_dialog);
        GridView listview = (GridView) findViewById(R.id.listview);
        
        // A null or empty list leaves the grid without an adapter, so the dialog opens with an
        // empty grid.
        if(mDatas!=null&&mDatas.size()>0){
            MyListAdapter adapter = new MyListAdapter(mContext, mDatas);
            adapter.setOnClickListener(mListener);
            listview.setAdapter(adapter);
        }
        
    }
    
    public void setOnClickListener(View.OnClickListener l) {
        mListener = l;
    }
    
    public void setDatas(List<ShopNearbyActivity.DataItem> datas){
        mDatas = datas;
    }
    
    public class MyListAdapter extends BaseAdapter{
        public static final String TAG = "MyListAdapter";
        
        private Context mContext;
        private LayoutInflater mInflater;
        private View.OnClickListener mListener = null;
        private List<ShopNearbyActivity.DataItem> mDatas;
        
        public MyListAdapter(Context context, List<ShopNearbyActivity.DataItem> datas) {
            mContext = context;
            mDatas = datas;
            mInflater = LayoutInflater.from(mContext);
        }
        public void setOnClickListener(View.OnClickListener l) {
            mListener = l;
        }
        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return mDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so item ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row already holds its ViewHolder in its tag, so only new rows go through
            // createView.
            if(convertView == null){
                convertView = createView();
            }
            
            bindView(convertView, position);
            
            return convertView;
        }
        
        private View createView(){
            View view = mInflater.inflate(R.layout.list_dialog_row, null);
            ViewHolder vh = new ViewHolder();
            vh.text = (TextView) view.findViewById(R.id.text);
            
            view.setTag(vh);
            
            return view;
        }
        
        /**
         * Runs on every getView call, so a recycled row gets the text and click handler for its
         * current position; for example, a view first shown for row 0 and reused for row 7 reports
         * row 7's categoryid.
         */
        private void bindView(View v, final int position){
            String text = mDatas.get(position).categoryname;
            
            ViewHolder vh = (ViewHolder) v.getTag();
            vh.position = position;
            vh.text.setText(text);
            
            // A fresh listener per bind replaces the previous one on the view, and it captures the
            // position passed to this call.
            v.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    myListener.refreshActivity(mDatas.get(position).categoryid);
                    
                }
            });
            
            
        }
        
        public class ViewHolder {
            public int position;
            private TextView text;//indicate: category text 
        }
    }
}
