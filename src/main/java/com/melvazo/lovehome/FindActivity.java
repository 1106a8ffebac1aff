/*
 * Lets the user search communities by name, page through the results and pick one to bind to their
 * account. On creation it loads a first list; the search button replaces the list with fresh
 * results; scrolling to the bottom of a list of at least 20 rows appends the next page. All three
 * requests fill the shared mPropertyList that ListAdapter reads, and mPageNum holds the page the
 * next scroll load will ask for. Tapping a row sends the chosen id, saves the returned cid in
 * preferences and MainActivity.CID, then opens MainActivity and closes this screen.
 */
package com.melvazo.lovehome;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.melvazo.lovehome.base.BaseActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindActivity extends BaseActivity implements OnClickListener{

	private EditText mFind;
	private Button mSearch;
	/**
	 * Last name query; scroll loads reuse it so extra pages match the list on screen. Its starting
	 * value is the name sent by the first load in onCreate.
	 */
	String mPar = "x";
	private ArrayList<XiaoQuItem> mPropertyList;
	private ListAdapter mAdapter;
	/**
	 * Page the next scroll load requests. Each successful load adds one, and a new search resets
	 * it to 1 before adding one, so after any first page it is 2.
	 */
	int mPageNum = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find);
		ImageView iv_back=(ImageView)findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The first load sends no page parameter; only scroll loads add page=mPageNum.
		String baseUrl = WEB_ROOT + "community/get_community"+"?token="+getToken()+"&name=";
		final String url = baseUrl+mPar;
		mFind = (EditText) findViewById(R.id.et_sousuo);
		mSearch = (Button) findViewById(R.id.btn_search);
		mSearch.setOnClickListener(this);
		// Only the button's look follows the text; onClick still checks for empty input itself.
		mFind.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(TextUtils.isEmpty(s)){
					mSearch.setBackgroundResource(R.drawable.find_sousuo_d);
				}else{
					mSearch.setBackgroundResource(R.drawable.find_sousuo_n);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		ListView lv_find =  (ListView) findViewById(R.id.lv_find);
		
		mPropertyList = new  ArrayList<XiaoQuItem>();
		mAdapter = new ListAdapter(mPropertyList);
		lv_find.setAdapter(mAdapter);
		// The adapter also serves as the click and scroll listener, so row taps and end-of-list
		// paging both run through ListAdapter.
		lv_find.setOnItemClickListener(mAdapter);
		lv_find.setOnScrollListener(mAdapter);
		// Every callback path dismisses this dialog, including the early NO_DATA return.
		mAQuery.show(mProgress);
		mAQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if(json!=null){
					try {
						String ret = json.getString("status");
						if(SUCCESS.equals(ret)){
							String code = json.getString("code");
							// With NO_DATA the list stays empty and mPageNum stays at 1.
							if(NO_DATA.equals(code)){
								mAQuery.dismiss(mProgress);
								return;
							}
							JSONArray jArray = json.getJSONObject("data").getJSONArray("listdata");
							for (int i = 0; i < jArray.length(); i++) {
								JSONObject jObj = (JSONObject) jArray.get(i);
								XiaoQuItem info = new XiaoQuItem(jObj.getString("id"),jObj.getString("name"));
								mPropertyList.add(info);
							}
							// After the first page mPageNum becomes 2, ready for the first scroll
							// load.
							mPageNum++;
							mAdapter.notifyDataSetChanged();
						}else{
							showToast(json.getString("msg"));
						}
					} catch (JSONException e) {
						// If parsing fails partway, rows added before the error stay in the list
						// but notifyDataSetChanged is skipped.
						e.printStackTrace();
					}
				}else{
					showToast("网络连接失败");
				}
				mAQuery.dismiss(mProgress);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// mPar is updated before the empty check, so even an ignored empty search changes the name
		// that later scroll loads send.
		mPar = mFind.getText().toString();
		if(TextUtils.isEmpty(mPar)){
			return;
		}
		String baseUrl = WEB_ROOT + "community/get_community"+"?token="+getToken()+"&name=";
		// Uri.encode percent-escapes the text so spaces and non-ASCII names survive in the query
		// string.
		final String url = baseUrl + Uri.encode(mPar);
		mAQuery.show(mProgress);
		mAQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if(json!=null){
					try {
						String ret = json.getString("status");
						if(SUCCESS.equals(ret)){
							String code = json.getString("code");
							// A search with no results empties the list rather than leaving
							// earlier results on screen.
							if(NO_DATA.equals(code)){
								mPropertyList.clear();
								mAdapter.notifyDataSetChanged();
								mAQuery.dismiss(mProgress);
								return;
							}
							// The list is cleared only after a successful reply, so a failed
							// request keeps the old results.
							mPropertyList.clear();
							mPageNum = 1;
							JSONArray jArray = json.getJSONObject("data").getJSONArray("listdata");
							for (int i = 0; i < jArray.length(); i++) {
								JSONObject jObj = (JSONObject) jArray.get(i);
								XiaoQuItem info = new XiaoQuItem(jObj.getString("id"),jObj.getString("name"));
								mPropertyList.add(info);
							}
							mPageNum++;
							mAdapter.notifyDataSetChanged();
						}else{
							showToast(json.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					showToast("网络连接失败");
				}
				mAQuery.dismiss(mProgress);
			}
		});
	}
	/**
	 * Holds the same list object as mPropertyList, so the activity's additions appear once
	 * notifyDataSetChanged is called.
	 */
	private class ListAdapter extends BaseAdapter implements OnItemClickListener,OnScrollListener{

		private ArrayList<XiaoQuItem> list;
		private int lastVisibleIndex;
		private LayoutInflater mInflater;
		
		public ListAdapter(ArrayList<XiaoQuItem> xiaoquList) {
			super();
			this.mInflater = LayoutInflater.from(mContext);
			this.list=xiaoquList;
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
			// The row position serves as the id, so ids shift whenever the list is reloaded.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse the TextView cached in the tag instead of calling findViewById
			// on each bind.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.find_list_item, null);
				
				holder.tv_xiaoqu = (TextView) convertView.findViewById(R.id.tv_xiaoqu);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			XiaoQuItem item = list.get(position);
			holder.tv_xiaoqu.setText(item.name);
			
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			XiaoQuItem item = list.get(position);
			String url = WEB_ROOT + "community/add_community"+"?token="+getToken()+
					"&cid="+item.id;
			mAQuery.show(mProgress);
			mAQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
				
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					if(json!=null){
						try {
							String ret = json.getString("status");
							// A non-success status shows no message; only the progress dialog is
							// dismissed.
							if(SUCCESS.equals(ret)){
								JSONObject jsonObject = json.getJSONObject("data").getJSONObject("user");
								String cid = jsonObject.getString("cid");
								SharedPreferences.Editor editor = mUserInfo.edit();
								editor.putString("cid", cid);
								// commit writes synchronously, so the cid is stored before
								// MainActivity starts; LoginActivity reads it on a later launch to
								// skip this screen.
								editor.commit();
								MainActivity.CID=cid;
								Intent i = new Intent(mContext,MainActivity.class);
								startActivity(i);
								finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						showToast("网络连接失败");
					}
					mAQuery.dismiss(mProgress);
				}
			});
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// One past the last visible row, so it equals the row count when the bottom is on
			// screen: rows 10 to 19 of 20 give 10 + 10 = 20.
			lastVisibleIndex = firstVisibleItem + visibleItemCount;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			int count = mAdapter.getCount();
			// Paging only runs when the list holds at least 20 rows and scrolling has come to rest
			// at the last row; shorter lists never request more.
			if (count >= 20) {
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					if (lastVisibleIndex == count) {
						// Carries page=mPageNum, for example page=2 right after the first page.
						String url = WEB_ROOT + "community/get_community"+"?page="+mPageNum+"&token="+getToken()+"&name="+Uri.encode(mPar);
						mAQuery.show(mProgress);
						mAQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
							
							@Override
							public void callback(String url, JSONObject json, AjaxStatus status) {
								if(json!=null){
									try {
										String ret = json.getString("status");
										if(SUCCESS.equals(ret)){
											String code = json.getString("code");
											// Here NO_DATA clears the whole list, including pages
											// already loaded.
											if(NO_DATA.equals(code)){
												mPropertyList.clear();
												mAdapter.notifyDataSetChanged();
												mAQuery.dismiss(mProgress);
												return;
											}
											JSONObject jsonObject = json.getJSONObject("data");
											String totalpage = jsonObject.getJSONObject("pagedata").getString("totalpage");
											// A page past totalpage is ignored and mPageNum is
											// left as is: totalpage 3 with mPageNum 4 adds
											// nothing.
											if(mPageNum>Integer.parseInt(totalpage)){
												mAQuery.dismiss(mProgress);
												return;
											}
											JSONArray jArray = jsonObject.getJSONArray("listdata");
											for (int i = 0; i < jArray.length(); i++) {
												JSONObject jObj = (JSONObject) jArray.get(i);
												XiaoQuItem info = new XiaoQuItem(jObj.getString("id"),jObj.getString("name"));
												mPropertyList.add(info);
											}
											mPageNum++;
											mAdapter.notifyDataSetChanged();
										}else{
											showToast(json.getString("msg"));
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}else{
									showToast("网络连接失败");
								}
								mAQuery.dismiss(mProgress);
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Static, so holders keep no reference to the activity.
	 */
	static class ViewHolder {
		public TextView tv_xiaoqu;	
	}
}
