/*
 * Drives the nearby-shops screen, a shop's detail screen, the favourites list and the life-service
 * web page under Robolectric, against the test server. openShops signs in, goes through the main
 * screen to nearby shops and keeps that activity and its list in fields, which pick, title and
 * waitForShops then read. Any test that uses those helpers must call openShops first. waitForShops
 * moves the main looper's clock on in two-second steps, so rows appear only once the screen's own
 * position poll has fired. openFirstShop gives a position and opens row 0; the detail and
 * favourites tests build on it.
 */
package com.melvazo.lovehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Nearby shops, a shop's detail, my favourites, the life-service page. */
public class ShopsTest extends AppTestBase {
	/**
	 * Null until openShops sets it; replaced on each call.
	 */
	private ShopNearbyActivity shops;
	private ListView list;

	/** Signs in, opens the main screen (which starts the location client), then nearby shops. */
	private void openShops(String phone) throws Exception {
		signIn(phone, "1");
		// The cast rests on the sign-in screen moving straight on to the main screen once signIn
		// has stored a user.
		MainActivity main = (MainActivity) next(launch(LoginActivity.class));
		main.findViewById(R.id.rl_fujin).performClick();
		shops = (ShopNearbyActivity) next(main);
		list = shops.findViewById(R.id.nearby_list);
	}

	/** Lets the screen's two-second position poll run until the list holds count rows. */
	private void waitForShops(int count) {
		waitUntil(() -> {
			// Each check advances two seconds, one poll period, before looking at the adapter
			// again.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			// An exact count: a list that has already grown past the target keeps the wait going.
			return list.getAdapter().getCount() == count;
		});
	}

	/**
	 * Clicks the ids in order, e.g. open a menu, pick a group, then pick an item within it.
	 */
	private void pick(int... views) {
		for (int id : views) {
			shops.findViewById(id).performClick();
		}
	}

	private String title(int position) {
		return ((TextView) row(list, position).findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void waitsForAPositionThenListsFiltersAndPages() throws Exception {
		openShops("13800000060");
		// Six seconds is three polls; the sleep and the extra idle let any background reply land,
		// so the empty list proves there is no position yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, list.getAdapter().getCount());

		givePosition(30.2741, 120.1551);
		// Twenty is one full page from the server; rows arrive nearest first.
		waitForShops(20);
		assertEquals("老王烧烤", title(0));
		for (int i = 1; i < 20; i++) {
			// Distances are whole metres held as strings, so they are parsed before comparing each
			// row with the one before it.
			long nearer = Long.parseLong(((ShopNearbyActivity.DataItem) list.getAdapter().getItem(i - 1)).distance);
			assertTrue(nearer <= Long.parseLong(((ShopNearbyActivity.DataItem) list.getAdapter().getItem(i)).distance));
		}
		// Reaching the end loads page two, which holds six more rows (26 - 20).
		scrollToEnd(list);
		waitForShops(26);

		TextView category = shops.findViewById(R.id.categorytv);
		pick(R.id.category, R.id.meishi_sort, R.id.meishi_sort_sub_quanbu);
		waitForShops(13);
		assertEquals("餐饮美食", category.getText().toString());
		pick(R.id.category, R.id.meishi_sort, R.id.meishi_sort_sub_huoguo);
		waitForShops(1);
		assertEquals("小肥羊火锅", title(0));
		pick(R.id.category, R.id.gouwu_sort, R.id.gouwu_sort_sub_quantu);
		waitForShops(2);
		assertEquals("购物", category.getText().toString());
		// A star sort reorders the same two shopping rows by level, highest first, so a different
		// shop heads the list.
		pick(R.id.distance, R.id.star_sort, R.id.star_sort_sub_quanbu);
		waitForShops(2);
		assertEquals("银泰百货", title(0));
	}

	@Test
	public void leavingBeforeAPositionStopsTheWait() throws Exception {
		signIn("13800000064", "1");
		ActivityController<ShopNearbyActivity> controller = Robolectric.buildActivity(ShopNearbyActivity.class).setup();
		// The poll's message code is read by reflection, so the check follows the activity's own
		// constant.
		int poll = ReflectionHelpers.getStaticField(ShopNearbyActivity.class, "DELAY");
		assertTrue(controller.get().mHandler.hasMessages(poll));
		controller.pause().stop().destroy();
		// Tearing the screen down must remove the queued poll, or it would fire on a destroyed
		// activity.
		assertFalse(controller.get().mHandler.hasMessages(poll));
	}

	private Activity openFirstShop() throws Exception {
		givePosition(30.2741, 120.1551);
		waitForShops(20);
		// Row 0 is the nearest shop.
		shadowOf(list).performItemClick(0);
		return next(shops);
	}

	@Test
	public void shopDetailShowsDialsAndSavesAFavourite() throws Exception {
		openShops("13800000061");
		Activity detail = openFirstShop();
		assertEquals("老王烧烤", ((TextView) detail.findViewById(R.id.name)).getText().toString());
		assertEquals("文三路100号", ((TextView) detail.findViewById(R.id.address)).getText().toString());
		assertEquals("路边烧烤，夜宵好去处", ((TextView) detail.findViewById(R.id.introduction)).getText().toString());

		// The phone row hands the number to a dial intent as a tel: URI; nothing places the call.
		detail.findViewById(R.id.tel_layout).performClick();
		Intent dial = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0571-81234500", dial.getData().toString());

		detail.findViewById(R.id.collection).performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		// The saved favourite is read straight from the Cache singleton to show the click stored
		// it.
		assertEquals("老王烧烤", com.melvazo.lovehome.cache.Cache.getInstance().readShopFavorite().get(0).shopname);
	}

	@Test
	public void favouritesListAShopOnceAndOpenIt() throws Exception {
		openShops("13800000062");
		Activity detail = openFirstShop();
		// Two saves of one shop must leave one favourite, as the single row checked below shows.
		detail.findViewById(R.id.collection).performClick();
		detail.findViewById(R.id.collection).performClick();

		PersonCollectsActivity collects = launch(PersonCollectsActivity.class);
		ListView favourites = collects.findViewById(R.id.lv_datalist);
		assertEquals(1, favourites.getAdapter().getCount());
		shadowOf(favourites).performItemClick(0);
		Activity again = next(collects);
		assertEquals("老王烧烤", ((TextView) again.findViewById(R.id.name)).getText().toString());
		// Reopening from favourites still shows the phone, so the stored item keeps more than the
		// id and name.
		assertEquals("0571-81234500", ((TextView) again.findViewById(R.id.tel)).getText().toString());
	}

	@Test
	public void lifeServiceShowsTheServicePage() throws Exception {
		String token = signIn("13800000063", "1");
		LifeServiceActivity life = launch(LifeServiceActivity.class);
		String url = shadowOf((WebView) life.findViewById(R.id.webviwe)).getLastLoadedUrl();
		// The page address is the API root, the service path and the token that signIn returned.
		assertEquals(server.apiRoot() + "community/life_service?token=" + token, url);
		// The page is fetched over HTTP from the test server, which lists only life-service shops,
		// so a restaurant must not appear.
		try (InputStream in = new URL(url).openStream()) {
			String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(page.contains("安心家政"));
			assertFalse(page.contains("老王烧烤"));
		}
	}
}
