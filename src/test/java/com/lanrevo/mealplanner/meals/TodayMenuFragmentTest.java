/*
 * Tests of today's menu for a formula-fed child of 12 months, opened from the Growing screen in
 * openTodayMenu. They step through days and meet the stage boundary, select meals with keys, open
 * a meal's recipes and a recipe's detail, add meals or a whole week to the shopping list, share
 * the weekly planning and one meal, and check the planning loader after the activity is rebuilt.
 * row() and shoppingList() turn list rows and stored products into strings and a name-to-amount
 * map for comparison.
 */
package com.lanrevo.mealplanner.meals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.NestleActivity;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.content.local.bean.ShoppingProduct;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.library.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Today's menu of a child 12 months and 2 days old: stage 5, day 3 of week 1 of the stand-in's menus.
 */
@RunWith(RobolectricTestRunner.class)
public class TodayMenuFragmentTest {

	private AppHost host;

	/** Home, overflow menu "Growing up", its "Today's menu" row. */
	@Before
	public void openTodayMenu() throws Exception {
		host = AppHost.home(12, 2, Child.Feeding.FORMULA);
		host.pick(R.id.growing_strong_menu_item);
		// Child 1 of the Growing items container is the Today's menu row.
		host.click(((ViewGroup) host.current.findViewById(R.id.growing_items_container)).getChildAt(1));
	}

	private String row(int position) {
		ViewGroup row = (ViewGroup) host.list(R.id.list).getChildAt(position);
		// Each row becomes "title: description (duration)".
		return ((TextView) row.findViewById(R.id.title)).getText() + ": " + ((TextView) row.findViewById(R.id.description)).getText()
				+ " (" + ((TextView) row.findViewById(R.id.duration)).getText() + ")";
	}

	private Map<String, Float> shoppingList() {
		Map<String, Float> amounts = new HashMap<String, Float>();
		for (ShoppingProduct product : NestleDAO.getShoppingProducts()) {
			// Products with the same name keep the last amount read.
			amounts.put(product.getName(), product.getAmount());
		}
		return amounts;
	}

	@Test
	public void showsTheMealsOfTheDayAndStepsThroughDays() {
		assertTrue(host.fragment() instanceof TodayMenuFragment);
		assertEquals(5, host.list(R.id.list).getAdapter().getCount()); // four meals and the footer
		assertEquals("Breakfast: Growing-up milk and bread, Milk and rice cereal (7 min)", row(0));
		assertEquals("Dinner: Pasta stars in vegetable broth, Vegetable soup with pasta (20 min)", row(3));

		// One step forward to day 4; three steps back reach day 1, still inside the stage, so no
		// dialog.
		host.current.findViewById(R.id.button_next_area).performClick();
		assertEquals("Breakfast: Milk and rice cereal, Cereal milk with banana (10 min)", row(0));
		for (int i = 0; i < 3; i++) {
			host.current.findViewById(R.id.button_prev_area).performClick();
		}
		AppHost.settle();
		assertNull(AppHost.dialogText());
		// A fourth step back is before the stage began and shows the other-stage dialog.
		host.click(host.current.findViewById(R.id.button_prev_area));
		// the day before the stage began
		assertEquals("This day belongs to another stage: from 8 to 11 months.", AppHost.dialogText());

		// the shown day is kept when the screen goes
		host.back();
		long kept = ProfilePreferences.getPreferences(host.current).getLong("Child.CurrentWindow", 0);
		// Adding half a day before dividing by a day rounds to whole days; the kept window is
		// three days before now, one step forward and four back from today.
		assertEquals(3, (System.currentTimeMillis() - kept + 43200000L) / 86400000L);
	}

	/** With the keys, the selection stops at the last meal: the footer is no meal to open. */
	@Test
	public void keysPickTheMealsButNotTheFooter() {
		ListView meals = host.list(R.id.list);
		meals.requestFocus();
		// Five presses for four meals and a footer: the selection stops on the fourth meal,
		// Dinner.
		for (int i = 0; i < 5; i++) {
			meals.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		}
		meals.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		meals.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
		// pass(0) runs the transaction the center key started.
		host.pass(0);
		assertTrue(host.fragment() instanceof TodayMenuMealsFragment);
		assertEquals("Dinner", host.fragment().getArguments().getString("TodayMenu.Meals.Title"));
	}

	/** Days of the newborn stage have no menu: adding such a day or its week adds nothing, and the progress ends. */
	@Test
	public void aDayWithoutMenuAddsNothing() {
		// Replaces the host from openTodayMenu with a child of 4 months, whose stage has no menu.
		host = AppHost.home(4, 2, Child.Feeding.FORMULA);
		host.pick(R.id.growing_strong_menu_item);
		host.click("Today's menu");
		for (int i = 0; i < 3; i++) {
			// Three steps back stay in the newborn stage, so the day shown has no menu either.
			host.click(host.current.findViewById(R.id.button_prev_area));
		}
		host.pick(R.id.button_add);
		// Neither the negative nor the positive answer may leave a further dialog open or add any
		// product.
		host.answer(AlertDialog.BUTTON_NEGATIVE);
		assertNull(AppHost.dialogText());
		host.pick(R.id.button_add);
		host.answer(AlertDialog.BUTTON_POSITIVE);
		assertNull(AppHost.dialogText());
		assertTrue(NestleDAO.getShoppingProducts().isEmpty());
	}

	@Test
	public void mealRowOpensItsRecipesAndARecipeItsDetail() {
		ListView meals = host.list(R.id.list);
		host.click(meals, 1);
		assertTrue(host.fragment() instanceof TodayMenuMealsFragment);
		ListView recipes = host.list(R.id.list);
		assertEquals(2, recipes.getAdapter().getCount());
		assertEquals("Pumpkin and potato puree", ((TextView) recipes.getChildAt(0).findViewById(R.id.title)).getText().toString());

		host.click(recipes, 1);
		assertTrue(host.fragment() instanceof DetailFragment);
		ViewPager pager = (ViewPager) host.current.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void basketAndMenuAddMealsToTheShoppingList() {
		ListView meals = host.list(R.id.list);
		host.click(meals.getChildAt(1).findViewById(R.id.button_add));
		assertEquals("The meal was added to the shopping list.", ShadowToast.getTextOfLatestToast());
		// The basket twice: the five products of lunch with doubled amounts, such as 2 follow-on
		// milk and 200 g pumpkin.
		host.click(meals.getChildAt(1).findViewById(R.id.button_add));
		Map<String, Float> lunchTwice = shoppingList();
		assertEquals(5, lunchTwice.size());
		assertEquals(Float.valueOf(2), lunchTwice.get("Follow-on milk"));
		assertEquals(Float.valueOf(200), lunchTwice.get("g pumpkin"));
		assertEquals(Float.valueOf(1), lunchTwice.get("piece potato"));

		// "Week" adds the seven days of the menu
		host.pick(R.id.button_add);
		host.answer(AlertDialog.BUTTON_POSITIVE);
		Map<String, Float> week = shoppingList();
		// The week adds 13 follow-on milk and 300 g pumpkin on top of the two lunches, for 21
		// distinct products.
		assertEquals(Float.valueOf(2 + 13), week.get("Follow-on milk"));
		assertEquals(Float.valueOf(200 + 300), week.get("g pumpkin"));
		assertEquals(21, week.size());
	}

	@Test
	public void weeklyPlanningAndOneMealAreSentByEmail() throws Exception {
		host.pick(R.id.button_share);
		Intent planning = AppHost.sent();
		assertEquals(Intent.ACTION_SEND, planning.getAction());
		assertEquals("Menu for Lina", planning.getStringExtra(Intent.EXTRA_SUBJECT));
		// The planning is attached as a file, read back as UTF-8 text.
		File file = new File(((Uri) planning.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.startsWith("Weekly planning: toddler meals, 12 to 17 months, week 1\n"));
		assertTrue(text, text.contains("Day 3\n  breakfast: Growing-up milk and bread, Milk and rice cereal\n"));

		// Inside a meal the share item sends that meal's recipes as plain text instead.
		host.click(host.list(R.id.list), 1);
		host.pick(R.id.button_share);
		String meal = AppHost.sent().getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(meal, meal.startsWith("Lunch\nPumpkin and potato puree\n"));
		assertTrue(meal, meal.contains("\nVegetable and chicken mash\n"));
	}

	@Test
	public void theWeeklyPlanningDialogRestoredAfterTheProcessEndedCloses() {
		// The share item starts the planning download through the activity's menu callback.
		host.current.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, host.menu().findItem(R.id.button_share));
		// The system keeps the screens' state while the download runs, ends the process, and later restores them.
		Bundle state = new Bundle();
		// Saving state and destroying by reflection end the activity as the system would, without
		// finishing it.
		ReflectionHelpers.callInstanceMethod(host.current, "performSaveInstanceState", ClassParameter.from(Bundle.class, state));
		ReflectionHelpers.callInstanceMethod(host.current, "performDestroy");
		// The new activity is built from the same intent and restored from the saved state.
		host.current = Robolectric.buildActivity(NestleActivity.class, host.current.getIntent()).setup(state).get();
		AppHost.settle();
		// After settling, the restored planning loader fragment must have been removed.
		assertNull(((FragmentActivity) host.current).getSupportFragmentManager().findFragmentByTag(TodayMenuFragment.PlanningLoaderFragment.TAG));
	}
}
