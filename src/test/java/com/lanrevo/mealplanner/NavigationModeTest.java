/*
 * Checks how the app picks its navigation mode from stored preferences and how the launch counter
 * stored under NB_LAUNCH cycles. The first test writes the old-user flag and then a CID user id,
 * recomputing the mode after each write, so each later preference outranks the earlier one. The
 * second test drives updateNbLaunch directly. The third drives a real activity lifecycle and reads
 * the counter afterwards. All three read and write the same ProfilePreferences taken from the test
 * application.
 */
package com.lanrevo.mealplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.content.local.bean.Child;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The rules the splash routes by: the navigation mode, and the launch counter that offers the sign-in every third start. */
@RunWith(RobolectricTestRunner.class)
public class NavigationModeTest {

	/**
	 * Each write below ends with commit before the static mode or offer is read again.
	 */
	private final ProfilePreferences preferences = ProfilePreferences.getPreferences(AppHost.app());

	@Test
	public void modeFollowsTheCidIdThenTheOldUserFlag() {
		// With no flag and no id stored, the mode is Restricted.
		NestleApplication.updateNavigationMode();
		assertEquals(NavigationMode.Restricted, NestleApplication.navigationMode);
		preferences.edit().putBoolean(ProfilePreferences.IS_OLD_USER, true).commit();
		NestleApplication.updateNavigationMode();
		assertEquals(NavigationMode.Compatibility, NestleApplication.navigationMode);
		// The old-user flag is still set here, so a CID id outranks it.
		preferences.edit().putString(ProfilePreferences.CID_USER_ID, "cid-1").commit();
		NestleApplication.updateNavigationMode();
		assertEquals(NavigationMode.Standard, NestleApplication.navigationMode);
	}

	@Test
	public void launchCounterCyclesAndOffersSignInAtZeroOnly() {
		NestleApplication application = (NestleApplication) AppHost.app();
		// The application's start stored the first 0.
		assertEquals(0, preferences.getInt(ProfilePreferences.NB_LAUNCH));
		// A counter at 0 with no CID id means the sign-in is offered.
		assertTrue(NestleApplication.shouldShowCIDProcess());
		// The counter runs 1, 2, 0, 1: it wraps after 2, so the offer comes back every third
		// launch.
		int[] expected = {1, 2, 0, 1};
		for (int count : expected) {
			application.updateNbLaunch();
			assertEquals(count, preferences.getInt(ProfilePreferences.NB_LAUNCH));
			assertEquals(count == 0, NestleApplication.shouldShowCIDProcess());
		}
		// The counter is 0 again, but a stored id suppresses the offer, so the id check outranks
		// the counter.
		preferences.edit().putInt(ProfilePreferences.NB_LAUNCH, 0).putString(ProfilePreferences.CID_USER_ID, "cid-1").commit();
		assertFalse(NestleApplication.shouldShowCIDProcess());
	}

	@Test
	public void aReturnToTheAppCountsOneLaunchHoweverOftenTheScreenWasRecreated() {
		AppHost host = new AppHost();
		AppHost.child("Lina", AppHost.ago(8, 0), Child.Sex.FEMALE, Child.Feeding.FORMULA);
		AppHost.signedIn("cid-claire");
		ActivityController<NestleActivity> screen = Robolectric.buildActivity(NestleActivity.class,
				new Intent(AppHost.app(), NestleActivity.class).setAction(NestleActivity.ACTION_OPEN_HOME_SCREEN)).setup();
		// Setup, a recreate and a background round trip together leave the counter at 1, so
		// recreating the screen adds no launch.
		screen.recreate();
		AppHost.settle();
		screen.pause().stop();
		screen.start().resume();
		assertEquals(1, preferences.getInt(ProfilePreferences.NB_LAUNCH));
	}
}
