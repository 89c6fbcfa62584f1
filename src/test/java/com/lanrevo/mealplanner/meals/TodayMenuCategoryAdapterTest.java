/*
 * Drives one adapter of today's menu rows outside any list: three items, the third with a preview
 * and two durations, adapter views for positions 0 and 2 built on a plain activity. The third row
 * reuses the first row's view, so the test shows that its basket click reports the position it was
 * bound to last and that the durations are summed.
 */
package com.lanrevo.mealplanner.meals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanrevo.mealplanner.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A row of today's menu: title, recipes, summed minutes, and a basket that reports the row it is on. */
@RunWith(RobolectricTestRunner.class)
public class TodayMenuCategoryAdapterTest {

	@Test
	public void rowShowsSummedMinutesAndItsBasketReportsItsPosition() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<TodayMenuCategoryAdapter.Item> items = new ArrayList<TodayMenuCategoryAdapter.Item>();
		for (String title : Arrays.asList("Breakfast", "Lunch", "Dinner")) {
			items.add(new TodayMenuCategoryAdapter.Item(title));
		}
		// Only the third item gets a preview and durations; the others keep their defaults.
		items.get(2).setPreview("Carrot puree, Apple compote");
		items.get(2).addDuration(10);
		// 10 and 15 minutes add up to the 25 expected in the duration text.
		items.get(2).addDuration(15);
		TodayMenuCategoryAdapter adapter = new TodayMenuCategoryAdapter(activity, R.id.title, items, 0xFF3C9A48);
		final List<Integer> clicked = new ArrayList<Integer>();
		// The listener records every reported position in order.
		adapter.setButtonBasketClickListener(new TodayMenuCategoryAdapter.OnBasketClickListener() {
			@Override
			public void onClick(int position) {
				clicked.add(position);
			}
		});
		FrameLayout parent = new FrameLayout(activity);

		// Built without a view to reuse, so the adapter creates it; its basket reports 0.
		View first = adapter.getView(0, null, parent);
		first.findViewById(R.id.button_add).performClick();
		// The list recycles the first row's view for the third row.
		View third = adapter.getView(2, first, parent);
		assertSame(first, third);
		third.findViewById(R.id.button_add).performClick();

		// 0 then 2: the reused view's basket follows its new binding, not the position it was
		// created for.
		assertEquals(Arrays.asList(0, 2), clicked);
		assertEquals("Dinner", ((TextView) third.findViewById(R.id.title)).getText().toString());
		assertEquals("Carrot puree, Apple compote", ((TextView) third.findViewById(R.id.description)).getText().toString());
		assertEquals(activity.getString(R.string.duration_preparation_formatter, 25),
				((TextView) third.findViewById(R.id.duration)).getText().toString());
	}
}
