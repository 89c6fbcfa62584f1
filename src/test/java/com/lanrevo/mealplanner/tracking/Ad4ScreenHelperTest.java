/*
 * Checks tracking through the Robolectric log tags "GoogleAnalytics" and "A4S". A home visit must
 * log a screen view for each configured tracker id, the home event and the user preferences, with
 * no do-not-track line. Profile data sent a second time must stay out of the "### bundle" lines
 * printed to standard output. Resource overrides blank one tracker id, or turn has_user_tracking
 * off for the whole application, to check the empty-id and opt-out paths.
 */
package com.lanrevo.mealplanner.tracking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.NestleApplication;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/** Screens and events reach the Ad4Screen and Analytics stand-ins; do-not-track follows has_user_tracking. */
@RunWith(RobolectricTestRunner.class)
public class Ad4ScreenHelperTest {

	/**
	 * JUnit creates a new test instance for each method, so each test gets its own host.
	 */
	private final AppHost host = new AppHost();

	/**
	 * Returns the messages logged under tag, in the order they were logged.
	 */
	private static List<String> logged(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void homeAndItsButtonsAreTracked() {
		// The birth time is 200 days ago, at 86,400,000 ms per day.
		AppHost.child("Lea", System.currentTimeMillis() - 200 * 86400000L, Child.Sex.FEMALE, Child.Feeding.MIXED);
		AppHost.signedIn("cid-claire");
		host.home();
		host.click(host.current.getString(R.string.home_screen_button_archive));

		List<String> analytics = logged("GoogleAnalytics");
		// The analytics id must match a whole message, while the global tracker id is only
		// searched for as a substring.
		assertTrue(analytics.contains("[" + host.current.getString(R.string.ga_id) + "] view home"));
		assertTrue(analytics.toString().contains("[" + host.current.getString(R.string.global_tracker_id) + "] view home"));
		List<String> a4s = logged("A4S");
		// The expected message puts the home event number first, then the carnet label in
		// brackets.
		assertTrue(a4s.contains("Track event " + host.current.getResources().getInteger(R.integer.ad4screen_tracking_home)
				+ " [" + host.current.getString(R.string.ad4screen_tracking_carnet) + "]"));
		assertTrue(a4s.toString().contains("Update user preferences"));
		assertTrue(a4s.toString().contains("child_1_name=Lea"));
		// With the default resources, do-not-track must not be turned on.
		assertFalse(a4s.contains("Do not track enabled for " + AppHost.app().getPackageName()));
	}

	@Test
	public void theProfileSentAgainStaysOutOfTheAppsOutput() {
		AppHost.child("Lea", System.currentTimeMillis() - 200 * 86400000L, Child.Sex.FEMALE, Child.Feeding.MIXED);
		// The email is written under the literal key "Parent.Email" so that it appears in the sent
		// profile.
		ProfilePreferences.getPreferences(AppHost.app()).edit().putString("Parent.Email", "claire.martin@example.com").commit();
		AppHost.signedIn("cid-claire");
		// The first home visit is left out of the capture; only the second visit's output is
		// checked.
		host.home();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes every println reach the buffer before the stream is restored.
		System.setOut(new PrintStream(printed, true));
		try {
			host.home();
		} finally {
			System.setOut(out);
		}

		// The profile does go to the A4S log with the email; the check below is only on standard
		// output.
		assertTrue(logged("A4S").toString().contains("parent_email=claire.martin@example.com"));
		// No "### bundle" line may contain the email or the child's name.
		for (String line : printed.toString().split("\n")) {
			assertFalse(line, line.startsWith("### bundle") && (line.contains("claire.martin@example.com") || line.contains("Lea")));
		}
		// Without at least one bundle line, the loop above would pass without checking anything.
		assertTrue(printed.toString().contains("### bundle"));
	}

	/** The app's context as built with the given tracker id left empty. */
	private static Context withEmptyId(final int trackerId) {
		// The Resources subclass returns "" for trackerId and delegates every other id. The
		// ContextWrapper hands out these resources to whatever reads them from the context.
		Resources base = AppHost.app().getResources();
		final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public String getString(int id) {
				return id == trackerId ? "" : super.getString(id);
			}
		};
		return new ContextWrapper(AppHost.app()) {
			@Override
			public Resources getResources() {
				return resources;
			}
		};
	}

	@Test
	public void anEmptyAnalyticsIdTracksNothing() {
		VSGAITracker.getInstance(withEmptyId(R.string.ga_id)).tagScreen("home");
		// With an empty analytics id, no screen view reaches the log.
		assertFalse(logged("GoogleAnalytics").toString().contains("view home"));
	}

	@Test
	public void anEmptyGlobalTrackerIdLeavesOnlyTheAnalyticsTracker() {
		VSGAITracker.getInstance(withEmptyId(R.string.global_tracker_id)).tagScreen("home");
		List<String> analytics = logged("GoogleAnalytics");
		assertTrue(analytics.contains("[" + AppHost.app().getString(R.string.ga_id) + "] view home"));
		// The analytics tracker still logs, and no message carries an empty id in brackets.
		assertFalse(analytics.toString(), analytics.toString().contains("[] view home"));
	}

	/** An app built with has_user_tracking false. */
	public static class TrackingOffApp extends NestleApplication {
		/**
		 * Built the first time getResources is called with a non-null base, then reused.
		 */
		private Resources resources;

		@Override
		public Resources getResources() {
			Resources base = super.getResources();
			if (resources == null && base != null) {
				resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
					@Override
					public boolean getBoolean(int id) {
						// Returns false for has_user_tracking and passes every other boolean
						// through unchanged.
						return id != R.bool.has_user_tracking && super.getBoolean(id);
					}
				};
			}
			// Falls back to the base resources until the wrapper can be built.
			return resources == null ? base : resources;
		}
	}

	@Test
	@Config(application = TrackingOffApp.class)
	public void withoutUserTrackingDoNotTrackIsOn() {
		// No screen is opened, so application startup alone must log the do-not-track line.
		assertTrue(logged("A4S").contains("Do not track enabled for " + AppHost.app().getPackageName()));
	}
}
