/*
 * Exercises the sign-in screen: asking for a code, picking it up from an incoming SMS, signing in,
 * and a rejected code. LoginActivity.VERIFY is static and holds the code the app got back, so
 * openSignIn clears it before each test and askForCode waits for it to become non-null. Each test
 * uses its own phone, so codes and users on the shared server do not collide.
 */
package com.melvazo.lovehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Asking for a code, the code read from an SMS, signing in. */
public class SignInTest extends AppTestBase {
	private LoginActivity login;

	@Before
	public void openSignIn() {
		// The static field outlives a test; a code left over from an earlier test would end
		// askForCode's wait early.
		LoginActivity.VERIFY = null;
		login = launch(LoginActivity.class);
	}

	private void askForCode(String phone) {
		((EditText) login.findViewById(R.id.et_dianhua)).setText(phone);
		login.findViewById(R.id.btn_yanzheng).performClick();
		// The server answers asynchronously, so the code shows up some time after the click.
		waitUntil(() -> LoginActivity.VERIFY != null);
	}

	@Test
	public void asksForACodeAndRefusesAnEmptyOrShortPhone() {
		login.findViewById(R.id.btn_yanzheng).performClick();
		// An empty phone is refused at once, with no wait; the short number below is refused only
		// after a reply, with the server's message.
		assertEquals("请输入电话", ShadowToast.getTextOfLatestToast());
		((EditText) login.findViewById(R.id.et_dianhua)).setText("12345");
		login.findViewById(R.id.btn_yanzheng).performClick();
		waitUntil(() -> "请输入正确的11位手机号".equals(ShadowToast.getTextOfLatestToast()));
		askForCode("13800000010");
		// The server draws 100000 plus a number below 900000, so every code has exactly six
		// digits.
		assertTrue(LoginActivity.VERIFY.matches("\\d{6}"));
	}

	@Test
	public void codeIsFilledInFromTheIncomingSms() {
		// An earlier unread message is already in the inbox, so the code must come from the
		// message that holds it.
		receiveSms("一条更早的未读短信");
		askForCode("13800000011");
		receiveSms("【爱回家】您的验证码是" + LoginActivity.VERIFY + "，5分钟内有效。");
		EditText code = login.findViewById(R.id.et_yanzhengma);
		waitUntil(() -> LoginActivity.VERIFY.equals(code.getText().toString()));
	}

	@Test
	public void signsInAndStoresTheUser() {
		askForCode("13800000012");
		((EditText) login.findViewById(R.id.et_yanzhengma)).setText(LoginActivity.VERIFY);
		login.findViewById(R.id.btn_login).performClick();
		waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		// After sign-in the app moves to FindActivity.
		assertEquals(FindActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertFalse(app.getSharedPreferences("token", Context.MODE_PRIVATE).getString("token", "").isEmpty());
		assertEquals("13800000012", app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("phone", null));
		// A new user is named from the last four digits of the phone: 13800000012 gives 0012.
		assertEquals("业主0012", app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("name", null));
	}

	@Test
	public void wrongCodeShowsTheServersMessage() {
		askForCode("13800000013");
		((EditText) login.findViewById(R.id.et_yanzhengma)).setText("000000");
		login.findViewById(R.id.btn_login).performClick();
		waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A failed sign-in starts no screen.
		assertTrue(shadowOf(login).peekNextStartedActivity() == null);
	}
}
