/*
 * Checks which rows the growing hub lists for a child's age and feeding, where its links lead, and
 * how it behaves before the content has been fetched. Rows are read from the title views of the
 * items container, leaving out its last child, the footer. Two tests build the app with its
 * start-up services cleared, so the food content is not yet there when the hub opens.
 */
package com.lanrevo.mealplanner.growing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.care.BottlesFragment;
import com.lanrevo.mealplanner.content.backend.BackendData;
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
public class GrowingFragmentTest {

	/**
	 * Set by each test before rows() is called.
	 */
	private AppHost host;

	/** The titles of the hub's rows, above its footer. */
	private List<String> rows() {
		ViewGroup items = host.view(R.id.growing_items_container);
		List<String> rows = new ArrayList<String>();
		// Stops one short of the child count to skip the footer.
		for (int i = 0; i < items.getChildCount() - 1; i++) {
			rows.add(((TextView) items.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}
		return rows;
	}

	@Test
	public void newbornHubOffersTheFeedingOfTheChild() {
		host = AppHost.home(2, 0, Child.Feeding.FORMULA);
		host.pick(R.id.growing_strong_menu_item);
		assertEquals(Arrays.asList("Daily nutrition recommendations", "Bottle feeding", "Feeding your newborn", "Sleep"),
				rows());
		host.click("Legal notice");
		assertTrue(host.fragment() instanceof InfoFragment);
		assertEquals(BackendData.getData().getCountry().getLegalText(), host.text(R.id.text));
		host.back();
		host.click("Bottle feeding");
		assertTrue(host.fragment() instanceof BottlesFragment);
	}

	@Test
	public void olderStageHubOffersTodaysMenuAndHidesEmptyLinks() {
		host = AppHost.home(8, 0, Child.Feeding.MIXED);
		// An empty legal text hides the Legal notice link; it is set before the hub opens.
		BackendData.getData().getCountry().setLegalText("");
		host.pick(R.id.growing_strong_menu_item);
		assertEquals(Arrays.asList("Daily nutrition recommendations", "Today's menu", "Textures", "Eating together"),
				rows());
		assertNull(host.find("Legal notice"));
		host.click("Dietary guidelines");
		// Dietary guidelines shows the country's getCmsBadText content.
		assertEquals(BackendData.getData().getCountry().getCmsBadText(), host.text(R.id.text));
		host.back();
		host.click("Today's menu");
		assertTrue(host.fragment() instanceof TodayMenuFragment);
	}

	/** The content not yet fetched (the start's refresh not run): the hub starts it and takes the rows it enables. */
	private void hubWhileTheFoodLoads(int months) {
		host = new AppHost();
		// Clears the services the app queued at start, so nothing has fetched the content before
		// the hub opens.
		shadowOf(AppHost.app()).clearStartedServices();
		host.child = AppHost.child("Lina", AppHost.ago(months, 0), Child.Sex.FEMALE, Child.Feeding.FORMULA);
		host.home();
	}

	@Test
	public void todaysMenuRowIsEnabledOnceTheFoodHasCome() {
		hubWhileTheFoodLoads(8);
		host.pick(R.id.growing_strong_menu_item);
		assertEquals("Today's menu", rows().get(1));
		ViewGroup items = host.view(R.id.growing_items_container);
		// Row 1 is enabled once the food content has arrived.
		assertTrue(items.getChildAt(1).isEnabled());
	}

	@Test
	public void newbornHubTakesTheFoodWithoutAMenuRow() {
		hubWhileTheFoodLoads(2);
		host.pick(R.id.growing_strong_menu_item);
		// Picking the recipes item here leaves the hub on screen, with the newborn rows unchanged.
		host.pick(R.id.recipes_menu_item);
		assertTrue(host.fragment() instanceof GrowingFragment);
		assertEquals(Arrays.asList("Daily nutrition recommendations", "Bottle feeding", "Feeding your newborn", "Sleep"), rows());
	}
}
