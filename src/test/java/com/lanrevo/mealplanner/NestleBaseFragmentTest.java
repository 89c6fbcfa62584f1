/*
 * Starts the app from a push bundle for section 6 with no child stored, which lands on the FAQ
 * list. It then opens the growing and shopping screens from the overflow menu, going back between
 * the two picks.
 */
package com.lanrevo.mealplanner;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.lanrevo.mealplanner.faq.FAQListFragment;
import com.lanrevo.mealplanner.growing.GrowingFragment;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.shopping.ShoppingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The overflow menu of a screen a push opens before the first child is stored. */
@RunWith(RobolectricTestRunner.class)
public class NestleBaseFragmentTest {

	@Test
	public void growingAndShoppingOpenBeforeTheFirstChild() {
		AppHost host = new AppHost();
		Bundle push = new Bundle();
		// Section values are strings; per the assertion below, "6" leads to the FAQ list.
		push.putString("section", "6");
		host.start(NestleApplication.getScreenDispatcher().getStartingIntent(push));
		assertEquals(FAQListFragment.class, host.fragment().getClass());

		host.pick(R.id.growing_strong_menu_item);
		assertEquals(GrowingFragment.class, host.fragment().getClass());
		host.back();
		host.pick(R.id.shopping_menu_item);
		assertEquals(ShoppingFragment.class, host.fragment().getClass());
	}
}
