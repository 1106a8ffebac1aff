/*
 * Lists community announcements page by page and marks which ones the user has opened. The IDs of
 * opened announcements live in mSelectedIdSet, which is loaded from a private SharedPreferences
 * file and written back to it; getView picks the read or unread icon and colors from that set.
 * onCreate fetches the first page. The adapter also acts as item-click listener, which records the
 * ID and opens the announcement, and as scroll listener, which requests the page in mPageNum once
 * the list rests on its last row with at least 20 rows. Each successfully parsed page appends to
 * mList, advances mPageNum and refreshes the adapter.
 */
package com.melvazo.lovehome;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

public class PersonNoticeActivity extends BaseActivity {

	SharedPreferences mPreferences;
	/**
	 * IDs of announcements the user has opened. Only this in-memory copy is mutated, and the whole
	 * set is written back on every click.
	 */
	Set<String> mSelectedIdSet = new HashSet<String>();
	ListAdapter mAdapter;
	ArrayList<GonggaoItem> mList;
	/**
	 * Next page to request. onCreate loads the first page without a page parameter and then moves
	 * this to 2.
	 */
	int mPageNum = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_affiche);
		
		// Opened IDs persist across launches in this private preferences file under the "selectId"
		// key.
		mPreferences = getSharedPreferences("gonggao_selected_id", MODE_PRIVATE);
		// copy, since the set returned by SharedPreferences must not be modified
		mSelectedIdSet = new HashSet<String>(mPreferences.getStringSet("selectId", mSelectedIdSet));
		
		ImageView iv_back = (ImageView)findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ListView lv_gonggao = (ListView)findViewById(R.id.lv_gonggao);
		mList = new ArrayList<GonggaoItem>();
		mAdapter = new ListAdapter(mList);
		lv_gonggao.setAdapter(mAdapter);
		// One adapter serves as data source, click listener and scroll listener, so all three work
		// on the same list and read-state set.
		lv_gonggao.setOnItemClickListener(mAdapter);
		lv_gonggao.setOnScrollListener(mAdapter);
		
		String url = WEB_ROOT + "community/get_announcement?token="+ getToken();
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
									// The no-data code leaves the list empty and mPageNum at 1.
									if (NO_DATA.equals(code)) {

										mAQuery.dismiss(mProgress);
										return;
									}
									// Each element supplies id, content and posttime; the id is
									// also the key looked up in mSelectedIdSet.
									JSONArray jArray = json.getJSONObject("data").getJSONArray("listdata");
									for (int i = 0; i < jArray.length(); i++) {
										JSONObject jObj = (JSONObject) jArray.get(i);
										mList.add(new GonggaoItem(jObj.getString("id"), jObj.getString("content"), jObj.getString("posttime")));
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
	
	private class ListAdapter extends BaseAdapter implements OnItemClickListener, OnScrollListener {
		
		private LayoutInflater mInflater;	
		private ArrayList<GonggaoItem> list;
		
		public ListAdapter(ArrayList<GonggaoItem> gonggaoList) {
			mInflater = LayoutInflater.from(mContext);
			list = gonggaoList;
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
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.notice_list_item, null);
				holder.iv_read = (ImageView) convertView.findViewById(R.id.iv_read);
				holder.tv_gonggao = (TextView) convertView.findViewById(R.id.tv_gonggao);
				holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
		
			GonggaoItem item = list.get(position);
			
			holder.tv_gonggao.setText(item.text);
			holder.tv_date.setText(item.date);

			// Read state comes only from the stored ID set, so an opened announcement stays marked
			// on later visits. Because rows are recycled, both branches set the icon and both text
			// colors.
			if(mSelectedIdSet.contains(item.id)) {
				holder.iv_read.setBackgroundResource(R.drawable.gonggao_readed);
				holder.tv_gonggao.setTextColor(Color.parseColor("#8f8f8f"));
				holder.tv_date.setTextColor(Color.parseColor("#b8b8b8"));
			} else {
				holder.iv_read.setBackgroundResource(R.drawable.gonggao_unread);
				holder.tv_gonggao.setTextColor(Color.parseColor("#232323"));
				holder.tv_date.setTextColor(Color.parseColor("#9ec277"));
			}
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			GonggaoItem item = (GonggaoItem) getItem(position);
			// Adding an ID that is already present leaves the set unchanged; it is still written
			// back.
			mSelectedIdSet.add(item.id);
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putStringSet("selectId", mSelectedIdSet);
			// commit() writes synchronously, so the read mark is stored before the announcement
			// screen starts.
			editor.commit();
			
			// Redraws the visible rows so the clicked row switches to the read style at once.
			notifyDataSetChanged();
			
			Intent i = new Intent(mContext, AnnouncementActivity.class);
			// The announcement ID travels as the "aid" extra for AnnouncementActivity.
			i.putExtra("aid", item.id);
			startActivity(i);
		}

		private int lastVisibleIndex;
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// One past the last visible position: first visible 15 with 5 visible gives 20,
			// matching getCount() for a 20-row list scrolled to its end.
			lastVisibleIndex = firstVisibleItem + visibleItemCount;
		}
		
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			int lastIdx = mAdapter.getCount();
			// Requires at least 20 rows, an idle scroll state and the last row on screen, so short
			// lists never page and loading starts only after scrolling stops.
			if(lastIdx >= 20 
				&& scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& lastVisibleIndex == lastIdx)
			{
				mAQuery.show(mProgress);
				/* load more data */
				String url = WEB_ROOT + "community/get_announcement?page=" + mPageNum + "&token=" + getToken();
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
											// With totalpage 2, page 2 loads and mPageNum becomes
											// 3; a later scroll sends page=3, which exceeds the
											// total, so the callback returns without appending.
											if(mPageNum > Integer.parseInt(totalPage)) {
												/* no more data */
												mAQuery.dismiss(mProgress);
												return ;
											}
											
											JSONArray jArray = object.getJSONArray("listdata");
											for (int i = 0; i < jArray.length(); i++) {
												JSONObject jObj = (JSONObject) jArray.get(i);
												mList.add(new GonggaoItem(jObj.getString("id"), jObj.getString("content"), jObj.getString("posttime")));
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
	 * Holds a row's views, including the read-state icon, in the row's tag so getView skips
	 * findViewById on recycled rows.
	 */
	static class ViewHolder {
		public ImageView iv_read;
		public TextView tv_gonggao;
		public TextView tv_date;
	}
}
