/*
 * Registers through the dynamic form with an email the server already has an account for. OK then
 * opens CIDForgotPasswordFragment, whose reset button fires a VIEW intent for the forgot-password
 * URL. Its log-in button opens CIDLoginFragment with that email already filled in.
 */
package com.lanrevo.mealplanner.cid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Registering an email that has an account (302) leads to the forgot-password screen. */
@RunWith(RobolectricTestRunner.class)
public class CIDForgotPasswordFragmentTest {

	/**
	 * JUnit makes a new instance for each test method, so each test gets its own AppHost.
	 */
	private final AppHost host = new AppHost();

	@Test
	public void anExistingEmailOffersTheResetPageAndTheLoginWithThatEmail() {
		CIDRegisterFragmentTest.toRegisterForm(host);
		CIDRegisterFragmentTest.fillForm(host, "lucie.petit@example.com");
		host.click("OK");
		assertSame(CIDForgotPasswordFragment.class, host.fragment().getClass());

		host.click("Reset my password");
		// Robolectric records the intent the app asked to start, without launching any activity.
		Intent view = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(host.current.getString(R.string.cid_forgot_password_url), view.getDataString());

		host.click("Log in");
		assertSame(CIDLoginFragment.class, host.fragment().getClass());
		assertEquals("lucie.petit@example.com",
				((TextView) host.current.findViewById(R.id.cid_login_email_edit_text)).getText().toString());
	}
}
