/*
 * Walks the screen titled "Daily nutrition recommendations" from the growing hub for two children.
 * For an eight-month-old on mixed feeding, a food row opens a detail screen with the country's
 * caution text. A two-month-old on formula sees a bottle table and a notice that back dismisses.
 */
package com.lanrevo.mealplanner.growing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DNRFragmentTest {

	@Test
	public void foodRowsOpenTheirRecommendation() {
		AppHost host = AppHost.home(8, 0, Child.Feeding.MIXED);
		host.pick(R.id.growing_strong_menu_item);
		host.click("Daily nutrition recommendations");
		assertNotNull(host.find("Vegetables"));
		assertNotNull(host.find("Meat and fish"));
		host.click("Milk");

		assertTrue(host.fragment() instanceof DNRInfoFragment);
		assertEquals("Milk", host.text(R.id.title));
		// The caution comes from the loaded country content, not from a fixed string.
		assertEquals(BackendData.getData().getCountry().getCmsBadText(), host.text(R.id.caution));
		assertEquals("Follow-on milk, about 500 ml a day.", host.text(R.id.text));
	}

	@Test
	public void newbornOnFormulaGetsTheBottleTableAndANoticeThatBackCloses() {
		AppHost host = AppHost.home(2, 0, Child.Feeding.FORMULA);
		host.pick(R.id.growing_strong_menu_item);
		host.click("Daily nutrition recommendations");
		assertNotNull(host.find("6 to 7 bottles of 90 ml"));
		assertNotNull(host.find("Months 3 to 4"));
		// The notice shows only after some time has passed, so 200 ms are let go by first.
		host.pass(200);
		assertNotNull(host.find(BackendData.getData().getCountry().getCmsBadText()));
		assertEquals("Important notice", host.text(R.id.action_bar_title));

		host.back();
		assertTrue(host.fragment() instanceof DNRFragment);
		assertEquals("Daily nutrition recommendations", host.text(R.id.action_bar_title));
		// Another 500 ms show that the notice does not come back once closed.
		host.pass(500);
		assertNull(host.find(BackendData.getData().getCountry().getCmsBadText()));
	}
}
