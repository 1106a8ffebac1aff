package com.melvazo.lovehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 to 4: asking for a code, the code read from an SMS, signing in. */
public class SignInTest extends AppTestBase {
	private LoginActivity login;

	@Before
	public void openSignIn() {
		LoginActivity.VERIFY = null;
		login = launch(LoginActivity.class);
	}

	private void askForCode(String phone) {
		((EditText) login.findViewById(R.id.et_dianhua)).setText(phone);
		login.findViewById(R.id.btn_yanzheng).performClick();
		waitUntil(() -> LoginActivity.VERIFY != null);
	}

	@Test
	public void asksForACodeAndRefusesAnEmptyOrShortPhone() {
		login.findViewById(R.id.btn_yanzheng).performClick();
		assertEquals("请输入电话", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.et_dianhua)).setText("12345");
		login.findViewById(R.id.btn_yanzheng).performClick();
		waitUntil(() -> "请输入正确的11位手机号".equals(ShadowToast.getTextOfLatestToast()));
		askForCode("13800000010");
		assertTrue(LoginActivity.VERIFY.matches("\\d{6}"));
	}

	@Test
	public void codeIsFilledInFromTheIncomingSms() {
		Robolectric.setupContentProvider(SmsInbox.class, "sms");
		askForCode("13800000011");
		ContentValues sms = new ContentValues();
		sms.put("body", "【爱回家】您的验证码是" + LoginActivity.VERIFY + "，5分钟内有效。");
		sms.put("read", 0);
		sms.put("date", System.currentTimeMillis());
		app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
		EditText code = login.findViewById(R.id.et_yanzhengma);
		waitUntil(() -> LoginActivity.VERIFY.equals(code.getText().toString()));
	}

	@Test
	public void signsInAndStoresTheUser() {
		askForCode("13800000012");
		((EditText) login.findViewById(R.id.et_yanzhengma)).setText(LoginActivity.VERIFY);
		login.findViewById(R.id.btn_login).performClick();
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(FindActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertFalse(app.getSharedPreferences("token", Context.MODE_PRIVATE).getString("token", "").isEmpty());
		assertEquals("13800000012", app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("phone", null));
		assertEquals("业主0012", app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("name", null));
	}

	@Test
	public void wrongCodeShowsTheServersMessage() {
		askForCode("13800000013");
		((EditText) login.findViewById(R.id.et_yanzhengma)).setText("000000");
		login.findViewById(R.id.btn_login).performClick();
		waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shadowOf(login).peekNextStartedActivity() == null);
	}

	/** The device's SMS store: one SQLite table behind content://sms, as Android's provider. */
	public static class SmsInbox extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, body TEXT, read INTEGER, date INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return db.query("sms", projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			long id = db.insert("sms", null, values);
			getContext().getContentResolver().notifyChange(uri, null);
			return ContentUris.withAppendedId(uri, id);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}
}
