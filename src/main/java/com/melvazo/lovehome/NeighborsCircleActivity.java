/*
 * Shows a feed of neighbour posts fetched from the server as JSON. It lets the user pick a
 * category to view and opens a dialog to start a new post of a chosen category. onResume and each
 * category change call getNeighborsData, which parses the listdata array into NeighborsItem
 * objects and installs a fresh ListAdapter. The adapter then hides rows whose type differs from
 * mType, since the request does not filter them. Tapping a row records its id in SharedPreferences
 * and opens PostInfoActivity with the post fields as extras. Images load through one shared
 * ImageLoader, which onCreate must initialise before any row is drawn.
 */
package com.melvazo.lovehome;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.melvazo.lovehome.Dialog.MyChoiceListDialog;
import com.melvazo.lovehome.Dialog.MyListDialog;
import com.melvazo.lovehome.base.BaseActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NeighborsCircleActivity extends BaseActivity{

	private ListView mListView;
	private ListAdapter mAdapter;
	
	/**
	 * Category codes compared with each post's "type" string, returned by the two dialogs through
	 * MyListener, and passed to PostingActivity as its "type" extra; SHOW_ALL turns off per-row
	 * filtering.
	 */
	public static final String SHOW_ALL = "0";
	public static final String SHOW_HAPPINESS = "1";
	public static final String CARPOOLING = "2";
	public static final String RENTAL_HOUSING = "3";
	public static final String SECOND_TRANSACTIONS = "4";
	/**
	 * Ids of posts the user has opened; loaded from and written back to the "selectId" key so the
	 * set survives restarts.
	 */
	Set<String> mSelectedIdSet = new HashSet<String>(); //ids
	/**
	 * Incremented after each load that returns data; it is not sent with the request.
	 */
	int mPageNum = 1;
	/**
	 * Category currently shown; getView compares it with each item's type, and the default shows
	 * every post.
	 */
	String mType = SHOW_ALL;

	/**
	 * Sent as the rid and ruid form fields by reply.
	 */
	private String mRid;
	private String mRuid;
	SharedPreferences mPreferences;
	
	TextView mChoiceList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.neighborscircle_layout);
		// The listener, options and loader must be ready here because getView uses all three for
		// every row; init runs with the library's default configuration.
		animateFirstListener = new AnimateFirstDisplayListener();
		imageLoader.init(ImageLoaderConfiguration.createDefault(NeighborsCircleActivity.this));
		// Cache both in memory and on disc, so a URL shown again need not be downloaded again.
		longOptions = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.build();
		
		 mPreferences = getSharedPreferences("linju_selected_id", MODE_PRIVATE);
		 // copy, since the set returned by SharedPreferences must not be modified
		 mSelectedIdSet = new HashSet<String>(mPreferences.getStringSet("selectId", mSelectedIdSet));
		 
		 ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		 iv_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		 });
		 
		 // 选择显示的自治
		 mChoiceList = (TextView) findViewById(R.id.choice_list);
		 mChoiceList.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Called by MyChoiceListDialog with the picked category code; a code that differs
				// from mType updates the label and refetches, and an unknown code leaves
				// everything unchanged.
				MyListener myListener = new MyListener(){  
		            @Override  
		            public void refreshActivity(String pass) {  
		            		if(pass.equals(SHOW_HAPPINESS)){
		            			if(mType != pass){
		            				mType = SHOW_HAPPINESS;
		            				mChoiceList.setText("晒幸福");
		            				getNeighborsData();
		            			}
		            		}else if(pass.equals(CARPOOLING)){
		            			if(mType != pass){
		            				mType = CARPOOLING;
		            				mChoiceList.setText("拼车");
		            				getNeighborsData();
		            			}
		            		}
		            		else if(pass.equals(RENTAL_HOUSING)){
		            			if(mType != pass){
		            				mType = RENTAL_HOUSING;
		            				mChoiceList.setText("房屋出租");
		            				getNeighborsData();
		            			}
		            		}
		            		else if(pass.equals(SECOND_TRANSACTIONS)){
		            			if(mType != pass){
		            				mType = SECOND_TRANSACTIONS;
		            				mChoiceList.setText("二手交易");
		            				getNeighborsData();
		            			}
		            		}
		            		else if(pass.equals(SHOW_ALL)){
		            			if(mType != pass){
		            				mType = SHOW_ALL;
		            				mChoiceList.setText("邻居圈");
		            				getNeighborsData();
		            			}
		            		}
		            	}

		            }; 
				MyChoiceListDialog dialog  =new MyChoiceListDialog(NeighborsCircleActivity.this, R.style.MyDialog,myListener);
				dialog.show();
			}
		 });
		
		 // 发布信息
		 ImageView neighborsRightBtn = (ImageView) findViewById(R.id.neighbors_r_btn);
		 neighborsRightBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Receives the category chosen in MyListDialog and opens PostingActivity with that
				// code as the "type" extra; any other code, such as SHOW_ALL, opens nothing.
				MyListener myListener = new MyListener(){  
		            @Override  
		            public void refreshActivity(String pass) {  
		                	// 0是邻居圈，1晒幸福
		            	if(pass.equals(SHOW_HAPPINESS)){ // 1晒幸福
		            		Intent i = new Intent(mContext, PostingActivity.class);
		            		i.putExtra("type", SHOW_HAPPINESS);
		            		startActivity(i);
		            	}
		            	else if(pass.equals(CARPOOLING)){
		            		Intent i = new Intent(mContext, PostingActivity.class);
		            		i.putExtra("type", CARPOOLING);
		            		startActivity(i);
		            	}
		            	else if(pass.equals(RENTAL_HOUSING)){
		            		Intent i = new Intent(mContext, PostingActivity.class);
		            		i.putExtra("type", RENTAL_HOUSING);
		            		startActivity(i);
		            	}
		            	else if(pass.equals(SECOND_TRANSACTIONS)){
		            		Intent i = new Intent(mContext, PostingActivity.class);
		            		i.putExtra("type", SECOND_TRANSACTIONS);
		            		startActivity(i);
		            	}
		            	else if(pass.equals(SECOND_TRANSACTIONS)){
		            		Intent i = new Intent(mContext, PostingActivity.class);
		            		i.putExtra("type", SECOND_TRANSACTIONS);
		            		startActivity(i);
		            	}
		            }

		            }; 
				MyListDialog dialog  =new MyListDialog(NeighborsCircleActivity.this, R.style.MyDialog,myListener);
				dialog.show();
			}
		});
		 // Assigned here so it exists before onResume starts the first fetch, whose callback sets
		 // its adapter.
		 mListView = (ListView) findViewById(R.id.lv_neighbor);
		 
	}
	@Override
	public void onResume(){
		super.onResume();
		// Refetching here reloads the feed each time the screen returns to the front, for example
		// after a post is written in PostingActivity.
		getNeighborsData();
	}

	/**
	 * Latest parsed list; the current adapter holds this same list object.
	 */
	ArrayList<NeighborsItem> mList;

	/*
	 * 获取邻居圈数据
	 */
	private void getNeighborsData() {
		// The request carries only the token, so posts of every category come back and filtering
		// happens per row in getView.
		String url = WEB_ROOT + "neighbor/get_neighbor?token=" + getToken();
		// The progress dialog is dismissed on every path: before the early NO_DATA return, and
		// otherwise at the end of the callback.
		mAQuery.show(mProgress);
		mAQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){
			
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status){
				if (json != null) {
					try {
						String retStatus = json.getString("status");
						if (SUCCESS.equals(retStatus)) {
							// With no data, the early return keeps the previous adapter and rows
							// on screen.
							if (NO_DATA.equals(json.getString("code"))) {
								mAQuery.dismiss(mProgress);
								return;
							}
							ArrayList<NeighborsItem> list = new ArrayList<NeighborsItem>();
							JSONArray jArray = json.getJSONObject("data").getJSONArray("listdata");
							
							for(int i =0 ; i < jArray.length() ; i++) {
							    JSONObject jObj = (JSONObject)jArray.get(i);
							    
							    // Only each image's "src" string is kept, and an empty imgs array
							    // gives an empty list. A missing key throws JSONException, which
							    // abandons the whole page, so the old list stays.
							    JSONArray jArrayimg = jObj.getJSONArray("imgs");
							    List<String> imgList = new ArrayList<String>();
							    if(jArrayimg.length()>0){
							    	for(int j=0;j<jArrayimg.length();j++){
							    		JSONObject jObjimg = (JSONObject)jArrayimg.get(j);
							    		imgList.add(jObjimg.getString("src"));
							    	}
							    }
							    JSONObject jsonuser = jObj.getJSONObject("user");
							    // Argument order follows the constructor: id, uid, then icon and
							    // name from the nested user object, then type, content, posttime,
							    // reply and tname.
							    list.add(new NeighborsItem(
							    		jObj.getString("id"), jObj.getString("uid"), 
							    		jsonuser.getString("icon"),
							    		jsonuser.getString("name"),
							    		jObj.getString("type"),
							    		jObj.getString("content"),
							    		jObj.getString("posttime"),
							    		jObj.getString("reply"),
							    		jObj.getString("tname"),
							    		imgList
							    		));
							}
							mPageNum++;
							mList = list;
							// A new adapter replaces the old one on each load, so it is also
							// registered again as click and scroll listener, since those calls
							// take the adapter instance.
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
					// A null json means the request or its parse failed, so only a toast is shown.
					showToast("网络连接失败");
				}
				mAQuery.dismiss(mProgress);
			}
		});
	}

	/*
	 * 邻居圈评论
	 */
	private void reply(String content){
		// Posts the comment as form fields; on success nothing changes on screen, and on failure
		// the server's msg is shown as a toast.
		String url = WEB_ROOT + "neighbor/reply_neighbor?token="+getToken();
		Map<String, String> params = new HashMap<String, String>();
		params.put("rid", mRid);
		params.put("ruid", mRuid);
		params.put("content", content);
		mAQuery.ajax(url, params,JSONObject.class, new AjaxCallback<JSONObject>(){
			
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status){
				if (json != null) {
					try {
						String retStatus = json.getString("status");
						if (!SUCCESS.equals(retStatus)) {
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
	 * Keeps a row's child views in the row's tag so recycled rows skip findViewById; the type
	 * field is never bound here.
	 */
	class ViewHolder {
		public ImageView icon;
		public TextView content;
		public TextView name;
		public TextView tname;
		public TextView type;
		public ImageView imgs;
		public TextView posttime;
		public TextView reply;
		public LinearLayout ll_al;
	}
	/**
	 * Supplies rows for the feed and also handles row taps and scroll events for the same list.
	 */
	private class ListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
	AbsListView.OnScrollListener {

		private LayoutInflater mInflater;

		private ArrayList<NeighborsItem> list = new ArrayList<NeighborsItem>();

		/**
		 * After the clear, the field points at the caller's list, so later changes to mList show
		 * through this adapter.
		 */
		public ListAdapter(ArrayList<NeighborsItem> neighborsList) {
			mInflater = LayoutInflater.from(mContext);
			list.clear();
			notifyDataSetChanged();
			 list = neighborsList;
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
			if (convertView == null) {
				holder = new ViewHolder();
				 convertView = mInflater.inflate(R.layout.neighborscircle_list_row,
				 null);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.content = (TextView) convertView.findViewById(R.id.content);
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.tname = (TextView) convertView.findViewById(R.id.tname);
				holder.posttime = (TextView) convertView.findViewById(R.id.time);
				holder.reply = (TextView) convertView.findViewById(R.id.reply);
				holder.imgs = (ImageView) convertView.findViewById(R.id.imgs);
				holder.ll_al = (LinearLayout) convertView.findViewById(R.id.ll_al);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final NeighborsItem item = list.get(position);
			// Reset to visible first, because a recycled row may have been hidden for another
			// item's type and would otherwise stay hidden.
			holder.ll_al.setVisibility(View.VISIBLE);
			// The listener captures this position's item, so binding a recycled row replaces it
			// with the new item's images.
			holder.imgs.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
		    		Intent intent = new Intent();
		    		intent.putExtra("imglist", (Serializable) item.imgList);
		    		intent.setClass(NeighborsCircleActivity.this, ShowImgActivity.class);
		    		startActivity(intent);
				}
			});
			
			// SHOW_ALL binds every item; otherwise only items whose type equals mType are bound,
			// and the rest collapse with GONE while still counting in getCount. For example, with
			// mType "2" an item of type "3" gets a hidden row.
			if(mType.equals(SHOW_ALL)){
				holder.content.setText(item.content);
				holder.name.setText(item.name);
				// Type codes map to category labels; any other code falls back to the general
				// label also used for SHOW_ALL.
				if(item.type.equals(SHOW_HAPPINESS)){
					holder.tname.setText("晒幸福");
				}else if(item.type.equals(CARPOOLING)){
					holder.tname.setText("拼车");
				}else if(item.type.equals(RENTAL_HOUSING)){
					holder.tname.setText("房屋出租");
				}else if(item.type.equals(SECOND_TRANSACTIONS)){
					holder.tname.setText("二手交易");
				}else{ 
					holder.tname.setText("邻居圈");
				}
				holder.posttime.setText(item.time);
				holder.reply.setText(item.reply);
				if (item.icon != null) {
					imageLoader.displayImage(item.icon, holder.icon, longOptions, animateFirstListener);
				}
				// Only the first image appears in the row; tapping it passes the full list to
				// ShowImgActivity.
				if(item.imgList.size()>0){
					imageLoader.displayImage(item.imgList.get(0), holder.imgs, longOptions, animateFirstListener);
					holder.imgs.setVisibility(View.VISIBLE);
				}else{
					holder.imgs.setVisibility(View.GONE);
				}
			}else{
			if(mType.equals(item.type)){
				holder.content.setText(item.content);
				holder.name.setText(item.name);
				if(item.type.equals(SHOW_HAPPINESS)){
					holder.tname.setText("晒幸福");
				}else if(item.type.equals(CARPOOLING)){
					holder.tname.setText("拼车");
				}else if(item.type.equals(RENTAL_HOUSING)){
					holder.tname.setText("房屋出租");
				}else if(item.type.equals(SECOND_TRANSACTIONS)){
					holder.tname.setText("二手交易");
				}else{ 
					holder.tname.setText("邻居圈");
				}
				holder.posttime.setText(item.time);
				holder.reply.setText(item.reply);
				if (item.icon != null) {
					imageLoader.displayImage(item.icon, holder.icon, longOptions, animateFirstListener);
				}
				if(item.imgList.size()>0){
					imageLoader.displayImage(item.imgList.get(0), holder.imgs, longOptions, animateFirstListener);
					holder.imgs.setVisibility(View.VISIBLE);
				}else{
					holder.imgs.setVisibility(View.GONE);
				}
			
			}else{
				holder.ll_al.setVisibility(View.GONE);
			}
		}
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			NeighborsItem item = (NeighborsItem) getItem(position);
			// The id is saved synchronously with commit before the detail screen opens; tapping
			// the same post again changes nothing, since the ids are kept in a set.
			mSelectedIdSet.add(item.id);
			//存
           	 SharedPreferences.Editor editor = mPreferences.edit();
		        editor.putStringSet("selectId", mSelectedIdSet);
		        editor.commit();
			notifyDataSetChanged();
			
			Intent i = new Intent(mContext,PostInfoActivity.class);
			i.putExtra("id", item.id);
			i.putExtra("uid", item.uid);
			i.putExtra("name", item.name);
			i.putExtra("time", item.time);
			i.putExtra("type", item.type);
			i.putExtra("icon", item.icon);
			// The img extra is set only when there is an image, because get(0) on an empty list
			// would throw.
			if(item.imgList.size() > 0){
				i.putExtra("img", item.imgList.get(0));
			}
			i.putExtra("content", item.content);
			i.putExtra("reply", item.reply);

			startActivity(i);
		}

		/**
		 * Index just past the last visible row: for example, first row 5 with 8 visible gives 13.
		 */
		private int lastVisibleIndex;  
	    @Override  
	    public void onScroll(AbsListView view, int firstVisibleItem,  
	            int visibleItemCount, int totalItemCount) {  
	        //计算最后可见条目的索引  
	        lastVisibleIndex = firstVisibleItem + visibleItemCount;  
	    } 
	      
	    //滚动状态改变时调用  
	    @Override  
	    public void onScrollStateChanged(AbsListView view, int scrollState) {  
	    	if(mAdapter.getCount() < 20){
	    	}
	    }  
		
	}
	/**
	 * Callback the two dialogs use to hand a category code string back to this activity.
	 */
	public interface MyListener {  
		void refreshActivity(String pass);  
	}  
	  /**
	   * One process-wide loader instance; onCreate initialises it before any row is drawn.
	   */
	  ImageLoader imageLoader = ImageLoader.getInstance();  
      DisplayImageOptions longOptions;
	  ImageLoadingListener animateFirstListener;
	  
	  private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		    
			/**
			 * Static and wrapped with synchronizedList, so every listener instance shares one
			 * record of URIs already faded in, and that record grows with each new URI.
			 */
			static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
		    
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				if (loadedImage != null) {
					ImageView imageView = (ImageView) view;
					// Fades in over 1100 ms only the first time a URI loads; later loads of it,
					// such as on a recycled row, appear at once.
					boolean firstDisplay = !displayedImages.contains(imageUri);
					if (firstDisplay) {
						FadeInBitmapDisplayer.animate(imageView, 1100);
						displayedImages.add(imageUri);
					}
				}
			}
		}
	
}
