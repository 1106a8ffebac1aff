package com.melvazo.lovehome.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels, kept once the launch screen has read the display metrics.
 */
public class ScreenUtil {
	private static int mWidth = 0;
	private static int mHeight = 0;

	public static void init(Context context, DisplayMetrics dm) {
		mWidth = dm.widthPixels;
		mHeight = dm.heightPixels;
	}

	public static int getWidth() {
		return mWidth;
	}

	public static int getHeight() {
		return mHeight;
	}
}
