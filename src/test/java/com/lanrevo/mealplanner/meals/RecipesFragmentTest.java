/*
 * Tests of recipe browsing: the all-recipes list with stage headers, the by-meal tab, a delayed
 * search filter, Back walking up the screens, opening a stage's recipes from a push bundle, and a
 * recycled row losing a picture it no longer owns. recipes() flattens the list adapter into one
 * string, headers marked "# ", so one assertion covers order and sections.
 */
package com.lanrevo.mealplanner.meals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.NestleApplication;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.backend.bean.Recipe;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Browsing and searching the recipes.
 */
@RunWith(RobolectricTestRunner.class)
public class RecipesFragmentTest {

	private AppHost host;

	/** The recipe list as shown: "# stage" for a pinned section header, then the names. */
	private String recipes() {
		RecipeCursorAdapter adapter = (RecipeCursorAdapter) ((ListView) host.current.findViewById(R.id.list)).getAdapter();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.append(adapter.isHeader(i) ? "# " + adapter.getHeader(i) : adapter.getEntry(i).getName()).append(i + 1 < adapter.getCount() ? ", " : "");
		}
		return rows.toString();
	}

	private String title() {
		return ((TextView) host.current.findViewById(R.id.action_bar_title)).getText().toString();
	}

	@Test
	public void browseByMealSearchAndWalkBack() throws Exception {
		host = AppHost.home(12, 2, Child.Feeding.FORMULA);
		host.pick(R.id.recipes_menu_item);
		assertEquals("All recipes", title());
		assertEquals(21, ((ListView) host.current.findViewById(R.id.list)).getAdapter().getCount()); // 16 recipes, 5 stages
		// The adapter reports item view type 1 as pinned.
		assertTrue(((RecipeCursorAdapter) ((ListView) host.current.findViewById(R.id.list)).getAdapter()).isItemViewTypePinned(1));

		host.click(host.current.findViewById(R.id.tab_meals));
		assertEquals("Recipes by meal", title());
		ListView meals = host.list(R.id.categories);
		assertEquals(4, meals.getAdapter().getCount());
		// Row 1 of the four meal categories opens that meal's recipes, grouped by stage headers.
		host.click(meals, 1);
		assertEquals("Recipes for this meal", title());
		assertEquals("# 2, Smooth carrot puree, Carrot puree jar, # 3, Pumpkin and potato puree, # 4, Vegetable and chicken mash, "
				+ "# 5, Beef and vegetable plate", recipes());

		EditText search = (EditText) host.current.findViewById(R.id.input_text_search);
		search.setText("puree");
		// After 400 ms the list is still unfiltered, since "Beef" does not contain "puree"; 100 ms
		// more and the filter has run, so the search waits between 400 and 500 ms after typing.
		AppHost.idle(400);
		AppHost.settle();
		assertTrue(recipes().contains("Beef"));
		AppHost.idle(100);
		AppHost.settle();
		assertEquals("# 2, Smooth carrot puree, Carrot puree jar, # 3, Pumpkin and potato puree", recipes());
		search.setText("zzz");
		AppHost.idle(500);
		AppHost.settle();
		// No match leaves the adapter empty and shows the empty view.
		assertEquals("", recipes());
		assertEquals(View.VISIBLE, host.current.findViewById(R.id.empty).getVisibility());

		// Each Back goes up one screen: meal recipes to the meal tab, then to all recipes, then to
		// home.
		host.back();
		assertEquals("Recipes by meal", title());
		assertEquals(View.VISIBLE, meals.getVisibility());
		host.back();
		assertEquals("All recipes", title());
		assertEquals(21, ((ListView) host.current.findViewById(R.id.list)).getAdapter().getCount());
		host.back();
		assertTrue(host.fragment().getClass().getSimpleName(), host.fragment() instanceof com.lanrevo.mealplanner.home.HomeScreenPagerFragment);
	}

	/** Opened on a stage's recipes (by a push), Back walks up to the stage list, then to all recipes. */
	@Test
	public void openedOnAStageBackWalksUpToAllRecipes() {
		host = AppHost.home(9, 1, Child.Feeding.MIXED);
		Bundle push = new Bundle();
		push.putString("section", "84");
		// The bundle is turned into a starting intent by the screen dispatcher, as a push would
		// be.
		host.start(NestleApplication.getScreenDispatcher().getStartingIntent(push));
		assertEquals("Recipes for this stage", title());
		host.back();
		assertEquals("Recipes by stage", title());
		host.back();
		assertEquals("All recipes", title());
	}

	/** A row that showed a recipe's picture, bound again to a recipe without one, shows the default picture. */
	@Test
	public void aRowReboundToARecipeWithoutPictureShowsTheDefault() {
		host = AppHost.home(12, 2, Child.Feeding.FORMULA);
		RecipeBinder binder = new RecipeBinder(host.current, BackendData.getData().getCountry(), true);
		FrameLayout list = new FrameLayout(host.current);
		View row = binder.newItemView(0, null, list);
		// Recipe 102 has a picture; settle lets its load finish before the check.
		binder.bindItemView(0, BackendData.getData().getDAO().getRecipe(102), row, list);
		AppHost.settle();
		ImageView icon = (ImageView) row.findViewById(R.id.icon);
		assertTrue(shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromPath().endsWith("recipe-102.png"));
		Recipe bare = BackendData.getData().getDAO().getRecipe(103);
		bare.setUrlImage(null);
		// The same row is bound to recipe 103 with its image URL cleared, so the old picture must
		// be replaced by the default icon.
		binder.bindItemView(1, bare, row, list);
		assertEquals(R.drawable.icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}
}
