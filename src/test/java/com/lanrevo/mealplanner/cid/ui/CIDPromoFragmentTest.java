/*
 * Covers the promo shown on first launch. Register opens the form behind a privacy dialog, Log in
 * opens the login screen, and Skip warns of restricted mode before opening the terms. Offline,
 * Learn more opens the discover page in a browser intent. After a rotation, the promo must still
 * show its buttons once and keep working.
 */
package com.lanrevo.mealplanner.cid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.NestleActivity;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.home.TermsConditionsFragment;
import com.lanrevo.mealplanner.library.R;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The sign-in promo of a first launch. */
@RunWith(RobolectricTestRunner.class)
public class CIDPromoFragmentTest {

	private final AppHost host = new AppHost();

	@Test
	public void registerAndLogInOpenTheirScreensAndSkipWarnsThenOpensTheTerms() {
		host.launch();
		host.click("Register");
		assertSame(CIDRegisterFragment.class, host.fragment().getClass());
		// Register first shows the country's privacy text in a dialog. The positive answer closes
		// it, and back returns to the promo.
		assertEquals(BackendData.getData().getCountry().getPrivacyText(), AppHost.dialogText());
		host.answer(AlertDialog.BUTTON_POSITIVE);
		host.current.onBackPressed();
		host.click("Log in");
		assertSame(CIDLoginFragment.class, host.fragment().getClass());
		host.current.onBackPressed();

		host.click("Skip");
		// The restricted-mode warning must be accepted before the app leaves the promo for another
		// activity showing TermsConditionsFragment.
		assertEquals(host.current.getString(R.string.cid_restricted_mode_description), AppHost.dialogText());
		host.answer(AlertDialog.BUTTON_POSITIVE);
		assertSame(NestleActivity.class, host.current.getClass());
		assertSame(TermsConditionsFragment.class, host.fragment().getClass());
	}

	@Test
	public void offlineLearnMoreOpensTheDiscoverPage() {
		// Clearing the active network makes the device look offline before launch.
		shadowOf((ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		host.launch();
		host.click("Learn more");
		Intent view = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(host.current.getString(R.string.cid_discover_more_url), view.getDataString());
	}

	@Test
	public void aRotatedPromoShowsItsButtonsOnce() {
		ActivityController<CIDActivity> promo = Robolectric.buildActivity(CIDActivity.class,
				new Intent(AppHost.app(), CIDActivity.class).setAction(CIDActivity.ACTION_OPEN_PROMO)).setup();
		// recreate() acts like a rotation. If the fragment re-added its buttons, "Register" would
		// appear twice in the window's texts, which the failure message lists.
		promo.recreate();
		// host.current must point to the recreated activity, or clicks would go to the destroyed
		// one.
		host.current = promo.get();
		AppHost.settle();
		List<String> texts = AppHost.texts(host.current.getWindow().getDecorView());
		assertEquals(texts.toString(), 1, Collections.frequency(texts, "Register"));
		host.click("Log in");
		assertSame(CIDLoginFragment.class, host.fragment().getClass());
	}
}
