package com.lanrevo.mealplanner.growing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.lanrevo.mealplanner.ChildWalk;
import com.lanrevo.mealplanner.NestleActivity;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.backend.bean.Country;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.content.utils.CountryUtils;
import com.lanrevo.mealplanner.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DYKFragmentTest extends ChildWalk {

	@Test
	public void categoryRowListsItsArticlesAndAnUnknownCategoryCloses() {
		startHome(1, Child.Feeding.NURSING);
		menu(R.id.growing_strong_menu_item);
		click("Feeding your newborn");
		assertTrue(host.fragment() instanceof DYKFragment);
		assertEquals("Feeding your newborn", text(R.id.action_bar_title));
		assertNotNull(find("Feeding on demand"));
		assertNotNull(find("Burping"));
		back();

		// A stage that has no category any more.
		List<Country.DykCategory> categories =
				CountryUtils.getStageDescription(BackendData.getData().getCountry().getStages(), child).getDykCategories();
		List<Country.DykCategory> kept = new ArrayList<Country.DykCategory>(categories);
		categories.clear();
		try {
			Bundle arguments = Child.put(null, child);
			arguments.putInt(DYKFragment.EXTRA_CATEGORY, 1);
			((NestleActivity) host.current).addFragmentToStack(DYKFragment.instantiate(arguments), null);
			host.pass(0);
		} finally {
			categories.addAll(kept);
		}
		assertTrue(host.fragment() instanceof GrowingFragment);
	}
}
