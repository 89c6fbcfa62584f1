/*
 * Registers from the promo through the dynamic form. The helpers toRegisterForm and fillForm are
 * shared with CIDForgotPasswordFragmentTest. The test first submits an incomplete form and expects
 * the mandatory-field dialog. It then submits a full form with a new email and expects a success
 * dialog, a stored CID user id whose server profile holds the sent fields, and then the terms
 * screen.
 */
package com.lanrevo.mealplanner.cid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.AlertDialog;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.NestleActivity;
import com.lanrevo.mealplanner.cid.backend.bean.CIDConsumer;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.home.TermsConditionsFragment;
import com.lanrevo.mealplanner.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Register from the promo through the dynamic form. */
@RunWith(RobolectricTestRunner.class)
public class CIDRegisterFragmentTest {

	private final AppHost host = new AppHost();

	/** From the promo to the register form, its privacy dialog closed. */
	static void toRegisterForm(AppHost host) {
		host.launch();
		host.click("Register");
		host.answer(AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * Fills every form field by its visible label. The email is a parameter so that callers choose
	 * between a new account and an existing one (302).
	 */
	static void fillForm(AppHost host, String email) {
		host.field("Title").setText("Mrs");
		host.field("First name").setText("Sophie");
		host.field("Last name").setText("Bernard");
		host.field("Email").setText(email);
		host.field("Phone number").setText("0698765432");
		host.field("Address").setText("3 rue Oberkampf");
		host.field("Postcode").setText("75011");
		host.field("City").setText("Paris");
	}

	@Test
	public void registerCreatesTheAccountAndKeepsItsId() {
		toRegisterForm(host);
		// With only a first name filled in, OK must refuse and show the empty-mandatory-field
		// dialog.
		host.field("First name").setText("Sophie");
		host.click("OK");
		assertEquals(host.current.getString(R.string.cid_register_error_empty_mandatory_field), AppHost.dialogText());
		host.answer(AlertDialog.BUTTON_POSITIVE);

		// nanoTime makes the email new on each run, so the server creates an account instead of
		// answering that it exists.
		String email = "sophie.bernard." + System.nanoTime() + "@example.com";
		fillForm(host, email);
		host.click("OK");
		assertEquals(host.current.getString(R.string.cid_register_success_description), AppHost.dialogText());
		// The stored user id is used to fetch the profile the server kept, which proves the form
		// values reached it.
		String cidId = ProfilePreferences.getPreferences(AppHost.app()).getString("CID.User.Id");
		CIDConsumer kept = AppHost.profile(cidId);
		assertEquals(email, kept.getEmail());
		assertEquals("75011", kept.getZipCode());

		// Dismissing the success dialog leaves the CID screens for the terms.
		host.answer(AlertDialog.BUTTON_POSITIVE);
		assertSame(NestleActivity.class, host.current.getClass());
		assertSame(TermsConditionsFragment.class, host.fragment().getClass());
	}
}
