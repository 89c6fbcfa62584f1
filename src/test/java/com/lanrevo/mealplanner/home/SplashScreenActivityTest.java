/*
 * Checks where the launch ends: with no stored data on the sign-in promo, with a stored child and
 * a signed-in account on the home pager, and, under NoCountryApp, on the country error dialog.
 * NoCountryApp swaps the bundled country resource for an empty stream, so the country beans cannot
 * be parsed and the splash has no country to continue with.
 */
package com.lanrevo.mealplanner.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.res.Resources;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.NestleActivity;
import com.lanrevo.mealplanner.NestleApplication;
import com.lanrevo.mealplanner.cid.ui.CIDActivity;
import com.lanrevo.mealplanner.cid.ui.CIDPromoFragment;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** The start routes to the sign-in promo, home, or the error dialog when no country can be loaded. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

	/**
	 * JUnit builds a new instance per test, so each test starts from a fresh host.
	 */
	private final AppHost host = new AppHost();

	@Test
	public void firstLaunchReachesTheSignInPromo() {
		host.launch();
		assertSame(CIDActivity.class, host.current.getClass());
		assertSame(CIDPromoFragment.class, host.fragment().getClass());
	}

	@Test
	public void aStoredChildAndSignInReachHome() {
		// A child born 200 days before now, counted in milliseconds per day.
		AppHost.child("Lea", System.currentTimeMillis() - 200 * 86400000L, Child.Sex.FEMALE, Child.Feeding.MIXED);
		AppHost.signedIn("cid-claire");
		host.launch();
		assertSame(NestleActivity.class, host.current.getClass());
		assertSame(HomeScreenPagerFragment.class, host.fragment().getClass());
	}

	/** An app whose bundled country the beans cannot read (and nothing cached yet). */
	public static class NoCountryApp extends NestleApplication {
		private Resources resources;

		@Override
		public Resources getResources() {
			Resources base = super.getResources();
			// The wrapper is built once, on the first call where the base resources already exist;
			// earlier calls get the base itself.
			if (resources == null && base != null) {
				resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
					@Override
					public InputStream openRawResource(int id) {
						// Only the country raw resource is replaced, by zero bytes; every other id
						// is read from the real resources.
						return id == R.raw.country ? new ByteArrayInputStream(new byte[0]) : super.openRawResource(id);
					}
				};
			}
			return resources == null ? base : resources;
		}
	}

	@Test
	@Config(application = NoCountryApp.class)
	public void noLoadableCountryShowsTheErrorDialog() {
		// Offline: the refresh the app asked for never delivers, so only the splash runs.
		host.current = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		// Idles for exactly the splash duration from resources, so the splash timer fires and its
		// follow-up runs.
		AppHost.idle(host.current.getResources().getInteger(R.integer.splash_screen_duration));
		assertEquals(host.current.getString(R.string.error_loading_country), AppHost.dialogText());
	}
}
