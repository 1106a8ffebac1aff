/*
 * Shows a horizontal Gallery of images whose URLs arrive as a serializable list extra named
 * imglist, and loads each image with Universal Image Loader. onCreate initialises the shared
 * ImageLoader singleton and builds longOptions before the adapter is attached, because
 * ImgAdapter.getView uses both. The activity and the adapter share mImgList, which is never null
 * once onCreate has run.
 */
package com.melvazo.lovehome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.melvazo.lovehome.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class ShowImgActivity extends BaseActivity {
	ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions longOptions;
	List<String> mImgList;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_img_layout);
		// The loader has to be initialised before any displayImage call; this runs each time the
		// screen is created.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		// Images go into both the memory cache and the disk cache, so scrolling back to one or
		// reopening the screen can reuse it without a new download.
		longOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).build();
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The unchecked cast assumes the extra was put as a List of String; a missing extra gives
		// null, which is swapped for an empty list so getCount returns 0 and nothing is shown.
		mImgList = (List<String>) getIntent().getSerializableExtra("imglist");
		if (mImgList == null) {
			mImgList = new ArrayList<String>();
		}
		Gallery gallery = (Gallery) findViewById(R.id.gallery);
		gallery.setAdapter(new ImgAdapter());
	}

	private class ImgAdapter extends BaseAdapter {
		private LayoutInflater mInflater = LayoutInflater.from(mContext);

		@Override
		public int getCount() {
			return mImgList.size();
		}

		@Override
		public Object getItem(int position) {
			return mImgList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row view is reused as is; the ImageView is still looked up each time, and
			// displayImage rebinds it to the URL at the new position.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.gallery_item_row, null);
			}
			ImageView img = (ImageView) convertView.findViewById(R.id.img);
			imageLoader.displayImage(mImgList.get(position), img, longOptions);
			return convertView;
		}
	}
}
