/*
 * Shows a paged list of merchants near the user's location, with a category menu and a sort menu
 * that each restart the list. On creation the views are bound, the menus are wired, and the image
 * loader is configured. A handler then polls the application's stored latitude every two seconds
 * until it is non-blank, and only then requests the first page. Each request builds its query from
 * shared fields (latitude, longitude, sort code, category code, page number), and its callback
 * appends the parsed rows to mDataList, which the inner adapter renders and extends as the user
 * scrolls to the end. Tapping a row opens ShopNearbyInfoActivity with that merchant's details as
 * extras.
 */
package com.melvazo.lovehome;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.melvazo.lovehome.Dialog.MyCategoryListDialog;
import com.melvazo.lovehome.application.MyApplication;
import com.melvazo.lovehome.base.BaseActivity;
import com.melvazo.lovehome.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopNearbyActivity extends BaseActivity {

	/**
	 * The only message kind the handler reacts to; each one triggers one location check.
	 */
	private static final int DELAY = 0x01;

	private ListView mListView;
	private TextView mSortTv;
	private TextView mCategoryTv;
	private LinearLayout mMenuCategory;
	private TextView mQuanbuSort;
	private TextView mMeishiSort;
	private TextView mXiuxianSort;
	private TextView mGouwuSort;
	private TextView mQijuSort;
	private TextView mJiaoyuSort;
	private TextView mShenghuoSort;
	private TextView mHeyueSort;
	private TextView mQitaSort;
	private LinearLayout mQuanbuSortSub;
	private TextView mQuanbuSortSubQuanbu;

	private LinearLayout mMeishiSortSub;
	private TextView mMeishiSortSubQuanbu;
	private TextView mMeishiSortSubShaokao;
	private TextView mMeishiSortSubQingzhen;
	private TextView mMeishiSortSubChuancai;
	private TextView mMeishiSortSubHuoguo;
	private TextView mMeishiSortSubFengwei;
	private TextView mMeishiSortSubGaodang;
	private TextView mMeishiSortSubRihan;
	private TextView mMeishiSortSubXiaochi;
	private TextView mMeishiSortSubTeshe;
	private TextView mMeishiSortSubJiachang;
	private TextView mMeishiSortSubHaixian;
	private TextView mMeishiSortSubMianbao;
	private TextView mMeishiSortSubTianyin;

	private LinearLayout mYuleSortSub;
	private TextView mYuleSortSubQuantu;

	private LinearLayout mGouwuSortSub;
	private TextView mGouwuSortSubQuantu;

	private LinearLayout mQijuSortSub;
	private TextView mQijuSortSubQuantu;

	private LinearLayout mJiaoyuSortSub;
	private TextView mJiaoyuSortSubQuantu;

	private LinearLayout mShenghuoSortSub;
	private TextView mShenghuoSortSubQuantu;

	private LinearLayout mHeyueSortSub;
	private TextView mHeyueSortSubQuantu;

	private LinearLayout mQitaSortSub;
	private TextView mQitaSortSubQuantu;

	private LinearLayout mSortMenu;
	private TextView mDistanceSort;
	private TextView mStarSort;

	private LinearLayout mDistanceSortSub;
	private TextView mDistanceSortSubQuanbu;

	private LinearLayout mStarSortSub;
	private TextView mStarSortSubQuanbu;

	/**
	 * Stay empty until the handler copies them from the application, then are appended verbatim as
	 * the lat and lon query values.
	 */
	private String mLat = "";
	private String mLon = "";
	/**
	 * Sort code sent as sort=. The distance entry sets "0" and the star entry sets "1", while
	 * every category entry resets it to "0".
	 */
	private String mSort = "0";
	/**
	 * Category code sent as type=. The first category entry passes "0", the other entries pass "1"
	 * to "21", and the sort entries keep whatever value is current.
	 */
	private String mCategory = "0";

	/**
	 * getShopList() increments this before each request, so the first request after a reset asks
	 * for page 1. A parsed response then overwrites it with the server's page value.
	 */
	private int mPageNum = 0;
	/**
	 * Cleared once the server reports the last page. The scroll listener only asks for more pages
	 * while it is true, and every new menu selection sets it back to true.
	 */
	private boolean mHasNext = true;
	private ListAdapter mAdapter;
	/**
	 * The adapter holds this list by reference. initView replaces it before creating the adapter,
	 * so later code clears and appends in place; reassigning the field would leave the adapter
	 * showing the old list.
	 */
	private List<DataItem> mDataList = new ArrayList<DataItem>();
	/**
	 * Filled only by getCategory, with one id and name pair per entry.
	 */
	private List<DataItem> mCategoryList = new ArrayList<DataItem>();

	private MyCategoryListDialog mListDlg;

	/**
	 * One merchant row, with every field kept as the string the JSON returned. List rows fill all
	 * fields except categoryid and categoryname, which only getCategory sets.
	 */
	public class DataItem {
		public String id;
		public String introduction;
		public String type;
		public String tname;
		public String level;
		public String icon;
		public String distance;
		public String address;
		public String shopname;
		public String lon;
		public String lat;
		public String phone;
		public String name;
		public String categoryid;
		public String categoryname;
	}

	/**
	 * The layout must be set before initView, because its findViewById lookups search this content
	 * view.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_nearby);
		initView();
	}

	/**
	 * Built in initView and used by every row's image request. Stub, empty-URI and failure cases
	 * all show nearby_default; images are cached in memory and on disc and drawn with rounded
	 * corners of radius 20.
	 */
	protected DisplayImageOptions mOptions;
	/**
	 * The same singleton that initView configures, fetched when the activity is constructed,
	 * before init runs.
	 */
	protected ImageLoader mImageLoader = ImageLoader.getInstance();
	/**
	 * Passed to PauseOnScrollListener: image loading keeps running during an ordinary drag but
	 * pauses during a fling.
	 */
	protected boolean pauseOnScroll = false;
	protected boolean pauseOnFling = true;

	/**
	 * Runs after onCreate, so it replaces the adapter that initView set as scroll listener with a
	 * pausing wrapper around it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		applyScrollListener();
	}

	/**
	 * Drops a pending location poll so the handler stops rescheduling itself once the activity is
	 * gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mHandler.removeMessages(DELAY);
	}

	/**
	 * The last argument is the listener to which PauseOnScrollListener forwards every scroll
	 * callback, which keeps the adapter's end-of-list paging check working.
	 */
	private void applyScrollListener() {
		mListView.setOnScrollListener(new PauseOnScrollListener(mImageLoader, pauseOnScroll, pauseOnFling, mAdapter));
	}

	/**
	 * Entries fall into two kinds. Top-level entries only switch which sub-panel is shown, while
	 * sub-panel entries set a label and call getShopList(sort, type) to restart the list. The
	 * method finishes by setting up the image loader and the list, then starts the location poll.
	 */
	private void initView() {
		mSortTv = (TextView) findViewById(R.id.sorttv);
		mCategoryTv = (TextView) findViewById(R.id.categorytv);
		mMenuCategory = (LinearLayout) findViewById(R.id.menu_category);
		mQuanbuSort = (TextView) findViewById(R.id.quanbu_sort);
		mMeishiSort = (TextView) findViewById(R.id.meishi_sort);
		mXiuxianSort = (TextView) findViewById(R.id.xiuxian_sort);
		mGouwuSort = (TextView) findViewById(R.id.gouwu_sort);
		mQijuSort = (TextView) findViewById(R.id.qiju_sort);
		mJiaoyuSort = (TextView) findViewById(R.id.jiaoyu_sort);
		mShenghuoSort = (TextView) findViewById(R.id.shenghuo_sort);
		mHeyueSort = (TextView) findViewById(R.id.heyue_sort);
		mQitaSort = (TextView) findViewById(R.id.qita_sort);
		mQuanbuSortSub = (LinearLayout) findViewById(R.id.quanbu_sort_sub);
		mQuanbuSortSubQuanbu = (TextView) findViewById(R.id.quanbu_sort_sub_quantu);

		mMeishiSortSub = (LinearLayout) findViewById(R.id.meishi_sort_sub);
		mMeishiSortSubQuanbu = (TextView) findViewById(R.id.meishi_sort_sub_quanbu);
		mMeishiSortSubShaokao = (TextView) findViewById(R.id.meishi_sort_sub_shaokao);
		mMeishiSortSubQingzhen = (TextView) findViewById(R.id.meishi_sort_sub_qingzhen);
		mMeishiSortSubChuancai = (TextView) findViewById(R.id.meishi_sort_sub_chuancai);
		mMeishiSortSubHuoguo = (TextView) findViewById(R.id.meishi_sort_sub_huoguo);
		mMeishiSortSubFengwei = (TextView) findViewById(R.id.meishi_sort_sub_fengwei);
		mMeishiSortSubGaodang = (TextView) findViewById(R.id.meishi_sort_sub_gaodang);
		mMeishiSortSubRihan = (TextView) findViewById(R.id.meishi_sort_sub_rihan);
		mMeishiSortSubXiaochi = (TextView) findViewById(R.id.meishi_sort_sub_xiaochi);
		mMeishiSortSubTeshe = (TextView) findViewById(R.id.meishi_sort_sub_teshe);
		mMeishiSortSubJiachang = (TextView) findViewById(R.id.meishi_sort_sub_jiachang);
		mMeishiSortSubHaixian = (TextView) findViewById(R.id.meishi_sort_sub_haixian);
		mMeishiSortSubMianbao = (TextView) findViewById(R.id.meishi_sort_sub_mianbao);
		mMeishiSortSubTianyin = (TextView) findViewById(R.id.meishi_sort_sub_tianyin);

		mYuleSortSub = (LinearLayout) findViewById(R.id.yule_sort_sub);
		mYuleSortSubQuantu = (TextView) findViewById(R.id.yule_sort_sub_quantu);

		mGouwuSortSub = (LinearLayout) findViewById(R.id.gouwu_sort_sub);
		mGouwuSortSubQuantu = (TextView) findViewById(R.id.gouwu_sort_sub_quantu);

		mQijuSortSub = (LinearLayout) findViewById(R.id.qiju_sort_sub);
		mQijuSortSubQuantu = (TextView) findViewById(R.id.qiju_sort_sub_quantu);

		mJiaoyuSortSub = (LinearLayout) findViewById(R.id.jiaoyu_sort_sub);
		mJiaoyuSortSubQuantu = (TextView) findViewById(R.id.jiaoyu_sort_sub_quantu);

		mShenghuoSortSub = (LinearLayout) findViewById(R.id.shenghuo_sort_sub);
		mShenghuoSortSubQuantu = (TextView) findViewById(R.id.shenghuo_sort_sub_quantu);

		mHeyueSortSub = (LinearLayout) findViewById(R.id.heyue_sort_sub);
		mHeyueSortSubQuantu = (TextView) findViewById(R.id.heyue_sort_sub_quantu);

		mQitaSortSub = (LinearLayout) findViewById(R.id.qita_sort_sub);
		mQitaSortSubQuantu = (TextView) findViewById(R.id.qita_sort_sub_quantu);
		// Each top-level entry shows its own sub-panel, hides the other eight, and takes the
		// 0xffeeeeee background while the rest get 0xfff7f7f7. Adding an entry means updating all
		// nine handlers and showMenuCategory so that only one panel stays visible.
		mQuanbuSort.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mQuanbuSortSub.setVisibility(View.VISIBLE);
				mMeishiSortSub.setVisibility(View.GONE);
				mYuleSortSub.setVisibility(View.GONE);
				mGouwuSortSub.setVisibility(View.GONE);
				mQijuSortSub.setVisibility(View.GONE);
				mJiaoyuSortSub.setVisibility(View.GONE);
				mShenghuoSortSub.setVisibility(View.GONE);
				mHeyueSortSub.setVisibility(View.GONE);
				mQitaSortSub.setVisibility(View.GONE);
				mQuanbuSort.setBackgroundColor(0xffeeeeee);
				mMeishiSort.setBackgroundColor(0xfff7f7f7);
				mXiuxianSort.setBackgroundColor(0xfff7f7f7);
				mGouwuSort.setBackgroundColor(0xfff7f7f7);
				mQijuSort.setBackgroundColor(0xfff7f7f7);
				mJiaoyuSort.setBackgroundColor(0xfff7f7f7);
				mShenghuoSort.setBackgroundColor(0xfff7f7f7);
				mHeyueSort.setBackgroundColor(0xfff7f7f7);
				mQitaSort.setBackgroundColor(0xfff7f7f7);
			}
		});
		mMeishiSort.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mQuanbuSortSub.setVisibility(View.GONE);
				mMeishiSortSub.setVisibility(View.VISIBLE);
				mYuleSortSub.setVisibility(View.GONE);
				mGouwuSortSub.setVisibility(View.GONE);
				mQijuSortSub.setVisibility(View.GONE);
				mJiaoyuSortSub.setVisibility(View.GONE);
				mShenghuoSortSub.setVisibility(View.GONE);
				mHeyueSortSub.setVisibility(View.GONE);
				mQitaSortSub.setVisibility(View.GONE);
				mQuanbuSort.setBackgroundColor(0xfff7f7f7);
				mMeishiSort.setBackgroundColor(0xffeeeeee);
				mXiuxianSort.setBackgroundColor(0xfff7f7f7);
				mGouwuSort.setBackgroundColor(0xfff7f7f7);
				mQijuSort.setBackgroundColor(0xfff7f7f7);
				mJiaoyuSort.setBackgroundColor(0xfff7f7f7);
				mShenghuoSort.setBackgroundColor(0xfff7f7f7);
				mHeyueSort.setBackgroundColor(0xfff7f7f7);
				mQitaSort.setBackgroundColor(0xfff7f7f7);

			}
		});
		// This entry opens the panel held in mYuleSortSub, whose field name differs from the
		// entry's own.
		mXiuxianSort.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mQuanbuSortSub.setVisibility(View.GONE);
				mMeishiSortSub.setVisibility(View.GONE);
				mYuleSortSub.setVisibility(View.VISIBLE);
				mGouwuSortSub.setVisibility(View.GONE);
				mQijuSortSub.setVisibility(View.GONE);
				mJiaoyuSortSub.setVisibility(View.GONE);
				mShenghuoSortSub.setVisibility(View.GONE);
				mHeyueSortSub.setVisibility(View.GONE);
				mQitaSortSub.setVisibility(View.GONE);
				mQuanbuSort.setBackgroundColor(0xfff7f7f7);
				mMeishiSort.setBackgroundColor(0xfff7f7f7);
				mXiuxianSort.setBackgroundColor(0xffeeeeee);
				mGouwuSort.setBackgroundColor(0xfff7f7f7);
				mQijuSort.setBackgroundColor(0xfff7f7f7);
				mJiaoyuSort.setBackgroundColor(0xfff7f7f7);
				mShenghuoSort.setBackgroundColor(0xfff7f7f7);
				mHeyueSort.setBackgroundColor(0xfff7f7f7);
				mQitaSort.setBackgroundColor(0xfff7f7f7);
			}
		});
		mGouwuSort.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mQuanbuSortSub.setVisibility(View.GONE);
				mMeishiSortSub.setVisibility(View.GONE);
				mYuleSortSub.setVisibility(View.GONE);
				mGouwuSortSub.setVisibility(View.VISIBLE);
				mQijuSortSub.setVisibility(View.GONE);
				mJiaoyuSortSub.setVisibility(View.GONE);
				mShenghuoSortSub.setVisibility(View.GONE);
				mHeyueSortSub.setVisibility(View.GONE);
				mQitaSortSub.setVisibility(View.GONE);
				mQuanbuSort.setBackgroundColor(0xfff7f7f7);
				mMeishiSort.setBackgroundColor(0xfff7f7f7);
				mXiuxianSort.setBackgroundColor(0xfff7f7f7);
				mGouwuSort.setBackgroundColor(0xffeeeeee);
				mQijuSort.setBackgroundColor(0xfff7f7f7);
				mJiaoyuSort.setBackgroundColor(0xfff7f7f7);
				mShenghuoSort.setBackgroundColor(0xfff7f7f7);
				mHeyueSort.setBackgroundColor(0xfff7f7f7);
				mQitaSort.setBackgroundColor(0xfff7f7f7);

			}
		});
		mQijuSort.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mQuanbuSortSub.setVisibility(View.GONE);
				mMeishiSortSub.setVisibility(View.GONE);
				mYuleSortSub.setVisibility(View.GONE);
				mGouwuSortSub.setVisibility(View.GONE);
				mQijuSortSub.setVisibility(View.VISIBLE);
				mJiaoyuSortSub.setVisibility(View.GONE);
				mShenghuoSortSub.setVisibility(View.GONE);
				mHeyueSortSub.setVisibility(View.GONE);
				mQitaSortSub.setVisibility(View.GONE);
				mQuanbuSort.setBackgroundColor(0xfff7f7f7);
				mMeishiSort.setBackgroundColor(0xfff7f7f7);
				mXiuxianSort.setBackgroundColor(0xfff7f7f7);
				mGouwuSort.setBackgroundColor(0xfff7f7f7);
				mQijuSort.setBackgroundColor(0xffeeeeee);
				mJiaoyuSort.setBackgroundColor(0xfff7f7f7);
				mShenghuoSort.setBackgroundColor(0xfff7f7f7);
				mHeyueSort.setBackgroundColor(0xfff7f7f7);
				mQitaSort.setBackgroundColor(0xfff7f7f7);

			}
		});
		mJiaoyuSort.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mQuanbuSortSub.setVisibility(View.GONE);
				mMeishiSortSub.setVisibility(View.GONE);
				mYuleSortSub.setVisibility(View.GONE);
				mGouwuSortSub.setVisibility(View.GONE);
				mQijuSortSub.setVisibility(View.GONE);
				mJiaoyuSortSub.setVisibility(View.VISIBLE);
				mShenghuoSortSub.setVisibility(View.GONE);
				mHeyueSortSub.setVisibility(View.GONE);
				mQitaSortSub.setVisibility(View.GONE);
				mQuanbuSort.setBackgroundColor(0xfff7f7f7);
				mMeishiSort.setBackgroundColor(0xfff7f7f7);
				mXiuxianSort.setBackgroundColor(0xfff7f7f7);
				mGouwuSort.setBackgroundColor(0xfff7f7f7);
				mQijuSort.setBackgroundColor(0xfff7f7f7);
				mJiaoyuSort.setBackgroundColor(0xffeeeeee);
				mShenghuoSort.setBackgroundColor(0xfff7f7f7);
				mHeyueSort.setBackgroundColor(0xfff7f7f7);
				mQitaSort.setBackgroundColor(0xfff7f7f7);

			}
		});
		mShenghuoSort.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mQuanbuSortSub.setVisibility(View.GONE);
				mMeishiSortSub.setVisibility(View.GONE);
				mYuleSortSub.setVisibility(View.GONE);
				mGouwuSortSub.setVisibility(View.GONE);
				mQijuSortSub.setVisibility(View.GONE);
				mJiaoyuSortSub.setVisibility(View.GONE);
				mShenghuoSortSub.setVisibility(View.VISIBLE);
				mHeyueSortSub.setVisibility(View.GONE);
				mQitaSortSub.setVisibility(View.GONE);
				mQuanbuSort.setBackgroundColor(0xfff7f7f7);
				mMeishiSort.setBackgroundColor(0xfff7f7f7);
				mXiuxianSort.setBackgroundColor(0xfff7f7f7);
				mGouwuSort.setBackgroundColor(0xfff7f7f7);
				mQijuSort.setBackgroundColor(0xfff7f7f7);
				mJiaoyuSort.setBackgroundColor(0xfff7f7f7);
				mShenghuoSort.setBackgroundColor(0xffeeeeee);
				mHeyueSort.setBackgroundColor(0xfff7f7f7);
				mQitaSort.setBackgroundColor(0xfff7f7f7);

			}
		});
		mHeyueSort.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mQuanbuSortSub.setVisibility(View.GONE);
				mMeishiSortSub.setVisibility(View.GONE);
				mYuleSortSub.setVisibility(View.GONE);
				mGouwuSortSub.setVisibility(View.GONE);
				mQijuSortSub.setVisibility(View.GONE);
				mJiaoyuSortSub.setVisibility(View.GONE);
				mShenghuoSortSub.setVisibility(View.GONE);
				mHeyueSortSub.setVisibility(View.VISIBLE);
				mQitaSortSub.setVisibility(View.GONE);
				mQuanbuSort.setBackgroundColor(0xfff7f7f7);
				mMeishiSort.setBackgroundColor(0xfff7f7f7);
				mXiuxianSort.setBackgroundColor(0xfff7f7f7);
				mGouwuSort.setBackgroundColor(0xfff7f7f7);
				mQijuSort.setBackgroundColor(0xfff7f7f7);
				mJiaoyuSort.setBackgroundColor(0xfff7f7f7);
				mShenghuoSort.setBackgroundColor(0xfff7f7f7);
				mHeyueSort.setBackgroundColor(0xffeeeeee);
				mQitaSort.setBackgroundColor(0xfff7f7f7);

			}
		});
		mQitaSort.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mQuanbuSortSub.setVisibility(View.GONE);
				mMeishiSortSub.setVisibility(View.GONE);
				mYuleSortSub.setVisibility(View.GONE);
				mGouwuSortSub.setVisibility(View.GONE);
				mQijuSortSub.setVisibility(View.GONE);
				mJiaoyuSortSub.setVisibility(View.GONE);
				mShenghuoSortSub.setVisibility(View.GONE);
				mHeyueSortSub.setVisibility(View.GONE);
				mQitaSortSub.setVisibility(View.VISIBLE);
				mQuanbuSort.setBackgroundColor(0xfff7f7f7);
				mMeishiSort.setBackgroundColor(0xfff7f7f7);
				mXiuxianSort.setBackgroundColor(0xfff7f7f7);
				mGouwuSort.setBackgroundColor(0xfff7f7f7);
				mQijuSort.setBackgroundColor(0xfff7f7f7);
				mJiaoyuSort.setBackgroundColor(0xfff7f7f7);
				mShenghuoSort.setBackgroundColor(0xfff7f7f7);
				mHeyueSort.setBackgroundColor(0xfff7f7f7);
				mQitaSort.setBackgroundColor(0xffeeeeee);

			}
		});
		// Sub-panel entries always pass sort "0", so picking a category also returns the sort to
		// the code the distance entry uses.
		mQuanbuSortSubQuanbu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCategoryTv.setText("全部");
				getShopList("0", "0");
			}
		});

		mMeishiSortSubQuanbu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCategoryTv.setText("餐饮美食");
				getShopList("0", "1");
			}
		});

		// The entries in this panel all show the same label and differ only in their type code, 9
		// to 21 in declaration order.
		mMeishiSortSubShaokao.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCategoryTv.setText("餐饮美食");
				getShopList("0", "9");
			}
		});

		mMeishiSortSubQingzhen.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCategoryTv.setText("餐饮美食");
				getShopList("0", "10");
			}
		});

		mMeishiSortSubChuancai.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCategoryTv.setText("餐饮美食");
				getShopList("0", "11");
			}
		});
		mMeishiSortSubHuoguo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCategoryTv.setText("餐饮美食");
				getShopList("0", "12");
			}
		});
		mMeishiSortSubFengwei.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCategoryTv.setText("餐饮美食");
				getShopList("0", "13");
			}
		});
		mMeishiSortSubGaodang.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCategoryTv.setText("餐饮美食");
				getShopList("0", "14");
			}
		});
		mMeishiSortSubRihan.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCategoryTv.setText("餐饮美食");
				getShopList("0", "15");
			}
		});
		mMeishiSortSubXiaochi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCategoryTv.setText("餐饮美食");
				getShopList("0", "16");
			}
		});
		mMeishiSortSubTeshe.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCategoryTv.setText("餐饮美食");
				getShopList("0", "17");
			}
		});
		mMeishiSortSubJiachang.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCategoryTv.setText("餐饮美食");
				getShopList("0", "18");
			}
		});
		mMeishiSortSubHaixian.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCategoryTv.setText("餐饮美食");
				getShopList("0", "19");
			}
		});
		mMeishiSortSubMianbao.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCategoryTv.setText("餐饮美食");
				getShopList("0", "20");
			}
		});
		mMeishiSortSubTianyin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCategoryTv.setText("餐饮美食");
				getShopList("0", "21");
			}
		});

		// Each remaining panel has a single entry, and these pass type codes 2 through 8 in the
		// order the panels are declared.
		mYuleSortSubQuantu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCategoryTv.setText("娱乐休闲");
				getShopList("0", "2");
			}
		});

		mGouwuSortSubQuantu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCategoryTv.setText("购物");
				getShopList("0", "3");
			}
		});

		mQijuSortSubQuantu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCategoryTv.setText("起居出行");
				getShopList("0", "4");
			}
		});

		mJiaoyuSortSubQuantu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCategoryTv.setText("教育医疗");
				getShopList("0", "5");
			}
		});

		mShenghuoSortSubQuantu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCategoryTv.setText("生活服务");
				getShopList("0", "6");
			}
		});

		mHeyueSortSubQuantu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCategoryTv.setText("合约商户");
				getShopList("0", "7");
			}
		});

		mQitaSortSubQuantu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mCategoryTv.setText("其他");
				getShopList("0", "8");
			}
		});

		mSortMenu = (LinearLayout) findViewById(R.id.menu_sort);
		mDistanceSort = (TextView) findViewById(R.id.distance_sort);
		mStarSort = (TextView) findViewById(R.id.star_sort);

		mDistanceSortSub = (LinearLayout) findViewById(R.id.distance_sort_sub);
		mDistanceSortSubQuanbu = (TextView) findViewById(R.id.distance_sort_sub_quanbu);
		mStarSortSub = (LinearLayout) findViewById(R.id.star_sort_sub);
		mStarSortSubQuanbu = (TextView) findViewById(R.id.star_sort_sub_quanbu);

		// Switches panels the same way the category menu does, but for only two entries.
		mDistanceSort.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDistanceSortSub.setVisibility(View.VISIBLE);
				mStarSortSub.setVisibility(View.GONE);
				mDistanceSort.setBackgroundColor(0xffeeeeee);
				mStarSort.setBackgroundColor(0xfff7f7f7);
			}
		});

		mStarSort.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDistanceSortSub.setVisibility(View.GONE);
				mStarSortSub.setVisibility(View.VISIBLE);
				mDistanceSort.setBackgroundColor(0xfff7f7f7);
				mStarSort.setBackgroundColor(0xffeeeeee);

			}
		});
		// The sort entries keep mCategory, so a sort change reloads the current category. For
		// example, after type 12 is chosen, the star entry requests sort 1 with type 12 from page
		// 1.
		mDistanceSortSubQuanbu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSortTv.setText("按距离排序");
				getShopList("0", mCategory);
			}
		});
		mStarSortSubQuanbu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mSortTv.setText("按星级排序");
				getShopList("1", mCategory);
			}
		});

		ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Configures the loader singleton with lower thread priority, one cached size per image in
		// memory, MD5-hashed disc file names, at most 60 disc files, and LIFO order, so the most
		// recently requested images load first.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory().discCacheFileNameGenerator(new Md5FileNameGenerator()).discCacheFileCount(60).tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
		ImageLoader.getInstance().init(config);

		mOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.nearby_default).showImageForEmptyUri(R.drawable.nearby_default).showImageOnFail(R.drawable.nearby_default)
				.cacheInMemory(true).cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(20)).build();

		// The adapter is both the scroll listener and the item-click listener, so paging and row
		// taps share its state.
		mListView = (ListView) findViewById(R.id.nearby_list);
		mDataList = new ArrayList<DataItem>();
		mCategoryList = new ArrayList<DataItem>();
		mAdapter = new ListAdapter(mDataList);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(mAdapter);
		mListView.setOnItemClickListener(mAdapter);
		// Stays up until the first page's callback dismisses it, which can be several poll
		// intervals later.
		mAQuery.show(mProgress);

		// The first location check runs on the handler's next turn rather than inline; if no
		// latitude is ready yet, the check reschedules itself.
		Message msg = mHandler.obtainMessage(DELAY);
		mHandler.sendMessage(msg);

		// Tapping either header toggles its menu, and the two show methods keep at most one menu
		// open at a time.
		RelativeLayout category = (RelativeLayout) findViewById(R.id.category);
		category.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showMenuCategory();
			}
		});

		RelativeLayout distance = (RelativeLayout) findViewById(R.id.distance);
		distance.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showMenuSort();
			}
		});
	}

	// Polls until the application has a location, then loads the first page
	Handler mHandler = new Handler() {
		// Only the latitude is tested; the longitude is copied whatever its value. With no
		// latitude the check reruns every 2000 ms until one appears or onDestroy removes the
		// pending message.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DELAY:
				mLat = ((MyApplication) getApplication()).mLat;
				mLon = ((MyApplication) getApplication()).mLon;
				if (!(StringUtils.isBlank(mLat))) {
					getShopList();
				} else {
					mHandler.sendMessageDelayed(mHandler.obtainMessage(DELAY), 2000);
				}
				break;
			}
		}
	};

	/**
	 * Toggles the category menu. Opening it closes the sort menu and resets the panel to its first
	 * top-level entry, so the sub-panel last browsed is not remembered.
	 */
	private void showMenuCategory() {
		if (mMenuCategory.getVisibility() == View.VISIBLE) {
			mMenuCategory.setVisibility(View.GONE);
		} else {
			mSortMenu.setVisibility(View.GONE);
			mMenuCategory.setVisibility(View.VISIBLE);
			mQuanbuSortSub.setVisibility(View.VISIBLE);
			mMeishiSortSub.setVisibility(View.GONE);
			mYuleSortSub.setVisibility(View.GONE);
			mGouwuSortSub.setVisibility(View.GONE);
			mQijuSortSub.setVisibility(View.GONE);
			mJiaoyuSortSub.setVisibility(View.GONE);
			mShenghuoSortSub.setVisibility(View.GONE);
			mHeyueSortSub.setVisibility(View.GONE);
			mQitaSortSub.setVisibility(View.GONE);
			mQuanbuSort.setBackgroundColor(0xffeeeeee);
			mMeishiSort.setBackgroundColor(0xfff7f7f7);
			mXiuxianSort.setBackgroundColor(0xfff7f7f7);
			mGouwuSort.setBackgroundColor(0xfff7f7f7);
			mQijuSort.setBackgroundColor(0xfff7f7f7);
			mJiaoyuSort.setBackgroundColor(0xfff7f7f7);
			mShenghuoSort.setBackgroundColor(0xfff7f7f7);
			mHeyueSort.setBackgroundColor(0xfff7f7f7);
			mQitaSort.setBackgroundColor(0xfff7f7f7);
		}
	}

	/**
	 * Toggles the sort menu. Opening it closes the category menu and always shows the distance
	 * entry first.
	 */
	private void showMenuSort() {
		if (mSortMenu.getVisibility() == View.VISIBLE) {
			mSortMenu.setVisibility(View.GONE);
		} else {
			mMenuCategory.setVisibility(View.GONE);
			mSortMenu.setVisibility(View.VISIBLE);
			mDistanceSortSub.setVisibility(View.VISIBLE);
			mStarSortSub.setVisibility(View.GONE);
			mDistanceSort.setBackgroundColor(0xffeeeeee);
			mStarSort.setBackgroundColor(0xfff7f7f7);
		}
	}

	/**
	 * Starts a fresh listing for the given codes and stores them so later pages reuse them.
	 * Clearing and notifying before the request makes the old rows disappear at once, and
	 * resetting mPageNum to 0 makes the next call ask for page 1.
	 */
	private void getShopList(String sort, String type) {
		mSort = sort;
		mCategory = type;
		mPageNum = 0;
		mHasNext = true;
		mMenuCategory.setVisibility(View.GONE);
		mSortMenu.setVisibility(View.GONE);
		mAQuery.show(mProgress);
		mDataList.clear();
		mAdapter.notifyDataSetChanged();
		getShopList();
	}

	/**
	 * Fetches the next page from the shared fields and appends its rows. The query carries token,
	 * lat, lon, sort, type and pagenum in that order, with values appended as they are and no URL
	 * encoding. For example, the first request after the star entry for type 5 ends in
	 * sort=1&type=5&pagenum=1.
	 */
	private void getShopList() {
		mPageNum++;
		String url = WEB_ROOT + "merchants/get_merchants" + "?token=" + getToken();

		url += "&lat=";
		url += mLat;
		url += "&lon=";
		url += mLon;
		url += "&sort=";
		url += mSort;
		url += "&type=";
		url += mCategory;
		url += "&pagenum=";
		url += mPageNum;
		mAQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// A null JSON object means the request or its parsing failed; the user gets a
				// toast and nothing is appended.
				if (json != null) {
					try {
						String retStatus = json.getString("status");
						if (SUCCESS.equals(retStatus)) {// Success
							String code = json.getString("code");
							// A no-data code ends the load without touching mHasNext or the list.
							if (NO_DATA.equals(code)) {
								mAQuery.dismiss(mProgress);
								return;
							}

							JSONObject jsonObject = json.getJSONObject("data");
							JSONObject pageJson = jsonObject.getJSONObject("pagedata");
							// The server's page count decides whether more pages exist. With
							// totalpage 3, the response for page 3 sets mHasNext to false and the
							// scroll listener stops asking.
							int totalPage = Integer.parseInt(pageJson.getString("totalpage"));
							mPageNum = Integer.parseInt(pageJson.getString("page"));
							if (mPageNum >= totalPage) {
								mHasNext = false;
							}
							JSONArray jArray = jsonObject.getJSONArray("listdata");

							// getString throws JSONException on a missing key, which stops the
							// rest of this page. Rows already added stay in mDataList.
							for (int i = 0; i < jArray.length(); i++) {
								JSONObject jObj = (JSONObject) jArray.get(i);
								DataItem dataItem = new DataItem();
								dataItem.id = jObj.getString("id");
								dataItem.icon = jObj.getString("icon");
								dataItem.distance = jObj.getString("distance");
								dataItem.phone = jObj.getString("phone");
								dataItem.lon = jObj.getString("lon");
								dataItem.level = jObj.getString("level");
								dataItem.name = jObj.getString("name");
								dataItem.address = jObj.getString("address");
								dataItem.tname = jObj.getString("tname");
								dataItem.shopname = jObj.getString("shopname");
								dataItem.type = jObj.getString("type");
								dataItem.introduction = jObj.getString("introduction");
								dataItem.lat = jObj.getString("lat");
								mDataList.add(dataItem);
							}
							// One notify per page, after all of its rows are added.
							mAdapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					// ajax error
					showToast("网络连接失败");
				}
				// Reached after success, a non-success status, a parse error or a null response.
				// The early no-data return dismisses the indicator itself, so every path closes
				// it.
				mAQuery.dismiss(mProgress);
			}
		});
	}

	/**
	 * Requests the merchant type list and copies the id and name of each sub_res entry under the
	 * second typelist element into mCategoryList. A typelist with fewer than two elements makes
	 * get(1) throw JSONException, which is caught and printed.
	 */
	private void getCategory() {
		mPageNum++;
		String url = WEB_ROOT + "merchants/get_merchants_type" + "?token=" + getToken();

		mAQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json != null) {
					try {
						String retStatus = json.getString("status");
						if (SUCCESS.equals(retStatus)) {// Success
							String code = json.getString("code");
							if (NO_DATA.equals(code)) {
								mAQuery.dismiss(mProgress);
								return;
							}

							JSONObject jsonObject = json.getJSONObject("data");
							JSONArray jArray = jsonObject.getJSONArray("typelist");
							JSONArray jArraysub_res = ((JSONObject) jArray.get(1)).getJSONArray("sub_res");
							for (int j = 0; j < jArraysub_res.length(); j++) {
								JSONObject jObjsub_re = (JSONObject) jArraysub_res.get(j);
								DataItem dataItem = new DataItem();
								dataItem.categoryid = jObjsub_re.getString("id");
								dataItem.categoryname = jObjsub_re.getString("name");
								mCategoryList.add(dataItem);
							}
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
	 * Renders mDataList, records the last visible position to trigger paging, and opens the detail
	 * screen on tap. It reads the activity's list by reference, so new rows appear only after the
	 * activity calls notifyDataSetChanged.
	 */
	private class ListAdapter extends BaseAdapter implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
		private List<DataItem> list;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public ListAdapter(List<DataItem> list) {
			this.list = list;
		}

		private LayoutInflater mInflater = LayoutInflater.from(mContext);

		/**
		 * Stored in the row's tag so that recycled rows skip the findViewById lookups.
		 */
		private class ViewHolder {
			public TextView tv_title;
			public TextView tv_detail;
			public ImageView iv_pic;
			public ImageView iv_tips;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		/**
		 * Ids are just positions, so they change whenever the list is cleared and refilled.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				// Inflating with a null parent ignores the root layout parameters of the row
				// layout.
				convertView = mInflater.inflate(R.layout.nearby_list_item, null);
				holder.iv_tips = (ImageView) convertView.findViewById(R.id.nearby_item_tips);
				holder.tv_title = (TextView) convertView.findViewById(R.id.title);
				holder.tv_detail = (TextView) convertView.findViewById(R.id.detail);
				holder.iv_pic = (ImageView) convertView.findViewById(R.id.pic);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final DataItem item = list.get(position);
			holder.tv_title.setText(item.shopname);
			holder.tv_detail.setText(item.introduction);

			// The tip color cycles through four drawables by position. Position 5 gives 5 % 4 = 1,
			// the red one, and position 8 gives 0, the blue one.
			int mod = position % 4;
			if (mod == 0) {
				holder.iv_tips.setBackgroundResource(R.drawable.nearby_blue);
			} else if (mod == 1) {
				holder.iv_tips.setBackgroundResource(R.drawable.nearby_red);
			} else if (mod == 2) {
				holder.iv_tips.setBackgroundResource(R.drawable.nearby_green);
			} else {
				holder.iv_tips.setBackgroundResource(R.drawable.nearby_yellow);
			}
			// Every bind issues a load request, even for reused rows; the loader's caches and the
			// listener decide whether the image fades in.
			mImageLoader.displayImage(item.icon, holder.iv_pic, mOptions, animateFirstListener);
			return convertView;
		}

		/**
		 * Passes the tapped merchant's id, name, address, phone, introduction and coordinates to
		 * ShopNearbyInfoActivity as string extras.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			DataItem item = (DataItem) getItem(position);
			notifyDataSetChanged();
			Intent i = new Intent(mContext, ShopNearbyInfoActivity.class);
			i.putExtra("id", item.id);
			i.putExtra("shopname", item.shopname);
			i.putExtra("address", item.address);
			i.putExtra("phone", item.phone);
			i.putExtra("introduction", item.introduction);
			i.putExtra("lon", item.lon);
			i.putExtra("lat", item.lat);
			startActivity(i);
		}

		/**
		 * One past the position of the last visible row, updated on every scroll event.
		 */
		private int lastVisibleIndex;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// For example, with 20 rows, firstVisibleItem 14 and 6 visible rows, this gives 20,
			// which matches getCount when the final row is on screen.
			lastVisibleIndex = firstVisibleItem + visibleItemCount;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// mAdapter is this same adapter instance, so this is its own row count.
			int lastIndex = mAdapter.getCount();

			// Load the next page once scrolling stops at the end of the list
			if (mHasNext && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisibleIndex == lastIndex) {
				// Requires that more pages remain, that the list is at rest, and that the last row
				// is visible. getShopList() then asks for mPageNum + 1 with the current sort and
				// category.
				mAQuery.show(mProgress);
				getShopList();
			}
		}

		/**
		 * Fades an image in over 500 ms only the first time its URI finishes loading in this
		 * adapter; later loads of the same URI, such as when a row scrolls back into view, appear
		 * without the fade. Remembered URIs are kept for the adapter's lifetime.
		 */
		private class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
			final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// A null bitmap skips both the fade and the record, so a URI that failed once
				// still fades in when it later succeeds.
				if (loadedImage != null) {
					ImageView imageView = (ImageView) view;
					boolean firstDisplay = !displayedImages.contains(imageUri);
					if (firstDisplay) {
						FadeInBitmapDisplayer.animate(imageView, 500);
						displayedImages.add(imageUri);
					}
				}
			}
		}

	}

	/**
	 * Declares a single callback that takes a category string.
	 */
	public interface MyListeners {
		public void refreshActivity(String cat);
	}

}
