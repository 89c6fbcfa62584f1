package com.lanrevo.mealplanner.content.utils;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import com.generic.android.utils.DateUtils;
import com.lanrevo.mealplanner.content.backend.BackendDAO;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.backend.bean.Country;
import com.lanrevo.mealplanner.content.backend.bean.DailyMenu;
import com.lanrevo.mealplanner.content.backend.bean.Menus;
import com.lanrevo.mealplanner.content.backend.bean.Product;
import com.lanrevo.mealplanner.content.backend.bean.Recipe;
import com.lanrevo.mealplanner.content.backend.bean.RecipeIngredient;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.content.local.bean.ShoppingProduct;
import com.lanrevo.mealplanner.library.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Utils to handle food-related data: recipes, menus, products, etc.
 */
public final class FoodUtils {

	/**
	 * Approximate amount of milliseconds per day.
	 */
	private static final int NUMBER_APPROXIMATE_MILLISECONDS_IN_DAY = 1000 * 60 * 60 * 24;
	/**
	 * A month is taken as exactly 4 weeks, so menus repeat every 28 days.
	 */
	private static final int NUMBER_DAYS_IN_WEEK = 7;
	private static final int NUMBER_WEEKS_IN_MONTH = 4;

	private FoodUtils() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns the String representation of receipt ready for export.
	 *
	 * @param r instance of receipt
	 * @return string representation
	 */
	public static String recipeToStringForEmail(Context context, Recipe r) {
		if (r == null) {
			return null;
		}

		StringBuilder builder = new StringBuilder(r.getName());
		builder.append("\n\n");

		// Types other than recipe and product produce null.
		if (r.isRecipe()) {
			// Zero durations are left out.
			if (r.getDurationHeat() != 0) {
				builder.append(context.getString(R.string.recipes_detail_cook)).append(": ")
						.append(r.getDurationHeat()).append(" ").append(context.getString(R.string.quantity_short_minutes))
						.append("\n");
			}
			if (r.getDurationPreparation() != 0) {
				builder.append(context.getString(R.string.recipes_detail_duration)).append(": ")
						.append(r.getDurationPreparation()).append(" ").append(context.getString(R.string.quantity_short_minutes))
						.append("\n");
			}
			if (r.getDurationChilling() != 0) {
				builder.append(context.getString(R.string.recipes_detail_fresh)).append(": ")
						.append(r.getDurationChilling()).append(" ").append(context.getString(R.string.quantity_short_minutes))
						.append("\n");
			}

			builder.append("\n");
			builder.append(context.getString(R.string.recipe_detail_ingredients_title)).append("\n\n");
			if (r.hasIngredients()) {
				for (RecipeIngredient ingredient : r.getIngredients()) {
					builder.append("- ");

					if (ingredient.getQuantity() != null && ingredient.getQuantity() > 0) {
						builder.append(ingredient.getQuantity()).append(" ");
					}
					builder.append(ingredient.getValue()).append("\n");
				}
			}

			builder.append("\n");

			String instruction = r.getDescription();
			if (!TextUtils.isEmpty(instruction)) {
				// fromHtml turns the markup into plain text for the mail body.
				builder.append(context.getString(R.string.recipe_detail_title)).append("\n\n")
						.append(Html.fromHtml(instruction));
			}

			return builder.toString();
		} else if (r.isProduct()) {

			// A product entry carries its product in the first ingredient; an empty ingredient
			// list throws.
			RecipeIngredient ingredient = r.getIngredients().get(0);
			if (ingredient.getProduct() != null) {
				builder.append(productToStringForEmail(context, ingredient.getProduct()));
				return builder.toString();
			}

			return null;
		}

		return null;
	}

	/**
	 * Returns the String representation of product ready for export.
	 *
	 * @param p instance of product
	 * @return string representation
	 */
	public static String productToStringForEmail(Context context, Product p) {
		StringBuilder builder = new StringBuilder();

		String lineSpeech = p.getLineSpeech();
		if (!TextUtils.isEmpty(lineSpeech)) {
			builder.append(Html.fromHtml(lineSpeech));
		}

		String benefits = p.getNutritionalBenefits();
		if (!TextUtils.isEmpty(benefits)) {
			builder.append(context.getString(R.string.recipe_detail_benefits_title)).append("\n\n");
			builder.append(Html.fromHtml(benefits));
		}
		return builder.toString();
	}

	/**
	 * Add all recipe's ingredients to the shopping list to produce all necessary ingredients using the additional ingredient's
	 * quantity
	 */
	public static void addToShoppingList(Recipe recipe) {
		if (recipe.hasIngredients()) {

			List<ShoppingProduct> ingredients = new ArrayList<ShoppingProduct>();
			for (RecipeIngredient ingredient : recipe.getIngredients()) {

				// A missing product id is stored as -1. A missing quantity is stored as 0, which
				// toString prints with no amount.
				long productId = (ingredient.getIdProduct() == null) ? -1 : ingredient.getIdProduct();
				float amount = (ingredient.getQuantity() == null) ? 0 : ingredient.getQuantity();
				// The product name is preferred. Otherwise the name is unit then value, e.g. "g"
				// and "flour" give "g flour"; it may end up empty.
				StringBuilder name = new StringBuilder();

				if (ingredient.getProduct() != null) {
					name.append(ingredient.getProduct().getName());
				} else if (ingredient.getUnit() != null) {
					if (!TextUtils.isEmpty(ingredient.getUnit().getName())) {
						name.append(ingredient.getUnit().getName()).append(" ");
					}
					if (!TextUtils.isEmpty(ingredient.getValue())) {
						name.append(ingredient.getValue());
					}
				}

				ingredients.add(new ShoppingProduct(productId, name.toString(), amount, false, false));
			}

			// One store call per recipe; nothing here merges with items already on the list.
			NestleDAO.addShoppingProducts(ingredients);
		}
	}

	/**
	 * Add all recipes' ingredients to the shopping list to produce all necessary ingredients using the additional ingredients'
	 * quantities
	 */
	public static void addToShoppingList(List<Recipe> recipes) {
		for (Recipe recipe : recipes) {
			addToShoppingList(recipe);
		}
	}

	/**
	 * Add product to the shopping list with quantity 1
	 */
	public static void addToShoppingList(Product product) {
		long productId = (product.getId() == null) ? -1 : product.getId();
		// Amount 1.0f is printed as "1 " before the name.
		NestleDAO.addShoppingProduct(new ShoppingProduct(productId, product.getName(), 1.0f, false, false));
	}

	// true when both recipes and menus are available
	public static boolean isReadyForRecipesAndMenus() {
		BackendDAO backend = BackendData.getData().getDAO();
		return (backend.getAllRecipesCount() > 0) && (backend.getAllMenusCount() > 0);
	}

	public static Menus getWeeklyMenus(int week, int stage) {
		return BackendData.getData().getDAO().getMenus(week, stage);
	}

	public static Menus getWeeklyMenus(Country.Stage stage, Child child, Date date) {
		Date stageStartDate = CountryUtils.getStageStartDate(stage, child);
		// Week numbers run 1 to 4.
		int weekNumber = getWeekOfMonthBetween(stageStartDate, date) + 1;
		// The stage name must be numeric. Unlike getStageIndex, parseInt throws
		// NumberFormatException here instead of falling back to 0.
		return getWeeklyMenus(weekNumber, Integer.parseInt(stage.getName()));
	}

	public static DailyMenu getDailyMenu(Country.Stage stage, Child child, Date date) {
		Date stageStartDate = CountryUtils.getStageStartDate(stage, child);
		// weeks are counted starting from 1
		int weekNumber = getWeekOfMonthBetween(stageStartDate, date) + 1;
		// get menu for whole week
		Menus menus = getWeeklyMenus(weekNumber, Integer.parseInt(stage.getName()));
		// check if get something
		if (menus == null)
			return null;
		// get day of week as number between 0 and 6
		int dayOfWeek = getDayOfWeekBetween(stageStartDate, date);
		// Index 0 to 6, so the week must hold seven daily menus or get throws.
		return menus.getDailyMenus().get(dayOfWeek);
	}

	/**
	 * Get approximate age of specified object in days from specified date
	 *
	 * @param from    date for now
	 * @param forDate date of an object
	 * @return approximate age of an object in days
	 */
	private static int getApproximateAgeInDays(Date from, Date forDate) {
		if ((from == null) || (forDate == null)) {
			// Null dates are rejected.
			throw new IllegalArgumentException("Dates must not be null");
		}

		long fromTime = DateUtils.pickFirstTime(from.getTime(), forDate.getTime());
		long forTime = DateUtils.pickLastTime(from.getTime(), forDate.getTime());

		// Whole 24-hour days, rounded down, e.g. 47 hours gives 1.
		return (int) ((forTime - fromTime) / NUMBER_APPROXIMATE_MILLISECONDS_IN_DAY);
	}

	/**
	 * @param from    date for now
	 * @param forDate date of an object
	 * @return approximate amount of weeks between two dates
	 */
	public static int getWeekOfMonthBetween(Date from, Date forDate) {
		int days = getApproximateAgeInDays(from, forDate);
		int weeks = days / NUMBER_DAYS_IN_WEEK;
		// E.g. 45 days is 6 weeks, giving 2 (week number 3); 30 days gives 4 weeks and wraps to 0.
		return weeks % NUMBER_WEEKS_IN_MONTH;
	}

	/**
	 * @param from    date for now
	 * @param forDate date of an object
	 * @return day of week counting from 0 till 6 inclusively
	 */
	private static int getDayOfWeekBetween(Date from, Date forDate) {
		int days = getApproximateAgeInDays(from, forDate);
		// E.g. 45 days gives day 3.
		return days % NUMBER_DAYS_IN_WEEK;
	}
}
