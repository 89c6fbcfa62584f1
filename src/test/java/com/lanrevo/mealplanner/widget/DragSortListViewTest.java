package com.lanrevo.mealplanner.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.NestleActivity;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.content.local.bean.ShoppingProduct;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.shopping.ShoppingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Dragging a shopping list row by its grabber: the drop reorders the list and the order is stored. */
@RunWith(RobolectricTestRunner.class)
public class DragSortListViewTest {

	private DragSortListView list;

	/** Presses a row's grabber (list position, the header being 0), moves to another row and lets go. */
	private void drag(int from, int to) {
		View grabber = list.getChildAt(from - list.getFirstVisiblePosition()).findViewById(R.id.grabber);
		Rect hit = new Rect();
		grabber.getDrawingRect(hit);
		list.offsetDescendantRectToMyCoords(grabber, hit);
		View target = list.getChildAt(to - list.getFirstVisiblePosition());
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, hit.centerX(), hit.centerY(), 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, hit.centerX(), (target.getTop() + target.getBottom()) / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, hit.centerX(), (target.getTop() + target.getBottom()) / 2, 0));
		AppHost.idle(0);
	}

	private static List<String> stored() {
		List<ShoppingProduct> products = NestleDAO.getShoppingProducts();
		Collections.sort(products);
		List<String> names = new ArrayList<String>();
		for (ShoppingProduct product : products) {
			names.add(product.getName());
		}
		return names;
	}

	@Test
	public void dragByTheGrabberInEditModeReordersAndStoresTheOrder() {
		new AppHost();
		AppHost.child("Lea", System.currentTimeMillis() - 200L * 24 * 3600 * 1000, Child.Sex.UNKNOWN, Child.Feeding.UNKNOWN);
		ProfilePreferences.getPreferences(AppHost.app()).edit().putString(ProfilePreferences.CID_USER_ID, "cid-claire").commit();
		// The shopping screen as a push opens it; the content refresh it asks for is not needed here.
		Activity activity = Robolectric.buildActivity(NestleActivity.class, new Intent(AppHost.app(), NestleActivity.class)
				.setAction(NestleActivity.ACTION_OPEN_PUSH_NOTIFICATION_SCREEN)
				.putExtra(NestleActivity.EXTRA_FRAGMENT_CLASS, ShoppingFragment.class)).setup().get();
		AppHost.idle(0);
		list = (DragSortListView) activity.findViewById(R.id.list);
		List<String> seeded = stored();

		// Outside edit mode there is no drop listener: nothing moves.
		drag(1, 3);
		assertEquals(seeded, stored());

		activity.findViewById(R.id.shopping_button_edit).performClick();
		AppHost.idle(0);
		drag(1, 3);
		List<String> expected = new ArrayList<String>(seeded);
		expected.add(2, expected.remove(0));
		assertEquals(expected, stored());

		// Leaving edit mode reloads the list from storage in the new order.
		activity.findViewById(R.id.shopping_button_edit).performClick();
		AppHost.idle(0);
		List<String> shown = new ArrayList<String>();
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			shown.add(((ShoppingProduct) list.getAdapter().getItem(i)).getName());
		}
		assertEquals(expected, shown);
	}
}
