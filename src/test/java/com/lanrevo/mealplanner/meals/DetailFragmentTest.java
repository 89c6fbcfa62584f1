/*
 * Tests of the recipe detail pager, reached from the all-recipes list as a formula-fed child of 12
 * months. Each test starts from openRecipe, which leaves the pager in the pager field; page() lays
 * it out at a fixed size so the page on screen can be found by position. The tests cover the page
 * content and the swipe to the next recipe, swipe analytics, adding ingredients to the shopping
 * list, the full-screen picture and the share intent.
 */
package com.lanrevo.mealplanner.meals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.NestleActivity;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.bean.ShoppingProduct;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.library.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * A recipe's detail page, opened from the list of all recipes on "Smooth carrot puree".
 */
@RunWith(RobolectricTestRunner.class)
public class DetailFragmentTest {

	private AppHost host;
	private ViewPager pager;

	@Before
	public void openRecipe() throws Exception {
		host = AppHost.home(12, 2, Child.Feeding.FORMULA);
		host.pick(R.id.recipes_menu_item);
		// List row 2 is the second recipe: row 0 is a stage header and row 1 the first recipe, so
		// the pager opens at item 1 among the recipes.
		host.click(host.list(R.id.list), 2);
		pager = (ViewPager) host.current.findViewById(R.id.pager);
	}

	/** The page on screen. */
	private View page() {
		// Robolectric does not lay views out, so the pager is measured and laid out at 720 by 1280
		// for its pages to get left positions; computeScroll finishes any pending scroll.
		pager.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		pager.layout(0, 0, 720, 1280);
		pager.computeScroll();
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The page whose left edge equals the scroll offset is the one on screen; null if none
			// matches.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return pager.getChildAt(i);
			}
		}
		return null;
	}

	private String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	/** The page's info rows (ingredients, description), "title text" each. */
	private String info(View page, int row) {
		// Row 0 is the ingredients and row 1 the description; each row has its own title and info
		// text views.
		View info = ((ViewGroup) page.findViewById(R.id.info)).getChildAt(row);
		return text(info, R.id.title) + " " + text(info, R.id.info);
	}

	@Test
	public void showsTheRecipeAndSwipesToTheNextOne() {
		assertEquals(16, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		View page = page();
		assertEquals("first tastes, 4 to 5 months", text(page, R.id.title));
		assertEquals("10 min", text(page, R.id.time_prep));
		assertEquals("15 min", text(page, R.id.time_heat));
		assertEquals(View.GONE, page.findViewById(R.id.time_cool).getVisibility());
		assertEquals("Ingredients: - 1/2 Carrot puree jar\n- 1 tbsp cooking water\n", info(page, 0));
		// The description row ends in whitespace, hence the trim.
		assertEquals("Recipe: Steam the carrots, then blend them with a little of the cooking water.", info(page, 1).trim());
		// the picture downloaded from the stand-in
		BitmapDrawable picture = (BitmapDrawable) ((ImageView) page.findViewById(R.id.icon)).getDrawable();
		// The created-from path ends in the URL-encoded image path, so the bitmap was loaded from
		// the downloaded recipe picture.
		assertTrue(Shadows.shadowOf(picture.getBitmap()).getCreatedFromPath().endsWith("%2Fimages%2Frecipe-102.png"));
		assertEquals(96, picture.getBitmap().getWidth());

		// Idling after the change lets the action bar title follow the new page.
		pager.setCurrentItem(2);
		AppHost.idle(1000);
		assertEquals("Apple and pear compote", ((TextView) host.current.findViewById(R.id.action_bar_title)).getText().toString());
		assertEquals("Ingredients: - 1/2 Apple compote jar\n- 1 piece ripe pear\n", info(page(), 0));
	}

	/** How often the analytics stand-in logged this hit. */
	private static int analytics(String hit) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalytics")) {
			count += hit.equals(item.msg) ? 1 : 0;
		}
		return count;
	}

	/** A swipe to the next recipe is one swipe for the statistics; a detail without items offers no share. */
	@Test
	public void aSwipeIsCountedOnceAndNothingIsSharedWithoutItems() {
		// The activity must be laid out for the fake drag to move the pager.
		host.layout();
		String swipe = "[" + host.current.getString(R.string.ga_id) + "] event nav/swipe/null/null";
		int before = analytics(swipe);
		// Ten drags of 60 pixels to the left, 600 in all, carry the pager past half a page, so
		// ending the drag settles on item 2.
		pager.beginFakeDrag();
		for (int i = 0; i < 10; i++) {
			pager.fakeDragBy(-60);
		}
		pager.endFakeDrag();
		AppHost.idle(1000);
		assertEquals(2, pager.getCurrentItem());
		// Exactly one more swipe hit, not one per drag step.
		assertEquals(before + 1, analytics(swipe));

		((NestleActivity) host.current).addFragmentToStack(DetailFragment.instantiate(new Bundle()), null);
		host.pass(0);
		assertNull(host.menu().findItem(R.id.button_share));
	}

	@Test
	public void ingredientsGoToTheShoppingList() {
		View add = page().findViewById(R.id.button_add);
		// Clicked twice: the list still holds two rows, because the same products are merged and
		// their amounts doubled, from 1/2 jar to 1 and from 1 tbsp to 2.
		host.click(add);
		assertEquals("The ingredients were added to the shopping list.", ShadowToast.getTextOfLatestToast());
		host.click(add);
		List<ShoppingProduct> list = NestleDAO.getShoppingProducts();
		assertEquals(2, list.size());
		assertEquals("1 Carrot puree jar", list.get(0).toString());
		assertEquals(12, list.get(0).getProductId());
		assertEquals("2 tbsp cooking water", list.get(1).toString());
	}

	@Test
	public void pictureOpensFullScreenAndATapClosesIt() {
		host.click(page().findViewById(R.id.icon));
		assertTrue(host.fragment() instanceof ImageViewerFragment);
		ImageView full = (ImageView) ((ViewGroup) host.fragment().getView()).getChildAt(0);
		assertTrue(((BitmapDrawable) full.getDrawable()).getBitmap().getWidth() > 0);
		// The tap on the full-screen picture pops back to the detail page it came from.
		host.click(full);
		assertTrue(host.fragment() instanceof DetailFragment);
	}

	@Test
	public void recipeIsSharedWithItsPicture() {
		host.pick(R.id.button_share);
		Intent share = AppHost.sent();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Smooth carrot puree", share.getStringExtra(Intent.EXTRA_SUBJECT));
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Smooth carrot puree\n\nCooking: 15 min\nPreparation: 10 min\n"));
		// The shared text writes amounts as decimals, 0.5 and 1.0, where the page shows 1/2 and 1.
		assertTrue(text, text.contains("- 0.5 carrot puree\n- 1.0 cooking water\n"));
		File picture = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(picture.getName().endsWith(".png") && picture.length() > 0);
	}
}
