/*
 * Checks that the preference wrappers report defaults for keys that were never written, and that
 * values written through them reach the underlying preferences file, where a second wrapper can
 * read them. The profile test covers how update keys map to stored keys, the current child id and
 * the local-update time. The backend test covers a single call that stores both a refresh time and
 * a page for one content key.
 */
package com.lanrevo.mealplanner.content.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SharedPreferencesWrapper's delegation, as the profile and the refresh progress use it. */
@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesWrapperTest {

	@Test
	public void profileDefaultsAndMappedKeysReachTheFile() {
		// Before anything is written, the child id reads -1, strings read null, ints 0 and
		// booleans false.
		ProfilePreferences prefs = ProfilePreferences.getPreferences(AppHost.app());
		assertEquals(-1, prefs.getCurrentChildId());
		assertNull(prefs.getString("email"));
		assertEquals(0, prefs.getInt("zipcode"));
		assertFalse(prefs.getBoolean("optin_email"));

		// The value comes first and the key second; "EMAIL" is stored under the key that
		// getString("email") and PARENT_EMAIL both read.
		prefs.updateString("claire@example.com", "EMAIL");
		prefs.updateBoolean(true, "optin_email");
		prefs.setCurrentChildId(7);
		// A new wrapper over the same file reads what the editor committed, under the mapped keys.
		ProfilePreferences again = ProfilePreferences.getPreferences(AppHost.app());
		assertEquals("claire@example.com", again.getString("email"));
		assertTrue(again.getBoolean("optin_email"));
		assertEquals(7, again.getCurrentChildId());
		assertEquals("claire@example.com", AppHost.app().getSharedPreferences("Nestle.Profiles", Context.MODE_PRIVATE)
				.getString(ProfilePreferences.PARENT_EMAIL, null));
		// Writing through the wrapper also records a local-update time.
		assertTrue(again.getLastLocallyUpdate() != null);
	}

	@Test
	public void chainedUpdaterEditCommitsTimeAndPageTogether() {
		// Refresh progress is kept per locale; a wrapper for "en-GB" reads 0 for both time and
		// page until something is stored.
		BackendPreferences prefs = BackendPreferences.getPreferences(AppHost.app(), "en-GB");
		assertEquals(0L, prefs.getLastUpdate(BackendPreferences.KEY_RECIPES));
		assertEquals(0, prefs.getLastPage(BackendPreferences.KEY_RECIPES));

		// A single call stores the time and the page together, and a new wrapper reads back both.
		prefs.putLast(BackendPreferences.KEY_RECIPES, 123456789L, 4);
		BackendPreferences again = BackendPreferences.getPreferences(AppHost.app(), "en-GB");
		assertEquals(123456789L, again.getLastUpdate(BackendPreferences.KEY_RECIPES));
		assertEquals(4, again.getLastPage(BackendPreferences.KEY_RECIPES));
	}
}
