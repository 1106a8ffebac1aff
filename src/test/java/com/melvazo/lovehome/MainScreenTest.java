/*
 * Drives MainActivity from a stored sign-in. The screen shows community 1's name, copies each GPS
 * fix into MyApplication's mLat and mLon, and each of its five tiles opens its own screen.
 */
package com.melvazo.lovehome;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.melvazo.lovehome.application.MyApplication;

import org.junit.Test;

/** The main screen. */
public class MainScreenTest extends AppTestBase {

	@Test
	public void showsCommunityKeepsPositionAndOpensEachTile() throws Exception {
		signIn("13800000030", "1");
		// The fix is simulated before launch, and the asserts below expect it to be copied into
		// mLat and mLon by the time the name shows.
		givePosition(30.2741, 120.1551);
		MainActivity main = (MainActivity) next(launch(LoginActivity.class));
		TextView name = main.findViewById(R.id.tv_name);
		waitUntil(() -> "阳光小区".equals(name.getText().toString()));

		MyApplication application = (MyApplication) main.getApplication();
		assertEquals("30.2741", application.mLat);
		assertEquals("120.1551", application.mLon);
		// A second fix must reach the fields too, so location updates have to keep arriving after
		// the first one.
		givePosition(30.28, 120.16);
		waitUntil(() -> "30.28".equals(application.mLat));

		// assertOpens pairs tile ids with screen classes by position, so the two lists must stay
		// in the same order.
		int[] tiles = { R.id.rl_wuye, R.id.rl_shenghuo, R.id.ll_linjuquan, R.id.rl_fujin, R.id.rl_gerenzhongxin };
		assertOpens(main, tiles, PropertyActivity.class, LifeServiceActivity.class, NeighborsCircleActivity.class,
				ShopNearbyActivity.class, PersonActivity.class);
	}
}
