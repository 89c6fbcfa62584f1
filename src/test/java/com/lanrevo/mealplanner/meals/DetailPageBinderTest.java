/*
 * Binds a hand-built recipe to a detail page and checks how ingredient amounts are written.
 * Quantities 0.25, 0.5 and 0.75 become fractions; 1.5 becomes 1 and 2 stays 2, so other amounts
 * lose their fractional part. ShoppingProduct.toString follows the same rule, and an ingredient
 * whose unit has no name or value and no quantity shows its name alone.
 */
package com.lanrevo.mealplanner.meals;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.content.backend.bean.Recipe;
import com.lanrevo.mealplanner.content.backend.bean.RecipeIngredient;
import com.lanrevo.mealplanner.content.local.bean.ShoppingProduct;
import com.lanrevo.mealplanner.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetailPageBinderTest {

	/**
	 * Quarter, half and three quarters show as fractions, other amounts as their whole part, on the recipe page and
	 * on the shopping list alike.
	 */
	@Test
	public void ingredientAmountsShowAsFractions() throws Exception {
		AppHost.refreshed();
		float[] amounts = {0.25f, 0.5f, 0.75f, 1.5f, 2f};
		List<RecipeIngredient> ingredients = new ArrayList<RecipeIngredient>();
		StringBuilder shopping = new StringBuilder();
		for (float amount : amounts) {
			RecipeIngredient ingredient = new RecipeIngredient();
			ingredient.setUnit(new RecipeIngredient.Unit("cup", 1f));
			ingredient.setValue("rice");
			ingredient.setQuantity(amount);
			ingredients.add(ingredient);
			// The same amount goes into a shopping product, so both formats are checked with one
			// list of values.
			shopping.append(new ShoppingProduct(-1, "rice", amount, false, false)).append(", ");
		}
		RecipeIngredient water = new RecipeIngredient();
		// Unit name and value are null and no quantity is set, which yields the bare line "-
		// water".
		water.setUnit(new RecipeIngredient.Unit(null, null));
		water.setValue("water");
		ingredients.add(water);
		Recipe recipe = new Recipe();
		recipe.setName("Rice");
		recipe.setDurationPreparation(5);
		recipe.setDurationHeat(0);
		recipe.setDurationChilling(0);
		recipe.setIngredients(ingredients);

		DetailPageBinder binder = new DetailPageBinder(5);
		View page = binder.newPage(new FrameLayout(AppHost.app()));
		// The page is built from a fresh FrameLayout parent and bound with the content derived
		// from the recipe, without any activity.
		binder.bindPage(page, Detail.Content.get(recipe));
		View row = ((ViewGroup) page.findViewById(R.id.info)).getChildAt(0);
		assertEquals("- 1/4 cup rice\n- 1/2 cup rice\n- 3/4 cup rice\n- 1 cup rice\n- 2 cup rice\n- water\n",
				((TextView) row.findViewById(R.id.info)).getText().toString());
		assertEquals("1/4 rice, 1/2 rice, 3/4 rice, 1 rice, 2 rice, ", shopping.toString());
		// With the first boolean true, the product prints its name only and the amount 1 is left
		// out.
		assertEquals("Baby milk", new ShoppingProduct(-1, "Baby milk", 1, true, false).toString());
	}
}
