/*
 * Converts the meal-planner beans (recipes, ingredients, intolerances, products, menus, daily
 * menus, meals and courses) to and from SQLite rows. Each toContentValues overload builds the
 * column map for an insert or update, and each getter builds a bean from the cursor's current row.
 * Child rows take their parent's id as a separate argument, so the caller must know the parent id
 * before writing a child. Boolean fields are written through DatabaseUtils.toInteger and read back
 * through DatabaseUtils.getBoolean.
 */
package com.lanrevo.mealplanner.content.backend;

import android.content.ContentValues;
import android.database.Cursor;

import com.generic.android.utils.DatabaseUtils;
import com.lanrevo.mealplanner.content.backend.bean.DailyMenu;
import com.lanrevo.mealplanner.content.backend.bean.MealCourse;
import com.lanrevo.mealplanner.content.backend.bean.MenuMeals;
import com.lanrevo.mealplanner.content.backend.bean.Menus;
import com.lanrevo.mealplanner.content.backend.bean.Product;
import com.lanrevo.mealplanner.content.backend.bean.Recipe;
import com.lanrevo.mealplanner.content.backend.bean.RecipeIngredient;
import com.lanrevo.mealplanner.content.backend.bean.RecipeIntolerances;

public final class DBOperations {

	/**
	 * Throws even when reached through reflection, so the class can only be used through its
	 * static methods.
	 */
	private DBOperations() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Writes every recipe column that getRecipe reads except id_product, which this method never
	 * puts into the map.
	 */
	static ContentValues toContentValues(final Recipe recipe) {
		final ContentValues values = new ContentValues();
		values.put("id_recipe", recipe.getId());
		values.put("name", recipe.getName());
		values.put("display_in_cook_book", DatabaseUtils.toInteger(recipe.getDisplayInCookBook()));
		values.put("is_custom", DatabaseUtils.toInteger(recipe.getCustom()));
		values.put("empty_recipe", DatabaseUtils.toInteger(recipe.getEmptyRecipe()));
		values.put("gender", recipe.getGender());
		values.put("duration_preparation", recipe.getDurationPreparation());
		values.put("duration_heat", recipe.getDurationHeat());
		values.put("duration_chilling", recipe.getDurationChilling());
		values.put("description", recipe.getDescription());
		values.put("milk_mention", recipe.getMilkMention());
		values.put("first_stage", recipe.getFirstStage());
		values.put("url_image", recipe.getUrlImage());
		values.put("updated_at", recipe.getUpdatedAt());
		return values;
	}

	/**
	 * A null cursor yields null instead of an exception. No call here moves the cursor, so the
	 * caller must position it on the wanted row first. The product id is read too, so its value
	 * depends on the query behind the cursor supplying an id_product column.
	 */
	public static Recipe getRecipe(final Cursor cursor) {
		if (cursor == null) {
			return null;
		}
		final Recipe recipe = new Recipe();
		recipe.setId(DatabaseUtils.getLong(cursor, "id_recipe"));
		recipe.setName(DatabaseUtils.getString(cursor, "name"));
		recipe.setDisplayInCookBook(DatabaseUtils.getBoolean(cursor, "display_in_cook_book"));
		recipe.setCustom(DatabaseUtils.getBoolean(cursor, "is_custom"));
		recipe.setEmptyRecipe(DatabaseUtils.getBoolean(cursor, "empty_recipe"));
		recipe.setGender(DatabaseUtils.getString(cursor, "gender"));
		recipe.setDurationPreparation(DatabaseUtils.getInteger(cursor, "duration_preparation"));
		recipe.setDurationHeat(DatabaseUtils.getInteger(cursor, "duration_heat"));
		recipe.setDurationChilling(DatabaseUtils.getInteger(cursor, "duration_chilling"));
		recipe.setDescription(DatabaseUtils.getString(cursor, "description"));
		recipe.setMilkMention(DatabaseUtils.getString(cursor, "milk_mention"));
		recipe.setFirstStage(DatabaseUtils.getString(cursor, "first_stage"));
		recipe.setUrlImage(DatabaseUtils.getString(cursor, "url_image"));
		recipe.setUpdatedAt(DatabaseUtils.getString(cursor, "updated_at"));
		recipe.setIdProduct(DatabaseUtils.getLong(cursor, "id_product"));
		return recipe;
	}

	/**
	 * Reads only the id_recipe column, without building a Recipe.
	 */
	public static Long getRecipeId(final Cursor cursor) {
		return DatabaseUtils.getLong(cursor, "id_recipe");
	}

	/**
	 * Builds a recipe-to-meal-type link row. The index comes first and the recipe second, so
	 * toContentValues(2L, 15L) gives id_recipe=15 and meal_type=2.
	 */
	static ContentValues toContentValues(final Long configMealIndex, final Long idRecipe) {
		final ContentValues values = new ContentValues();
		values.put("id_recipe", idRecipe);
		values.put("meal_type", configMealIndex);
		return values;
	}

	/**
	 * Reads back the meal_type column written by the two-Long toContentValues overload.
	 */
	static Long getConfigMealIndex(final Cursor cursor) {
		return DatabaseUtils.getLong(cursor, "meal_type");
	}

	/**
	 * The recipe id comes from the parameter, not from the ingredient bean.
	 */
	static ContentValues toContentValues(final RecipeIngredient ingredient, final Long idRecipe) {
		final ContentValues values = new ContentValues();
		values.put("id_recipe", idRecipe);
		values.put("id_product", ingredient.getIdProduct());
		// When the ingredient has no unit, unit_name and unit_value are left out of the map
		// entirely rather than written as null.
		if (ingredient.getUnit() != null) {
			values.put("unit_name", ingredient.getUnit().getName());
			values.put("unit_value", ingredient.getUnit().getValue());
		}
		values.put("is_divisible", DatabaseUtils.toInteger(ingredient.isDivisible()));
		values.put("quantity", ingredient.getQuantity());
		values.put("value", ingredient.getValue());
		return values;
	}

	static RecipeIngredient getRecipeIngredient(final Cursor cursor) {
		if (cursor == null) {
			return null;
		}
		final RecipeIngredient result = new RecipeIngredient();

		result.setIdProduct(DatabaseUtils.getLong(cursor, "id_product"));
		// A Unit is always constructed here, even for a row written without unit columns. A round
		// trip can therefore turn a null unit into a non-null Unit built from whatever those
		// columns hold.
		result.setUnit(new RecipeIngredient.Unit(DatabaseUtils.getString(cursor, "unit_name"),
				DatabaseUtils.getFloat(cursor, "unit_value")));
		result.setDivisible(DatabaseUtils.getBoolean(cursor, "is_divisible"));
		result.setQuantity(DatabaseUtils.getFloat(cursor, "quantity"));
		result.setValue(DatabaseUtils.getString(cursor, "value"));
		return result;
	}

	/**
	 * Stores the four intolerance flags (egg, gluten, peanut, cow milk) against the recipe id
	 * passed in, each converted through toInteger.
	 */
	static ContentValues toContentValues(final RecipeIntolerances intolerances, final Long recipeId) {
		final ContentValues values = new ContentValues();
		values.put("id_recipe", recipeId);
		values.put("egg", DatabaseUtils.toInteger(intolerances.getEgg()));
		values.put("gluten", DatabaseUtils.toInteger(intolerances.getGluten()));
		values.put("peanut", DatabaseUtils.toInteger(intolerances.getPeanut()));
		values.put("cow_milk", DatabaseUtils.toInteger(intolerances.getCowMilk()));
		return values;
	}

	/**
	 * Restores only the four flags; the recipe id column is not read back into the bean.
	 */
	static RecipeIntolerances getRecipeIntolerances(final Cursor cursor) {
		if (cursor == null) {
			return null;
		}
		final RecipeIntolerances result = new RecipeIntolerances();
		
		result.setEgg(DatabaseUtils.getBoolean(cursor, "egg"));
		result.setGluten(DatabaseUtils.getBoolean(cursor, "gluten"));
		result.setPeanut(DatabaseUtils.getBoolean(cursor, "peanut"));
		result.setCowMilk(DatabaseUtils.getBoolean(cursor, "cow_milk"));
		return result;
	}

	/**
	 * Writes thirteen columns, the same set getProduct reads, so a product survives a round trip
	 * field for field.
	 */
	static ContentValues toContentValues(final Product product) {
		final ContentValues values = new ContentValues();
		values.put("id_product", product.getId());
		values.put("name", product.getName());
		values.put("line_name", product.getLineName());
		values.put("gender", product.getGender());
		values.put("first_stage", product.getFirstStage());
		values.put("unit", product.getUnit());
		values.put("weight", product.getWeight());
		values.put("milk_mention", product.getMilkMention());
		values.put("line_speech", product.getLineSpeech());
		values.put("nutritional_benefits", product.getNutritionalBenefits());
		values.put("updated_at", product.getUpdatedAt());
		values.put("url_image", product.getUrlImage());
		values.put("url_discount", product.getUrlDiscount());
		return values;
	}

	static Product getProduct(final Cursor cursor) {
		if (cursor == null) {
			return null;
		}
		final Product product = new Product();
		product.setId(DatabaseUtils.getLong(cursor, "id_product"));
		product.setName(DatabaseUtils.getString(cursor, "name"));
		product.setLineName(DatabaseUtils.getString(cursor, "line_name"));
		product.setGender(DatabaseUtils.getString(cursor, "gender"));
		product.setFirstStage(DatabaseUtils.getString(cursor, "first_stage"));
		product.setUnit(DatabaseUtils.getString(cursor, "unit"));
		// Weight is stored and read as a float, unlike the Long and String columns around it.
		product.setWeight(DatabaseUtils.getFloat(cursor, "weight"));
		product.setMilkMention(DatabaseUtils.getString(cursor, "milk_mention"));
		product.setLineSpeech(DatabaseUtils.getString(cursor, "line_speech"));
		product.setNutritionalBenefits(DatabaseUtils.getString(cursor, "nutritional_benefits"));
		product.setUpdatedAt(DatabaseUtils.getString(cursor, "updated_at"));
		product.setUrlImage(DatabaseUtils.getString(cursor, "url_image"));
		product.setUrlDiscount(DatabaseUtils.getString(cursor, "url_discount"));
		return product;
	}

	/**
	 * The stage name is stored under the column stage, where getMenus reads it back.
	 */
	static ContentValues toContentValues(final Menus menus) {
		final ContentValues values = new ContentValues();
		values.put("id_menu", menus.getId());
		values.put("week", menus.getWeek());
		values.put("stage", menus.getStageName());
		values.put("updated_at", menus.getUpdatedAt());
		return values;
	}

	static Menus getMenus(final Cursor cursor) {
		if (cursor == null) {
			return null;
		}
		final Menus menus = new Menus();
		menus.setId(DatabaseUtils.getLong(cursor, "id_menu"));
		// The week is read as an Integer, while the menu id uses Long.
		menus.setWeek(DatabaseUtils.getInteger(cursor, "week"));
		menus.setStageName(DatabaseUtils.getString(cursor, "stage"));
		menus.setUpdatedAt(DatabaseUtils.getString(cursor, "updated_at"));
		return menus;
	}

	/**
	 * The daily-menu id is taken from the bean and the owning menu id from the parameter.
	 */
	static ContentValues toContentValues(final DailyMenu dailyMenu, final Long idMenus) {
		final ContentValues values = new ContentValues();
		values.put("id_daily_menu", dailyMenu.getId());
		values.put("id_menu", idMenus);
		return values;
	}

	/**
	 * Only the id is restored; the id_menu column written by toContentValues is not read back.
	 */
	static DailyMenu getDailyMenu(final Cursor cursor) {
		if (cursor == null) {
			return null;
		}
		final DailyMenu dailyMenu = new DailyMenu();
		// the daily menu id is read from the row id column
		dailyMenu.setId(DatabaseUtils.getLong(cursor, "_id"));
		return dailyMenu;
	}

	/**
	 * The owning daily-menu id is written from the parameter. getMenuMeals never reads it back, so
	 * a loaded MenuMeals carries only its id, type and update time.
	 */
	static ContentValues toContentValues(final MenuMeals menuMeals, final Long idDailyMenu) {
		final ContentValues values = new ContentValues();
		values.put("id_meal", menuMeals.getId());
		values.put("id_daily_menu", idDailyMenu);
		values.put("meal_type", menuMeals.getType());
		values.put("updated_at", menuMeals.getUpdatedAt());
		return values;
	}

	static MenuMeals getMenuMeals(final Cursor cursor) {
		if (cursor == null) {
			return null;
		}
		final MenuMeals menuMeals = new MenuMeals();
		menuMeals.setId(DatabaseUtils.getLong(cursor, "id_meal"));
		// The meal type is read as an Integer, matching the type passed to put in toContentValues.
		menuMeals.setType(DatabaseUtils.getInteger(cursor, "meal_type"));
		menuMeals.setUpdatedAt(DatabaseUtils.getString(cursor, "updated_at"));
		return menuMeals;
	}

	/**
	 * The parent meal id comes from the parameter, while the course id, recipe id, quantity and
	 * value come from the bean.
	 */
	static ContentValues toContentValues(final MealCourse mealCourse, final Long idMenuMeal) {
		final ContentValues values = new ContentValues();
		values.put("id_course", mealCourse.getId());
		values.put("id_meal", idMenuMeal);
		values.put("id_recipe", mealCourse.getIdRecipe());
		values.put("quantity", mealCourse.getQuantity());
		values.put("value", mealCourse.getValue());
		return values;
	}

	/**
	 * Unlike getMenuMeals, this reader restores the parent id (id_meal) along with the course's
	 * own fields.
	 */
	static MealCourse getMenuCourse(final Cursor cursor) {
		if (cursor == null) {
			return null;
		}
		final MealCourse mealCourse = new MealCourse();
		mealCourse.setId(DatabaseUtils.getLong(cursor, "id_course"));
		mealCourse.setIdMeal(DatabaseUtils.getLong(cursor, "id_meal"));
		mealCourse.setIdRecipe(DatabaseUtils.getLong(cursor, "id_recipe"));
		mealCourse.setQuantity(DatabaseUtils.getFloat(cursor, "quantity"));
		mealCourse.setValue(DatabaseUtils.getString(cursor, "value"));
		return mealCourse;
	}

}
