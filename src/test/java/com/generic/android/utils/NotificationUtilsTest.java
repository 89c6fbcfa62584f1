/*
 * Posts two notifications through NotificationUtils under ids 1 and 2, each with a VIEW intent
 * carrying its own "section" extra, then reads the first back from Robolectric's shadow
 * NotificationManager.
 */
package com.generic.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lanrevo.mealplanner.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Notifications the app posts: each opens its own screen, under the app's name. */
@RunWith(RobolectricTestRunner.class)
public class NotificationUtilsTest {

	@Test
	public void twoNotificationsKeepTheirOwnIntentsUnderTheAppsName() {
		Application app = RuntimeEnvironment.getApplication();
		NotificationUtils.postNotification(app, new Intent(Intent.ACTION_VIEW).putExtra("section", "53"), "Time for a bottle", 1);
		NotificationUtils.postNotification(app, new Intent(Intent.ACTION_VIEW).putExtra("section", "331"), "A new article", 2);

		// The last argument of postNotification is the id looked up here; the second post must
		// leave this content intent live and still holding "53", not "331".
		Notification first = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertFalse(shadowOf(first.contentIntent).isCanceled());
		assertEquals("53", shadowOf(first.contentIntent).getSavedIntent().getStringExtra("section"));
		// The title is the app's name, not the text passed in.
		assertEquals(app.getString(R.string.app_name), String.valueOf(first.extras.getCharSequence(Notification.EXTRA_TITLE)));
	}
}
