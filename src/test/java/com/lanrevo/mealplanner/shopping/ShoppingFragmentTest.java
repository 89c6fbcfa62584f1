/*
 * Tests the shopping list opened from the overflow menu on a home screen set up for a formula-fed
 * child. stored() renders the DAO's list in order with tick marks, so each test compares order and
 * selection as one string. add() goes through the header row into the add screen and returns the
 * offers shown for the typed text. The tests cover seeding, ticking, adding, edit mode drag,
 * delete and purge, and sharing by email.
 */
package com.lanrevo.mealplanner.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.bean.ShoppingProduct;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.meals.DetailFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The shopping list, opened from the overflow menu; row 0 of the list is its "add an item" header.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoppingFragmentTest {

	private AppHost host;

	@Before
	public void openShoppingList() throws Exception {
		// Each test starts on home with a child fed Child.Feeding.FORMULA, then opens the list
		// from the menu.
		host = AppHost.home(12, 2, Child.Feeding.FORMULA);
		host.pick(R.id.shopping_menu_item);
	}

	/** The stored list in its order: "name" and "*" when selected. */
	private List<String> stored() {
		List<String> rows = new ArrayList<String>();
		for (ShoppingProduct product : NestleDAO.getShoppingProducts()) {
			// Relies on ShoppingProduct.toString for the name part, with "*" appended for selected
			// items.
			rows.add(product + (product.isSelected() ? "*" : ""));
		}
		return rows;
	}

	/** Types the text on the add screen and returns what it offers, then picks the offer at pick. */
	private List<String> add(String text, int pick) {
		// Row 0 is the header, and clicking it opens the add screen.
		host.click(host.list(R.id.list).getChildAt(0));
		((EditText) host.current.findViewById(R.id.input_text_search)).setText(text);
		ListView offers = host.list(R.id.list);
		List<String> offered = new ArrayList<String>();
		// Offers are read from the adapter rather than from row views, so offers off screen are
		// counted too.
		for (int i = 0; i < offers.getAdapter().getCount(); i++) {
			offered.add((String) offers.getAdapter().getItem(i));
		}
		// A negative pick backs out without adding anything. The offers are still returned, which
		// is how an empty text is checked.
		if (pick >= 0) {
			host.click(offers, pick);
		} else {
			host.back();
		}
		return offered;
	}

	private void confirm(int button, int which) {
		// Presses the edit mode button, then answers its confirmation dialog with which.
		host.click(host.current.findViewById(button));
		host.answer(which);
	}

	@Test
	public void emptyListIsSeededAndTicksPersist() {
		// An empty store is filled with four default items when the list first opens.
		assertEquals("[Baby milk, Baby cereal, Nappies, Baby wipes]", stored().toString());
		ListView list = host.list(R.id.list);
		// List positions are offset by the header, so position 2 is the second item, Baby cereal.
		host.click(list, 2);
		// Child view 4 is the fourth item, Baby wipes, which holds while the header is the first
		// visible row.
		host.list(R.id.list).getChildAt(4).findViewById(R.id.check).performClick();
		assertEquals("[Baby milk, Baby cereal*, Nappies, Baby wipes*]", stored().toString());

		// Offer 1 for "yog" is the catalog product Fruit yoghurt.
		add("yog", 1);
		// Position 5 is the newly added fifth item; since it comes from the catalog, clicking it
		// opens the meal detail.
		host.click(host.list(R.id.list), 5);
		assertTrue(host.fragment() instanceof DetailFragment);
		View page = ((ViewGroup) host.current.findViewById(R.id.pager)).getChildAt(0);
		View speech = ((ViewGroup) page.findViewById(R.id.info)).getChildAt(0);
		assertEquals("Whole milk yoghurt with fruit.", ((TextView) speech.findViewById(R.id.info)).getText().toString());
	}

	@Test
	public void typedTextOrACatalogProductIsAdded() {
		assertEquals("[]", add("", -1).toString());
		// The typed text is offered first, followed by matching catalog products.
		assertEquals("[yog, Fruit yoghurt]", add("yog", 1).toString());
		// With no catalog match, only the typed text is offered. Picking it stores a free-text
		// item whose product id is -1.
		assertEquals("[Pears]", add("Pears", 0).toString());
		// Adding Fruit yoghurt a second time raises its count to 2 instead of adding a row, so
		// there are six names: four defaults plus two additions.
		add("yog", 1);
		Map<String, ShoppingProduct> list = new HashMap<String, ShoppingProduct>();
		for (ShoppingProduct product : NestleDAO.getShoppingProducts()) {
			list.put(product.getName(), product);
		}
		assertEquals(6, list.size());
		assertEquals("2 Fruit yoghurt", list.get("Fruit yoghurt").toString());
		assertEquals(33, list.get("Fruit yoghurt").getProductId());
		assertEquals("1 Pears", list.get("Pears").toString());
		assertEquals(-1, list.get("Pears").getProductId());
	}

	@Test
	public void editModeReordersDeletesAndPurges() {
		// Turns on edit mode, which shows the drag grabbers.
		host.current.findViewById(R.id.shopping_button_edit).performClick();
		// drag "Baby wipes" by its grabber onto the first row
		ListView list = host.list(R.id.list);
		// Child view 4 is Baby wipes, the last of the four items.
		View grabber = list.getChildAt(4).findViewById(R.id.grabber);
		// Converts the grabber's rect to list coordinates, because the touch events are sent to
		// the list.
		Rect at = new Rect();
		grabber.getDrawingRect(at);
		list.offsetDescendantRectToMyCoords(grabber, at);
		long time = SystemClock.uptimeMillis();
		// Presses on the grabber's centre, moves to 5 px below the top of the first item, then
		// releases; this puts Baby wipes first.
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at.centerX(), at.centerY(), 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, at.centerX(), list.getChildAt(1).getTop() + 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, at.centerX(), list.getChildAt(1).getTop() + 5, 0));
		assertEquals("[Baby wipes, Baby milk, Baby cereal, Nappies]", stored().toString());

		confirm(R.id.button_delete, AlertDialog.BUTTON_POSITIVE);
		// Delete is confirmed with no row selected after the drag, so all four items remain.
		assertEquals(4, stored().size());

		host.current.findViewById(R.id.shopping_button_edit).performClick();
		// After the reorder, position 3 is Baby cereal, which is the item then deleted.
		host.click(host.list(R.id.list), 3);
		confirm(R.id.button_delete, AlertDialog.BUTTON_POSITIVE);
		assertEquals("[Baby wipes, Baby milk, Nappies]", stored().toString());

		host.current.findViewById(R.id.shopping_button_edit).performClick();
		// Declining the purge keeps the list; accepting it below resets the list to the four
		// defaults in seed order.
		confirm(R.id.button_purge, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(3, stored().size());
		host.current.findViewById(R.id.shopping_button_edit).performClick();
		confirm(R.id.button_purge, AlertDialog.BUTTON_POSITIVE);
		assertEquals("[Baby milk, Baby cereal, Nappies, Baby wipes]", stored().toString());
	}

	@Test
	public void listIsSentByEmail() {
		// With nothing ticked, every item is shared; each line starts with " - " and ends with a
		// space.
		host.pick(R.id.button_share);
		assertEquals("My shopping list:\n - Baby milk \n - Baby cereal \n - Nappies \n - Baby wipes \nSent from the Meal Planner app.",
				AppHost.sent().getStringExtra(Intent.EXTRA_TEXT));
		// Positions 1 and 3 tick Baby milk and Nappies, and then only ticked items are shared.
		host.click(host.list(R.id.list), 1);
		host.click(host.list(R.id.list), 3);
		host.pick(R.id.button_share);
		Intent mail = AppHost.sent();
		assertEquals("Shopping list", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("My shopping list:\n - Baby milk \n - Nappies \nSent from the Meal Planner app.", mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
