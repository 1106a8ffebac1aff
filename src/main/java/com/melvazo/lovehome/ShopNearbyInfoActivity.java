/*
 * Shows one shop's name, address, phone and introduction, rebuilt from the Intent extras that the
 * favourites list sets, and offers dialling the shop and saving it as a favourite. onCreate builds
 * mShop, and both click listeners then share it. Dialling and saving therefore use exactly the
 * values that were passed in.
 */
package com.melvazo.lovehome;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvazo.lovehome.base.BaseActivity;
import com.melvazo.lovehome.cache.Cache;
import com.melvazo.lovehome.entity.DataItem;

public class ShopNearbyInfoActivity extends BaseActivity {
	private DataItem mShop;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_detail);
		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Intent intent = getIntent();
		// getStringExtra returns null for a missing key, so an Intent that lacks a field leaves
		// that field of mShop null.
		mShop = new DataItem();
		mShop.id = intent.getStringExtra("id");
		mShop.shopname = intent.getStringExtra("shopname");
		mShop.address = intent.getStringExtra("address");
		mShop.phone = intent.getStringExtra("phone");
		mShop.introduction = intent.getStringExtra("introduction");
		mShop.lon = intent.getStringExtra("lon");
		mShop.lat = intent.getStringExtra("lat");

		((TextView) findViewById(R.id.name)).setText(mShop.shopname);
		((TextView) findViewById(R.id.address)).setText(mShop.address);
		((TextView) findViewById(R.id.tel)).setText(mShop.phone);
		((TextView) findViewById(R.id.introduction)).setText(mShop.introduction);

		// 拨打商家电话
		findViewById(R.id.tel_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialler with the number filled in; the user still
				// places the call.
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mShop.phone)));
			}
		});
		// 收藏
		findViewById(R.id.collection).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The boolean returned by saveShopFavorite picks between the success toast and the
				// failure toast.
				if (Cache.getInstance().saveShopFavorite(mShop)) {
					showToast("收藏成功");
				} else {
					showToast("收藏失败");
				}
			}
		});
	}
}
