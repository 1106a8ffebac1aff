/*
 * Checks the favourite-shop store in Cache: an empty list when nothing was saved, a saved shop
 * read back, and a repeated id kept once and moved to the end. setUp rebuilds DiskStorage and
 * Cache on each test's application before taking the instance.
 */
package com.melvazo.lovehome.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melvazo.lovehome.data.Storage.DiskStorage;
import com.melvazo.lovehome.entity.DataItem;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the favourites job rests on. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	private Cache mCache;

	@Before
	public void setUp() {
		Context context = RuntimeEnvironment.getApplication();
		DiskStorage.mDiskStorage = null; // a new process: the last test's app is gone
		DiskStorage.newInstance(context);
		Cache.newInstance(context);
		mCache = Cache.getInstance();
	}

	/**
	 * Only id and name are set; every other field keeps its default.
	 */
	private static DataItem shop(String id, String name) {
		DataItem item = new DataItem();
		item.id = id;
		item.shopname = name;
		return item;
	}

	@Test
	public void neverWrittenStoreReadsAsEmptyList() {
		assertTrue(mCache.readShopFavorite().isEmpty());
	}

	@Test
	public void savedShopIsReadBack() {
		assertTrue(mCache.saveShopFavorite(shop("7", "老王面馆")));
		ArrayList<DataItem> shops = mCache.readShopFavorite();
		assertEquals(1, shops.size());
		assertEquals("7", shops.get(0).id);
		assertEquals("老王面馆", shops.get(0).shopname);
	}

	@Test
	public void savingSameIdAgainMovesItToTheEnd() {
		mCache.saveShopFavorite(shop("1", "A"));
		mCache.saveShopFavorite(shop("2", "B"));
		// A, B, then A again gives [B, A2]: the old entry goes and the new fields are kept.
		mCache.saveShopFavorite(shop("1", "A2"));
		ArrayList<DataItem> shops = mCache.readShopFavorite();
		assertEquals(2, shops.size());
		assertEquals("2", shops.get(0).id);
		assertEquals("1", shops.get(1).id);
		assertEquals("A2", shops.get(1).shopname);
	}
}
