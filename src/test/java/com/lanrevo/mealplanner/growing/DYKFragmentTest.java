/*
 * Opens a DYK category from the growing hub for a one-month-old on nursing and checks its article
 * list. It then empties the categories of the child's stage in the loaded country content. Opened
 * for a category it can no longer find, DYKFragment closes back to the hub.
 */
package com.lanrevo.mealplanner.growing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.NestleActivity;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.content.utils.CountryUtils;
import com.lanrevo.mealplanner.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DYKFragmentTest {

	@Test
	public void categoryRowListsItsArticlesAndAnUnknownCategoryCloses() {
		AppHost host = AppHost.home(1, 0, Child.Feeding.NURSING);
		host.pick(R.id.growing_strong_menu_item);
		host.click("Feeding your newborn");
		assertTrue(host.fragment() instanceof DYKFragment);
		assertEquals("Feeding your newborn", host.text(R.id.action_bar_title));
		assertNotNull(host.find("Feeding on demand"));
		assertNotNull(host.find("Burping"));
		host.back();

		// A stage that has no category any more.
		CountryUtils.getStageDescription(BackendData.getData().getCountry().getStages(), host.child).getDykCategories().clear();
		// The arguments carry the child as well as the category.
		Bundle arguments = Child.put(null, host.child);
		arguments.putInt(DYKFragment.EXTRA_CATEGORY, 1);
		((NestleActivity) host.current).addFragmentToStack(DYKFragment.instantiate(arguments), null);
		// Lets the fragment start and close before the current screen is checked.
		host.pass(0);
		assertTrue(host.fragment() instanceof GrowingFragment);
	}
}
