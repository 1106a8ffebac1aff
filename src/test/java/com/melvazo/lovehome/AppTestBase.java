package com.melvazo.lovehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvazo.lovehome.data.Storage.DiskStorage;
import com.melvazo.lovehome.stub.ApiServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Runs the real activities against the stub server, as the device would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ApiServer server;
	protected Application app;

	@Before
	public void startApp() throws Exception {
		server = ApiServer.start();
		app = RuntimeEnvironment.getApplication();
		DiskStorage.mDiskStorage = null; // a new process: the last test's app is gone
		Robolectric.setupContentProvider(SmsInbox.class, "sms");
	}

	/** An unread SMS arrives in the device's inbox. */
	protected void receiveSms(String body) {
		ContentValues sms = new ContentValues();
		sms.put("body", body);
		sms.put("read", 0);
		sms.put("date", System.currentTimeMillis());
		app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
	}

	/** Calls the stub as the app would, for a test's own set-up. */
	protected JSONObject call(String actionAndQuery) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.apiRoot() + actionAndQuery).openConnection();
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** Signs a phone in and stores what the sign-in screen stores; cid null leaves no community. */
	protected String signIn(String phone, String cid) throws Exception {
		String verify = call("login/get_verify?phone=" + phone).getJSONObject("data").getString("verify");
		JSONObject reply = call("login/dologin?phone=" + phone + "&verify=" + verify);
		String token = reply.getString("token");
		JSONObject user = reply.getJSONObject("data").getJSONObject("user");
		app.getSharedPreferences("token", Context.MODE_PRIVATE).edit().putString("token", token).commit();
		app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("phone", phone)
				.putString("name", user.getString("name")).putString("cid", cid).commit();
		if (cid != null) {
			call("community/add_community?token=" + token + "&cid=" + cid);
		}
		return token;
	}

	/** Signs in, then goes through the launcher, which sets the user's name, phone and community. */
	protected String enter(String phone, String cid) throws Exception {
		String token = signIn(phone, cid);
		launch(LoginActivity.class);
		return token;
	}

	/** Row position of the list, bound as the list would show it. */
	protected static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The device's position, as its GPS would report it. */
	protected void givePosition(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	protected <T extends Activity> T launch(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	/** Starts the activity that the given one asked for last, as Android would. */
	protected Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Each view, clicked, asks for the screen at the same place. */
	protected static void assertOpens(Activity from, int[] views, Class<?>... screens) {
		for (int i = 0; i < views.length; i++) {
			from.findViewById(views[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/** Scrolls the list to its end and lets it rest, through the scroll listener the app set. */
	protected static void scrollToEnd(ListView list) {
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		int count = list.getAdapter().getCount();
		listener.onScroll(list, 0, count, count);
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Runs the main looper until the condition holds (AQuery answers there), or fails. */
	protected static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Every shown text under the view, one a line. */
	protected static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			if (text.length() > 0) {
				out.append(text).append('\n');
			} else if (hint != null) {
				out.append('[').append(hint).append("]\n");
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}
}
