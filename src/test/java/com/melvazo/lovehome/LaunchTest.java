/*
 * Checks where LoginActivity sends the user at launch, based on what signIn stored beforehand:
 * nothing, a token with a community, or a token with no community.
 */
package com.melvazo.lovehome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

/** The launcher goes where the stored sign-in says. */
public class LaunchTest extends AppTestBase {

	@Test
	public void noTokenShowsTheSignInForm() {
		LoginActivity login = launch(LoginActivity.class);
		// With no stored token, nothing is started and the sign-in button is on screen.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNotNull(login.findViewById(R.id.btn_login));
	}

	@Test
	public void tokenAndCommunityOpenTheMainScreen() throws Exception {
		signIn("13800000001", "1");
		Intent next = shadowOf(launch(LoginActivity.class)).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void tokenWithoutCommunityOpensFind() throws Exception {
		// A null cid stores no community, so the launcher goes to FindActivity instead of the main
		// screen.
		signIn("13800000002", null);
		Intent next = shadowOf(launch(LoginActivity.class)).getNextStartedActivity();
		assertEquals(FindActivity.class.getName(), next.getComponent().getClassName());
	}
}
