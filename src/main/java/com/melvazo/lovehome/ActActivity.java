/*
 * Shows a paged list of community activities from the server, marks the ones the user has opened,
 * and opens a detail screen for a tapped one. onCreate requests the first page and appends each
 * listdata entry to mHuodongList. ListAdapter draws that same list and, when scrolled to the end
 * while idle, fetches page mPageNum and appends it. mSelectedIdSet holds opened ids, is loaded
 * from and saved to SharedPreferences, and decides each row's read or unread look.
 */
package com.melvazo.lovehome;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melvazo.lovehome.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActActivity extends BaseActivity {
	ArrayList<HuodongItem> mHuodongList;
	ListAdapter mAdapter;
	SharedPreferences mPreferences;
	/**
	 * Ids of opened items; onCreate replaces it with a mutable copy of the stored set, and
	 * onItemClick adds to it.
	 */
	Set<String> mSelectedIdSet = new HashSet<String>();
	/**
	 * Next page to request: the first request sends no page parameter and each successful load
	 * increments this, so after the first load it is 2 and the next scroll load sends page=2.
	 */
	int mPageNum = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_act);
		mPreferences = getSharedPreferences("huodong_selected_id", Context.MODE_PRIVATE);
		// copy, since the set returned by SharedPreferences must not be modified
		mSelectedIdSet = new HashSet<String>(mPreferences.getStringSet("selectId", mSelectedIdSet));
		ImageView iv_back = (ImageView)findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}});
		ListView lv_huodong = (ListView)findViewById(R.id.lv_huodong);
		mHuodongList = new ArrayList<HuodongItem>();
		// The adapter is also the click and scroll listener and holds mHuodongList itself, so
		// appending to the list and calling notifyDataSetChanged is how new rows appear.
		mAdapter = new ListAdapter(mHuodongList);
		lv_huodong.setAdapter(mAdapter);
		lv_huodong.setOnItemClickListener(mAdapter);
		lv_huodong.setOnScrollListener(mAdapter);
		String url = WEB_ROOT + "community/get_activity?token="+getToken();
		// The callback dismisses the progress dialog on each path: early on NO_DATA, otherwise at
		// its end.
		mAQuery.show(mProgress);
		mAQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {

		      if(json != null){
		         //successful ajax call
		    	  try {
		    		  String retStatus = json.getString("status");
					if(SUCCESS.equals(retStatus)){
						  String code = json.getString("code");
						  if(NO_DATA.equals(code)){
							  mAQuery.dismiss(mProgress);
							  return;
						  }
						  // Each entry needs id, title, content and posttime; a missing key throws
						  // JSONException, which skips the remaining entries and the page
						  // increment.
						  JSONArray jArray = json.getJSONObject("data").getJSONArray("listdata");
						  for(int i=0;i<jArray.length();i++){
						    		JSONObject jObj = (JSONObject) jArray.get(i);
						    		mHuodongList.add(new HuodongItem(jObj.getString("id"),jObj.getString("title"),
						    				jObj.getString("content"), jObj.getString("posttime")));
						    	}
							  mPageNum++;
							  mAdapter.notifyDataSetChanged();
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

	private class ListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener{
		private LayoutInflater mInflater;
		private ArrayList<HuodongItem> list;

		public ListAdapter(ArrayList<HuodongItem> huodongList) {
			mInflater = LayoutInflater.from(mContext);
			list = huodongList;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row id is the position, not the server id; onItemClick reads item.id instead.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A view is inflated only when none is passed in for reuse; its child views are cached
			// in a ViewHolder tag so recycled rows skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.act_list_item, null);
				holder.iv_read = (ImageView) convertView.findViewById(R.id.iv_read);
				holder.tv_title = (TextView) convertView.findViewById(R.id.tv_huodong);
				holder.tv_text = (TextView) convertView.findViewById(R.id.tv_text);
				holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			HuodongItem item = list.get(position);
			holder.tv_title.setText(item.title);
			holder.tv_text.setText(item.text);
			holder.tv_date.setText(item.date);
			// Both branches set the background and the date color, so a recycled row never keeps
			// the look of the item it showed before.
			if (mSelectedIdSet.contains(item.id)) {
				holder.iv_read.setBackgroundResource(R.drawable.gonggao_readed);
				holder.tv_date.setTextColor(Color.parseColor("#b8b8b8"));
			} else {
				holder.iv_read.setBackgroundResource(R.drawable.gonggao_unread);
				holder.tv_date.setTextColor(Color.parseColor("#9ec277"));
			}
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			HuodongItem item = (HuodongItem) getItem(position);
			// The set ignores duplicates, so reopening an item rewrites the same set. commit
			// writes it before the detail screen starts, and notifyDataSetChanged redraws the row
			// as read.
			mSelectedIdSet.add(item.id);
			SharedPreferences.Editor editor = mPreferences.edit();
		    editor.putStringSet("selectId", mSelectedIdSet);
		    editor.commit();
			this.notifyDataSetChanged();
			Intent i = new Intent(mContext,
					ActInfoActivity.class);
			// ActInfoActivity reads this extra as aid to build its request.
			i.putExtra("aid", item.id);
			startActivity(i);
		}

		private int lastVisibleIndex;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// One past the last visible row, e.g. first visible 12 with 8 visible gives 20, which
			// onScrollStateChanged compares with the row count.
			lastVisibleIndex = firstVisibleItem + visibleItemCount;  
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// mAdapter is this adapter, so this is the row count. With 20 rows, lastVisibleIndex
			// 20 and the scroll stopped, page mPageNum is requested. A list under 20 rows never
			// triggers a load.
			int lastIndex = mAdapter.getCount();
			// load the next page once a list of at least 20 items is scrolled to its end
			if(lastIndex >= 20
					&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE 
					&& lastVisibleIndex == lastIndex){
				String url = WEB_ROOT + "community/get_activity?page="+mPageNum+"&token="+getToken();
				mAQuery.show(mProgress);
				mAQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {

				      if(json != null){
				         //successful ajax call
				    	  try {
				    		  String retStatus = json.getString("status");
							if(SUCCESS.equals(retStatus)){
								String code = json.getString("code");
								if(NO_DATA.equals(code)){
									mAQuery.dismiss(mProgress);
									return;
								}
								JSONObject jsonObject = json.getJSONObject("data");
								JSONObject pagejOb = jsonObject.getJSONObject("pagedata");
								String totalpage = pagejOb.getString("totalpage");
								// totalpage is parsed from a string. With totalpage 3, a response
								// while mPageNum is 3 is appended and mPageNum becomes 4, and
								// later responses then leave the list unchanged.
								if(mPageNum <= Integer.parseInt(totalpage)){
									JSONArray jArray = jsonObject.getJSONArray("listdata");
							    	for(int i=0;i<jArray.length();i++){
							    		JSONObject jObj = (JSONObject) jArray.get(i);
							    		mHuodongList.add(new HuodongItem(jObj.getString("id"),jObj.getString("title"),
							    				jObj.getString("content"), jObj.getString("posttime")));
							    	}
							    	mPageNum++;
							    	mAdapter.notifyDataSetChanged();
								}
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
	}

	/**
	 * Child views of one row, stored as that row's tag.
	 */
	static class ViewHolder {
		public ImageView iv_read;
		public TextView tv_title;
		public TextView tv_text;
		public TextView tv_date;
	}

}
