/*
 * Shows the current user's complaints as a paged list built from JSON fetched from the server.
 * onCreate requests the first page with the user's token. The inner adapter renders the rows and
 * also listens for scrolling; when the list rests at its bottom with at least 20 rows, it requests
 * the page held in mPageNum. Both callbacks append to the same mDataList that the adapter reads,
 * advance mPageNum after a page parses, and then notify the adapter, so the list only ever grows.
 */
package com.melvazo.lovehome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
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

public class PersonComplaintsActivity extends BaseActivity {

	private ListView mListView;
	/**
	 * Backing list shared by reference with the adapter; callbacks append to it and then call
	 * notifyDataSetChanged so the ListView re-reads it.
	 */
	private ArrayList<DataItem> mDataList;
	private ListAdapter mAdapter;
	
	/**
	 * Next page to request. It starts at 1 because onCreate fetches the first page without a page
	 * parameter, so after that load the first scroll load asks for page=2.
	 */
	int mPageNum = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_p_complaints);
		
		ImageView iv_back = (ImageView)findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// init listview
		mListView = (ListView) findViewById(R.id.lv_datalist);
		mDataList = new ArrayList<DataItem>();
		mAdapter = new ListAdapter(mDataList);
		mListView.setAdapter(mAdapter);
		// The adapter doubles as scroll listener so it can track the last visible row and trigger
		// the next page load.
		mListView.setOnScrollListener(mAdapter);
		
		// get data from server
		String url = WEB_ROOT + "personal/get_complaints?token="+ getToken();
		// The progress indicator is shown before the request and dismissed on every exit of the
		// callback, including the no-data early return.
		mAQuery.show(mProgress);
		mAQuery.ajax(url, JSONObject.class,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject json,
							AjaxStatus status) {
						if (json != null) {
							try {
								String retStatus = json.getString("status");
								if (SUCCESS.equals(retStatus)) {
									String code = json.getString("code");
									// A success status with the no-data code means there is
									// nothing to show; the list stays empty and mPageNum stays at
									// 1.
									if (NO_DATA.equals(code)) {

										mAQuery.dismiss(mProgress);
										return;
									}
									JSONObject object = json.getJSONObject("data");
									JSONArray jArray = object.getJSONArray("complaintslist");
									for (int i = 0; i < jArray.length(); i++) {
										JSONObject jObj = (JSONObject) jArray.get(i);
										String type = jObj.getString("type");
										// The server's type is a 1-based index into TYPES, so "1"
										// maps to TYPES[0]; the label is then suffixed with the
										// word for complaint.
										type = TYPES[Integer.parseInt(type)-1];
										String date = jObj.getString("posttime");
										mDataList.add(new DataItem(jObj.getString("id"), type + "投诉", jObj.getString("content"), date));
									}
									
									// Advanced only after the whole array parsed, so a no-data or
									// malformed response leaves the next scroll asking for the
									// same page.
									mPageNum++;
									
									mAdapter.notifyDataSetChanged();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							showToast("网络连接失败");
						}

						mAQuery.dismiss(mProgress);
					}
				});
	}
	
	/**
	 * Renders DataItem rows and drives loading on scroll: onScroll records where the viewport
	 * ends, and onScrollStateChanged compares that with the row count.
	 */
	private class ListAdapter extends BaseAdapter implements OnScrollListener {
		
		private LayoutInflater mInflater;	
		private ArrayList<DataItem> list;
		
		public ListAdapter(ArrayList<DataItem> dataList) {
			mInflater = LayoutInflater.from(mContext);
			list = dataList;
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row is inflated, and its three TextViews are cached in a ViewHolder tag, only when
			// convertView is null; a recycled row reuses its holder and is simply re-filled.
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.complains_list_item, null);
				holder.tv_text = (TextView) convertView.findViewById(R.id.tv_text);
				holder.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
				holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			DataItem item = list.get(position);
			
			holder.tv_text.setText(item.text);
			holder.tv_type.setText(item.type);
			holder.tv_date.setText(item.date);

			return convertView;
		}

		private int lastVisibleIndex;
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// One past the last visible position: first visible 12 with 8 visible gives 20, which
			// equals getCount() when the final row of a 20-row list is on screen.
			lastVisibleIndex = firstVisibleItem + visibleItemCount;
		}
		
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			int lastIdx = mAdapter.getCount();
			// Loads more only when the list already holds at least 20 rows, scrolling has stopped
			// and the last row is visible; with 20 rows, 12 + 8 = 20 matches and page mPageNum is
			// requested.
			if(lastIdx >= 20 
				&& scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& lastVisibleIndex == lastIdx)
			{
				/* load more data */
				String url = WEB_ROOT + "personal/get_complaints?page=" + mPageNum + "&token=" + getToken();
				mAQuery.show(mProgress);
				mAQuery.ajax(url, JSONObject.class,
						new AjaxCallback<JSONObject>() {

							@Override
							public void callback(String url, JSONObject json,
									AjaxStatus status) {
								if (json != null) {
									try {
										String retStatus = json.getString("status");
										if (SUCCESS.equals(retStatus)) {
											String code = json.getString("code");
											if (NO_DATA.equals(code)) {

												mAQuery.dismiss(mProgress);
												return;
											}
											JSONObject object = json.getJSONObject("data");
											
											String totalPage = object.getJSONObject("pagedata").getString("totalpage");
											// With totalpage 3, pages 2 and 3 load and mPageNum
											// reaches 4; a further scroll sends page=4, which
											// exceeds the total, so nothing is appended and
											// mPageNum stays 4.
											if(mPageNum > Integer.parseInt(totalPage)) {
												/* no more data */
												mAQuery.dismiss(mProgress);
												return ;
											}
											
											JSONArray jArray = object.getJSONArray("complaintslist");
											for (int i = 0; i < jArray.length(); i++) {
												JSONObject jObj = (JSONObject) jArray.get(i);
												String type = jObj.getString("type");
												type = TYPES[Integer.parseInt(type)-1];
												String date = jObj.getString("posttime");
												mDataList.add(new DataItem(jObj.getString("id"), type + "投诉", jObj.getString("content"), date));
											}
											
											mPageNum++;
											
											mAdapter.notifyDataSetChanged();
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else {
									showToast("网络连接失败");
								}

								mAQuery.dismiss(mProgress);
							}
						});
			}
		}
		
	}
	
	/**
	 * Holds a row's views in the row's tag so getView skips findViewById on recycled rows.
	 */
	static class ViewHolder {
		public TextView tv_text;
		public TextView tv_type;
		public TextView tv_date;
	}
	
}
