/*
 * Shows one post whose text, author, category code, time, reply count, optional image and avatar
 * arrive as Intent extras, and lists the post's replies fetched from the server below it. onCreate
 * fills the header, installs an empty adapter and then calls getMessageListData, whose callback
 * replaces both the list and the adapter with the parsed replies. Tapping the reply button or any
 * reply row opens MyReplyDialog, whose callback calls reply. A successful reply increments the
 * shown count and re-fetches the whole list. mRid, mRuid, mReplynum and mPostName are state shared
 * by these callbacks and by the adapter's row binding.
 */
package com.melvazo.lovehome;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.melvazo.lovehome.Dialog.MyReplyDialog;
import com.melvazo.lovehome.base.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostInfoActivity extends BaseActivity {
	private TextView reply;
	ListAdapter mAdapter;
	ArrayList<Message> mList;
	private ListView mListView;
	/**
	 * Category codes compared against the "type" extra in onCreate; each one selects a fixed
	 * header label.
	 */
	public static final String SHOW_HAPPINESS = "1";
	public static final String CARPOOLING = "2";
	public static final String RENTAL_HOUSING = "3";
	public static final String SECOND_TRANSACTIONS = "4";
	/**
	 * mRid keys both the reply fetch and new replies, mRuid is sent as the reply target, mReplynum
	 * holds the shown count as text so reply can parse and increment it, and mPostName is reused
	 * when rows are bound.
	 */
	private String mRid, mRuid, mReplynum, mPostName;
	/**
	 * Shared loader singleton; longOptions caches in memory and on disc, and animateFirstListener
	 * fades an image in only the first time its URI is shown.
	 */
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions longOptions;

	ImageLoadingListener animateFirstListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.post_info_layout);
		animateFirstListener = new AnimateFirstDisplayListener();
		// The loader must be initialized before displayImage is called below for the post image
		// and the avatar.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		longOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).build();
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		RelativeLayout reply_btn = (RelativeLayout) findViewById(R.id.reply_btn);
		reply_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog hands the entered text to refreshActivity, which posts it as a reply
				// to this post.
				NeighborsCircleActivity.MyListener myListener = new NeighborsCircleActivity.MyListener() {

					@Override
					public void refreshActivity(String msg) {
						reply(msg);
					}
				};
				MyReplyDialog dialog = new MyReplyDialog(PostInfoActivity.this,
						R.style.MyDialog, myListener);
				dialog.show();
			}
		});
		TextView content = (TextView) findViewById(R.id.content);
		TextView name = (TextView) findViewById(R.id.name);
		TextView tname = (TextView) findViewById(R.id.tname);
		TextView posttime = (TextView) findViewById(R.id.time);
		reply = (TextView) findViewById(R.id.reply);
		ImageView img = (ImageView) findViewById(R.id.imgs);
		content.setText(getIntent().getStringExtra("content"));
		mRid = getIntent().getStringExtra("id");
		mRuid = getIntent().getStringExtra("uid");
		String type = getIntent().getStringExtra("type");
		// A code outside 1 to 4 leaves the category label as the layout has it.
		if (type.equals(SHOW_HAPPINESS)) {
			tname.setText("晒幸福");
		} else if (type.equals(CARPOOLING)) {
			tname.setText("拼车");
		} else if (type.equals(RENTAL_HOUSING)) {
			tname.setText("房屋出租");
		} else if (type.equals(SECOND_TRANSACTIONS)) {
			tname.setText("二手交易");
		}
		posttime.setText(getIntent().getStringExtra("time"));
		mReplynum = getIntent().getStringExtra("reply");
		reply.setText(mReplynum);
		mPostName = getIntent().getStringExtra("name");
		name.setText(mPostName);
		// The image view is hidden when no image URL was passed, so the header shows text only.
		if (getIntent().getStringExtra("img") != null) {
			imageLoader.displayImage(getIntent().getStringExtra("img"), img,
					longOptions, animateFirstListener);
			img.setVisibility(View.VISIBLE);
		} else {
			img.setVisibility(View.GONE);
		}
		mListView = (ListView) findViewById(R.id.message_list);

		// Start from an empty list so the view is valid until the server answers; the adapter also
		// serves as click and scroll listener.
		mList = new ArrayList<Message>();
		mAdapter = new ListAdapter(mList);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(mAdapter);
		mListView.setOnScrollListener(mAdapter);
		ImageView icon = (ImageView) findViewById(R.id.icon);
		String iconstring = getIntent().getStringExtra("icon");
		if(!iconstring.isEmpty()){
			imageLoader.displayImage(iconstring, icon, longOptions,
				animateFirstListener);
		}

		// The fetch comes last because its URL is built from mRid, which is read from the intent
		// above.
		getMessageListData();
	}

	/**
	 * Fetches all replies for mRid and rebuilds the list from them. The progress dialog shown
	 * before the request is dismissed on every callback path: early on a NO_DATA code, otherwise
	 * at the end, including after a JSON error or a null response, which shows a network toast. A
	 * non-success status leaves the current list unchanged.
	 */
	private void getMessageListData() {

		String url = WEB_ROOT + "neighbor/get_neighbor_reply?token="
				+ this.getToken() + "&rid=" + mRid;
		mAQuery.show(mProgress);
		mAQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json != null) {
					try {
						String retStatus = json.getString("status");
						if (SUCCESS.equals(retStatus)) {
							String code = json.getString("code");
							if (NO_DATA.equals(code)) {
								mAQuery.dismiss(mProgress);
								return;
							}

							// Each listdata entry becomes one Message; a missing key throws
							// JSONException, which abandons the whole batch before mList is
							// replaced, so the old list stays.
							ArrayList<Message> listmsg = new ArrayList<Message>();
							JSONObject obj = json.getJSONObject("data");
							JSONArray array = obj.getJSONArray("listdata");
							for (int i = 0; i < array.length(); i++) {
								JSONObject jObj = (JSONObject) array.get(i);
								Message message = new Message();
								message.rid = jObj.getString("id");
								message.ruid = jObj.getString("uid");
								message.name = jObj.getString("user_name");
								message.rname = jObj.getString("ruser_name");
								message.content = jObj.getString("content");
								message.time = jObj.getString("posttime");
								listmsg.add(message);
							}
							// The list is replaced, not merged, so a re-fetch after a reply shows
							// the server's full current set; a new adapter is built and registered
							// again because the old one still reads the previous list.
							mList = listmsg;
							mAdapter = new ListAdapter(mList);
							mListView.setAdapter(mAdapter);
							mListView.setOnItemClickListener(mAdapter);
							mListView.setOnScrollListener(mAdapter);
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
	 * Posts msg as a reply, always targeting the post author in mRuid, even when started from a
	 * reply row. On success the counter goes from, say, "4" to "5" and the list is re-fetched; a
	 * non-success status toasts the server's msg field. This request shows no progress dialog.
	 */
	private void reply(String msg) {
		String url = WEB_ROOT + "neighbor/reply_neighbor?token="
				+ this.getToken();
		Map<String, String> param = new HashMap<String, String>();
		param.put("rid", mRid);
		param.put("ruid", mRuid);
		param.put("content", msg);
		mAQuery.ajax(url, param, JSONObject.class,
				new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject json,
							AjaxStatus status) {
						if (json != null) {
							try {
								String retStatus = json.getString("status");
								if (SUCCESS.equals(retStatus)) {
									int num = Integer.parseInt(mReplynum);
									num++;
									mReplynum = String.valueOf(num);
									reply.setText(String.valueOf(num));

									getMessageListData();

								} else {
									String msg = json.getString("msg");
									showToast(msg);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}

						} else {
							showToast("网络连接失败");
						}

					}
				});

	}

	/**
	 * Adapter over the reply list, also acting as the list's item-click and scroll listener.
	 */
	private class ListAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
		/**
		 * Index one past the last visible row, updated on every scroll; a first visible row of 3
		 * with 5 rows visible gives 8.
		 */
		private int lastVisibleIndex;
		private LayoutInflater mInflater;

		private ArrayList<Message> list = new ArrayList<Message>();

		/**
		 * The passed list is kept by reference, so the adapter reads whatever the activity stores
		 * in it; the default empty list is cleared and notified before the swap.
		 */
		public ListAdapter(ArrayList<Message> messageList) {
			mInflater = LayoutInflater.from(mContext);
			list.clear();
			notifyDataSetChanged();
			list = messageList;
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
			ViewHolder holder;
			// Only a new row is inflated and has its two text views looked up; recycled rows reuse
			// the holder kept in their tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.message_list_row, null);
				holder.content = (TextView) convertView
						.findViewById(R.id.content);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// bind on every call so recycled rows show the current item
			Message item = list.get(position);
			holder.content.setText(item.content);
			Log.e("111", "rname = " + item.rname);
			// With an empty rname the label puts the post author from mPostName after the reply
			// marker, so writer A and author B give "A回复B:"; any other rname shows just "A:".
			if (item.rname.equals("")) {
				holder.name.setText(item.name + "回复" + mPostName + ":");
			} else {
				holder.name.setText(item.name + ":");
			}
			return convertView;
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			lastVisibleIndex = firstVisibleItem + visibleItemCount;

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		/**
		 * Any row tap opens the same dialog as the header button; the position is not passed on,
		 * so the reply still goes to the post author.
		 */
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			NeighborsCircleActivity.MyListener myListener = new NeighborsCircleActivity.MyListener() {

				@Override
				public void refreshActivity(String msg) {
					reply(msg);
				}
			};
			MyReplyDialog dialog = new MyReplyDialog(PostInfoActivity.this,
					R.style.MyDialog, myListener);
			dialog.show();

		}
	}

	/**
	 * One reply parsed from listdata; rid, ruid and time are stored, but rows use only content,
	 * name and rname.
	 */
	private class Message {
		String name;
		String rid;
		String ruid;
		String rname;
		String content;
		String time;
	}

	private class ViewHolder {
		public TextView content;
		public TextView name;
	}

	/**
	 * Sets the ListView's height so that every row shows at once, for a list backed by this
	 * activity's ListAdapter. Each row is inflated fresh and measured with unspecified size, the
	 * heights are summed, and one divider is added between each pair of rows: three rows of 40 px
	 * with a 2 px divider give 120 + 2 * 2 = 124 px.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = (ListAdapter) listView.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		params.height = totalHeight + (listView.getDividerHeight())
				* (listAdapter.getCount() - 1);
		listView.setLayoutParams(params);
	}

	/**
	 * Fades each image URI in over 1100 ms the first time it finishes loading. The static
	 * synchronized list records shown URIs across all listener instances, so later loads of the
	 * same URI appear without animation.
	 */
	private static class AnimateFirstDisplayListener extends
			SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections
				.synchronizedList(new LinkedList<String>());

		@Override
		public void onLoadingComplete(String imageUri, View view,
				Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 1100);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
