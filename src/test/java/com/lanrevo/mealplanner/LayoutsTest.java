package com.lanrevo.mealplanner;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.lanrevo.mealplanner.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Every layout of the app inflates, in portrait and in landscape (layout-land); one that cannot breaks a screen. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	private static void inflateAll() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setTheme(R.style.Theme_Sherlock_Light);
		LayoutInflater inflater = LayoutInflater.from(activity);
		List<String> failed = new ArrayList<String>();
		int count = 0;
		for (Field field : R.layout.class.getFields()) {
			// ActionBarSherlock's own layouts share the R class; they are not the app's.
			if (field.getName().startsWith("abs__") || field.getName().startsWith("sherlock_")) {
				continue;
			}
			count++;
			try {
				// A <merge> layout needs a parent to attach to.
				inflater.inflate(field.getInt(null), new FrameLayout(activity), true);
			} catch (RuntimeException e) {
				failed.add(field.getName() + ": " + e);
			}
		}
		assertTrue("layouts found: " + count, count > 50);
		assertTrue(failed.toString(), failed.isEmpty());
	}

	@Test
	public void everyLayoutInflatesInPortrait() throws Exception {
		inflateAll();
	}

	@Test
	@Config(qualifiers = "land")
	public void everyLayoutInflatesInLandscape() throws Exception {
		inflateAll();
	}
}
