/*
 * Lists the shops the user has saved as favourites and opens a shop's detail screen when one is
 * tapped. onCreate reads the saved list once from the Cache singleton into mDataList. The inner
 * ListAdapter both draws rows from that field and handles clicks on them, so rows and clicks
 * always index the same list. A tap copies the tapped shop's fields into Intent extras for
 * ShopNearbyInfoActivity, which rebuilds the shop from them. The DataItem used here is the
 * imported entity type with shop fields, not the package's own DataItem.
 */
package com.melvazo.lovehome;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvazo.lovehome.base.BaseActivity;
import com.melvazo.lovehome.cache.Cache;
import com.melvazo.lovehome.entity.DataItem;

import java.util.ArrayList;

public class PersonCollectsActivity extends BaseActivity {

	/**
	 * The adapter's count, rows and clicks all index into this list, so it has to be assigned
	 * before setAdapter.
	 */
	private ArrayList<DataItem> mDataList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collects);
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Read before the adapter is attached because getCount dereferences this field on the
		// first layout pass.
		mDataList = Cache.getInstance().readShopFavorite();
		ListView listView = (ListView) findViewById(R.id.lv_datalist);
		ListAdapter adapter = new ListAdapter();
		listView.setAdapter(adapter);
		// The adapter doubles as the click listener, so a tapped position maps to the same item
		// that row shows.
		listView.setOnItemClickListener(adapter);
	}

	private class ListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
		private LayoutInflater mInflater = LayoutInflater.from(mContext);

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return mDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates only when the ListView has no row to recycle; a recycled row carries its
			// ViewHolder in the tag, so findViewById runs once per row view.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.shop_list_item, null);
				holder.tv_title = (TextView) convertView.findViewById(R.id.title);
				holder.tv_detail = (TextView) convertView.findViewById(R.id.detail);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			DataItem item = mDataList.get(position);
			holder.tv_title.setText(item.shopname);
			holder.tv_detail.setText(item.introduction);
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			DataItem item = mDataList.get(position);
			Intent i = new Intent(mContext, ShopNearbyInfoActivity.class);
			// Each field goes as its own string extra under the key ShopNearbyInfoActivity reads
			// back, so adding a field means adding it on both sides.
			i.putExtra("id", item.id);
			i.putExtra("shopname", item.shopname);
			i.putExtra("address", item.address);
			i.putExtra("phone", item.phone);
			i.putExtra("introduction", item.introduction);
			i.putExtra("lon", item.lon);
			i.putExtra("lat", item.lat);
			startActivity(i);
		}
	}

	/**
	 * Keeps a row's two TextViews; it is stored in the row's tag so recycled rows skip the
	 * lookups.
	 */
	static class ViewHolder {
		public TextView tv_title;
		public TextView tv_detail;
	}
}
