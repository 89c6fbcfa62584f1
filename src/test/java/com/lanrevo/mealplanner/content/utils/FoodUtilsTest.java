/*
 * Checks three food helpers. The first is which daily menu a child gets on a given date, through
 * the child's stage on that date. The second is how ingredients and products are merged into
 * shopping-list rows in the local store. The third is how a recipe is written out as email text.
 * The menu and shopping tests call AppHost.refreshed first, and rows are read back through
 * NestleDAO after the adds.
 */
package com.lanrevo.mealplanner.content.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.backend.bean.Country;
import com.lanrevo.mealplanner.content.backend.bean.Product;
import com.lanrevo.mealplanner.content.backend.bean.Recipe;
import com.lanrevo.mealplanner.content.backend.bean.RecipeIngredient;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.content.local.bean.ShoppingProduct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class FoodUtilsTest {

	/** The first meal of the day's menu; the stand-in numbers it (menu * 10 + day) * 10 + meal type, day from 1. */
	private static long firstMeal(Child child, Date date) {
		List<Country.Stage> stages = BackendData.getData().getCountry().getStages();
		// The stage is looked up for the given date, not for today, so the same child can fall in
		// different stages across the checks.
		return FoodUtils.getDailyMenu(CountryUtils.getStageDescription(stages, child, date), child, date).getMeals().get(0).getId();
	}

	/**
	 * Menus of a stage repeat every 4 weeks of 7 days counted from the stage's first day. Stage 5 (12 months) has
	 * menus 13 to 16 for weeks 1 to 4, stage 4 (8 months) menus 9 to 12.
	 */
	@Test
	public void menuOfTheDayByStageWeekAndDay() throws Exception {
		AppHost.refreshed();
		Child child = new Child();
		child.setBirthDate(new GregorianCalendar(2023, 0, 10, 12, 0).getTimeInMillis());
		// Exactly twelve months old: first day of stage 5, week 1, day 1, so menu 13 and (13 * 10
		// + 1) * 10 + 1 = 1311.
		assertEquals(1311, firstMeal(child, new GregorianCalendar(2024, 0, 10, 18, 0).getTime()));
		// Nine days into the stage: week 2 (days 8 to 14), day 3, so menu 14 gives 1431.
		assertEquals(1431, firstMeal(child, new GregorianCalendar(2024, 0, 19, 18, 0).getTime()));
		// 27 days in: 27 = 3 * 7 + 6, so week 4, day 7, and menu 16 gives 1671.
		assertEquals(1671, firstMeal(child, new GregorianCalendar(2024, 1, 6, 18, 0).getTime()));
		// 30 days in falls in week 5, which wraps back to menu 13; 30 = 4 * 7 + 2 gives day 3, so
		// 1331.
		assertEquals(1331, firstMeal(child, new GregorianCalendar(2024, 1, 9, 18, 0).getTime()));
		// Eight months old: first day of stage 4, so menu 9, day 1, giving 911.
		assertEquals(911, firstMeal(child, new GregorianCalendar(2023, 8, 10, 18, 0).getTime()));
	}

	/**
	 * With a product name, the ingredient is linked to product 12 of that name; without one, it
	 * has no product and its row is named from unit and value.
	 */
	private static RecipeIngredient ingredient(String product, String unit, String value, float quantity) {
		RecipeIngredient ingredient = new RecipeIngredient();
		if (product != null) {
			Product bean = new Product();
			bean.setId(12L);
			bean.setName(product);
			ingredient.setIdProduct(12L);
			ingredient.setProduct(bean);
		}
		ingredient.setUnit(new RecipeIngredient.Unit(unit, 15f));
		ingredient.setValue(value);
		ingredient.setQuantity(quantity);
		return ingredient;
	}

	/** Ingredients are named by their product, else by unit and value; a name already listed has its amount added. */
	@Test
	public void shoppingListMergesRowsOfTheSameName() throws Exception {
		AppHost.refreshed();
		Recipe recipe = new Recipe();
		recipe.setIngredients(Arrays.asList(ingredient("Carrot puree jar", "jar", "carrot", 0.5f),
				ingredient(null, "g", "pumpkin", 100f), ingredient("Carrot puree jar", "jar", "carrot", 0.25f),
				ingredient(null, null, "water", 1f)));
		// The recipe is added twice, so every amount doubles: the carrot jar gets 2 * (0.5 + 0.25)
		// = 1.5, pumpkin 200 and water 2.
		FoodUtils.addToShoppingList(recipe);
		FoodUtils.addToShoppingList(recipe);
		Product product = new Product();
		product.setId(12L);
		product.setName("Carrot puree jar");
		// Adding the product on its own adds 1 to the row of the same name, taking it to 2.5.
		FoodUtils.addToShoppingList(product);
		// Names are compared case-sensitively: "G pumpkin" stays a separate row from "g pumpkin".
		NestleDAO.addShoppingProduct(new ShoppingProduct(-1, "G pumpkin", 1, false, false));

		// Sorted by name, so the string comparison does not depend on the order of the store.
		Map<String, Float> rows = new TreeMap<String, Float>();
		for (ShoppingProduct row : NestleDAO.getShoppingProducts()) {
			rows.put(row.getName(), row.getAmount());
		}
		// Water has no unit, so its row is named by the value alone.
		assertEquals("{Carrot puree jar=2.5, G pumpkin=1.0, g pumpkin=200.0, water=2.0}", rows.toString());
		assertEquals(4, NestleDAO.getShoppingProducts().size());
	}

	/** An ingredient without a quantity is written by its name alone. */
	@Test
	public void recipeForEmailListsAnIngredientWithoutQuantity() {
		new AppHost();
		Recipe recipe = new Recipe();
		recipe.setName("Pumpkin puree");
		recipe.setDurationPreparation(10);
		recipe.setDurationHeat(20);
		recipe.setDurationChilling(0);
		RecipeIngredient water = ingredient(null, null, "cooking water", 0f);
		// The quantity is set to null after building, so its line shows only the value, while the
		// pumpkin line shows 100.0 and no unit.
		water.setQuantity(null);
		recipe.setIngredients(Arrays.asList(ingredient(null, "g", "pumpkin", 100f), water));
		String text = FoodUtils.recipeToStringForEmail(AppHost.app(), recipe);
		assertTrue(text, text.contains("- 100.0 pumpkin\n- cooking water\n"));
	}
}
