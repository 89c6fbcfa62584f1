package com.lanrevo.mealplanner.growing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrevo.mealplanner.ChildWalk;
import com.lanrevo.mealplanner.care.BottlesFragment;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.backend.bean.Country;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.meals.TodayMenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GrowingFragmentTest extends ChildWalk {

	/** The titles of the hub's rows, above its footer. */
	private List<String> rows() {
		ViewGroup items = view(R.id.growing_items_container);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < items.getChildCount() - 1; i++) {
			rows.add(((TextView) items.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
		return rows;
	}

	@Test
	public void newbornHubOffersTheFeedingOfTheChild() {
		startHome(2, Child.Feeding.FORMULA);
		menu(R.id.growing_strong_menu_item);
		assertEquals(Arrays.asList("Daily nutrition recommendations", "Bottle feeding", "Feeding your newborn", "Sleep"),
				rows());
		click("Legal notice");
		assertTrue(host.fragment() instanceof InfoFragment);
		assertEquals(BackendData.getData().getCountry().getLegalText(), text(R.id.text));
		back();
		click("Bottle feeding");
		assertTrue(host.fragment() instanceof BottlesFragment);
	}

	@Test
	public void olderStageHubOffersTodaysMenuAndHidesEmptyLinks() {
		startHome(8, Child.Feeding.MIXED);
		Country country = BackendData.getData().getCountry();
		String legalText = country.getLegalText();
		country.setLegalText("");
		try {
			menu(R.id.growing_strong_menu_item);
		} finally {
			country.setLegalText(legalText);
		}
		assertEquals(Arrays.asList("Daily nutrition recommendations", "Today's menu", "Textures", "Eating together"),
				rows());
		assertNull(find("Legal notice"));
		click("Dietary guidelines");
		assertEquals(BackendData.getData().getCountry().getCmsBadText(), text(R.id.text));
		back();
		click("Today's menu");
		assertTrue(host.fragment() instanceof TodayMenuFragment);
	}
}
