/*
 * Exercises synchronizeDataWithCID against the server reached through AppHost: a newer local
 * profile is pushed to the server record, and an older one is replaced by the server's. The first
 * test creates a server profile from local preferences, then moves the last-local-update stamp to
 * choose the direction of each sync. AppHost.settle runs before every assertion so the
 * asynchronous calls have finished. The second test starts the home screen with a stored id that
 * leads to the deleted-profile dialog, and checks that the sign-in is cleared and the app returns
 * home.
 */
package com.lanrevo.mealplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.AlertDialog;
import android.content.Intent;

import com.lanrevo.mealplanner.cid.backend.CIDManager;
import com.lanrevo.mealplanner.cid.backend.bean.CIDConsumer;
import com.lanrevo.mealplanner.cid.backend.callback.UpdateElseCreateCallback;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.home.HomeScreenPagerFragment;
import com.lanrevo.mealplanner.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/** The two-way sync of the sign-in profile (synchronizeDataWithCID). */
@RunWith(RobolectricTestRunner.class)
public class NestleApplicationTest {

	private final AppHost host = new AppHost();

	@Test
	public void syncPushesNewerLocalDataAndPullsNewerServerData() {
		ProfilePreferences preferences = ProfilePreferences.getPreferences(AppHost.app());
		// This is 200 days in milliseconds, 200 * 86 400 000 = 17 280 000 000; the L suffix keeps
		// the product in long range.
		long born = System.currentTimeMillis() - 200 * 86400000L;
		AppHost.child("Lea", born, Child.Sex.FEMALE, Child.Feeding.MIXED);
		preferences.updateString("Nina", "first_name");
		// The nanoTime suffix gives each run a different email.
		preferences.updateString("nina.rossi." + System.nanoTime() + "@example.com", "email");
		// The local stamp is set an hour back before the server profile is created.
		preferences.updateLastLocallyUpdate(new Date(System.currentTimeMillis() - 3600000L));
		CIDConsumer created = new CIDConsumer();
		CIDManager.getInstance().mapLocalProfileToCIDProfile(created);
		// A one-element array lets the anonymous callback hand the new id out.
		final String[] cidId = new String[1];
		CIDManager.getInstance().updateElseCreate(created, null, new UpdateElseCreateCallback() {
			@Override
			public void onResult(String userID) {
				cidId[0] = userID;
			}

			@Override
			public void onError(int errorCode, String errorLabel) {
			}
		});
		// The id is only filled once the callback has run, so settle must come before it is read.
		AppHost.settle();

		preferences.updateString(cidId[0], "CID.User.Id");
		preferences.updateString("Nina-Maria", "first_name");
		// The local edit is the newer side, so this sync pushes the new first name to the server
		// record.
		NestleApplication.synchronizeDataWithCID();
		AppHost.settle();
		assertEquals("Nina-Maria", AppHost.profile(cidId[0]).getFirstName());

		// A log-in imports the profile and stamps the local profile now (CIDLoginFragment), so the next sync pushes it
		// back: the baby keeps the birth day it was sent with (12 hours into it), at 00:00 UTC.
		CIDManager.getInstance().updateLocalProfileFromCIDProfile(AppHost.profile(cidId[0]));
		preferences.updateLastLocallyUpdate();
		NestleApplication.synchronizeDataWithCID();
		AppHost.settle();
		// Example: a birth at 20:00 UTC plus 12 hours is 08:00 the next day, which truncates to
		// 00:00 of that next day.
		assertEquals(Instant.ofEpochMilli(born + 12 * 3600000L).truncatedTo(ChronoUnit.DAYS),
				AppHost.profile(cidId[0]).getBabies().get(0).getBirthDate().toInstant());

		preferences.updateString("cid-claire", "CID.User.Id");
		// An epoch-zero stamp makes the server profile the newer side, so this sync pulls
		// cid-claire's names and a second child into local storage.
		preferences.updateLastLocallyUpdate(new Date(0));
		NestleApplication.synchronizeDataWithCID();
		AppHost.settle();
		assertEquals("Claire", preferences.getString("first_name"));
		assertEquals("Martin", preferences.getString("last_name"));
		assertEquals(2, NestleDAO.getChildrenCount());
	}

	@Test
	public void aDeletedProfileClearsTheSignInAndReturnsHome() {
		ProfilePreferences preferences = ProfilePreferences.getPreferences(AppHost.app());
		AppHost.child("Lea", System.currentTimeMillis() - 200 * 86400000L, Child.Sex.FEMALE, Child.Feeding.MIXED);
		preferences.updateString("cid-paul", "CID.User.Id");
		host.start(new Intent(AppHost.app(), NestleActivity.class).setAction(NestleActivity.ACTION_OPEN_HOME_SCREEN));
		// By the time the dialog shows, the stored id has already been cleared.
		assertFalse(NestleApplication.isCIDUser());
		assertEquals(host.current.getString(R.string.cid_profile_has_been_deleted_description), AppHost.dialogText());
		host.answer(AlertDialog.BUTTON_POSITIVE);
		// Confirming the dialog lands on the home pager in Restricted mode.
		assertSame(HomeScreenPagerFragment.class, host.fragment().getClass());
		assertSame(NavigationMode.Restricted, NestleApplication.navigationMode);
	}
}
