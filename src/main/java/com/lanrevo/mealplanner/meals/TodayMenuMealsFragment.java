/*
 * Lists the recipes of one menu meal, loads them in the background through a loader, and lets the
 * user open a recipe in a detail pager or share the whole menu by email. Title, meal id and child
 * name arrive in the arguments bundle set by instantiate, and the getters read them back with
 * fallbacks. The loader starts only when a meal id is present, and its result fills the shared
 * recipe adapter. Click handling, the email text and the shopping-list conversion all read their
 * recipes from that adapter.
 */
package com.lanrevo.mealplanner.meals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lanrevo.mealplanner.NestleBaseFragment;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.backend.bean.Recipe;
import com.lanrevo.mealplanner.content.backend.bean.RecipeIngredient;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.bean.ShoppingProduct;
import com.lanrevo.mealplanner.content.utils.FoodUtils;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.utils.IntentUtils;

import java.util.ArrayList;
import java.util.List;

public class TodayMenuMealsFragment extends NestleBaseFragment implements LoaderManager.LoaderCallbacks<List<Recipe>> {
	private static final int EMAIL_SEND_CODE = 1;
	public static final String EXTRA_TITLE = "TodayMenu.Meals.Title";
	public static final String EXTRA_MEALS_ID = "TodayMenu.Meals.MealsID";
	public static final String EXTRA_CHILD_NAME = "TodayMenu.Meals.ChildName";
	/**
	 * Sentinel meaning no meal id was passed, so nothing is loaded.
	 */
	private static final long NO_MENU_MEALS = -1L;

	public static TodayMenuMealsFragment instantiate(Bundle arguments) {
		TodayMenuMealsFragment f = new TodayMenuMealsFragment();
		f.setArguments(arguments);
		return f;
	}

	public String getTitle() {
		Bundle args = getArguments();
		return args == null ? null : args.getString(EXTRA_TITLE);
	}

	public long getMenuMealId() {
		Bundle args = getArguments();
		// Falls back to -1 both when there are no arguments and when the key is absent.
		return args == null ? NO_MENU_MEALS : args.getLong(EXTRA_MEALS_ID, NO_MENU_MEALS);
	}

	public String getChildName() {
		Bundle args = getArguments();
		return args == null ? null : args.getString(EXTRA_CHILD_NAME);
	}

	public int getDefaultStageId() {
		Bundle args = getArguments();
		return args == null ? 0 : args.getInt(DetailFragment.EXTRA_DEFAULT_STAGE_ID, 0);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Example: meal id 42 gives "/menu/meals/42", and a missing id gives "/menu/meals/-1".
		String vTag = "/menu/meals/" + getMenuMealId();
		getGaTracker().tagScreen(vTag);
	}

	private String title;
	private RecipeArrayAdapter recipeAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Cached before super.onCreate so getTitleString already has a value while the parent's
		// onCreate runs.
		title = getTitle();
		super.onCreate(savedInstanceState);
		recipeAdapter = new RecipeArrayAdapter(getActivity(), BackendData.getData().getCountry());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		ListView coursesList = (ListView)v.findViewById(R.id.list);
		long menuMealsId = getMenuMealId();
		// Without a meal id the list gets no adapter or click listener and stays empty.
		if (menuMealsId != NO_MENU_MEALS) {
			startLoader(menuMealsId);
			coursesList.setAdapter(recipeAdapter);
			coursesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					launchDetailedView(position);
				}
			});
		}
		return v;
	}

	private void launchDetailedView(int position) {
		Recipe selected = recipeAdapter.getItem(position);
		// Placeholder entries are ignored, so tapping them opens nothing.
		if (!selected.getEmptyRecipe()) {
			// list of recipes for the detail pager view
			ArrayList<Long> recipeIds = new ArrayList<Long>();
			// The pager receives every adapter id in list order; for ids 5, 9, 12 and a tap at
			// position 1, it starts at 9 with ids [5, 9, 12].
			for (int i = 0, count = recipeAdapter.getCount(); i < count; i++)
				recipeIds.add(recipeAdapter.getItemId(i));
			long[] ids = new long[recipeIds.size()];
			for (int i = 0; i < ids.length; i++)
				ids[i] = recipeIds.get(i);
			// launch detailed view
			Bundle detailArgs = new Bundle();
			detailArgs.putString(DetailFragment.EXTRA_ITEM_TYPE, Recipe.class.getSimpleName());
			detailArgs.putLong(DetailFragment.EXTRA_START_ITEM_ID, recipeAdapter.getItemId(position));
			detailArgs.putLongArray(DetailFragment.EXTRA_ITEM_IDS, ids);
			fragmentController.addFragmentToStack(DetailFragment.instantiate(detailArgs), null);
		}
	}

	private void addMenuToShoppingList(boolean addToCart) {
		List<Recipe> recipes = recipeAdapter.getItems();
		for (Recipe recipe : recipes) {
			List<RecipeIngredient> ingredients = recipe.getIngredients();
			for (RecipeIngredient ingredient : ingredients) {
				// A missing product id becomes -1 and a missing quantity becomes 0, so unboxing
				// never hits null.
				long idProduct = ingredient.getIdProduct() == null ? -1 : ingredient.getIdProduct();
				float quantity = ingredient.getQuantity() == null ? 0f : ingredient.getQuantity();
				StringBuilder sb = new StringBuilder();
				// The product name wins; otherwise unit name plus value is used, for example unit
				// "cup" and value "2" give "cup 2", and with neither present the name is empty.
				if (ingredient.getProduct() != null)
					sb.append(ingredient.getProduct().getName());
				else if (ingredient.getUnit() != null) {
					if (!TextUtils.isEmpty(ingredient.getUnit().getName()))
						sb.append(ingredient.getUnit().getName()).append(" ");
					if (!TextUtils.isEmpty(ingredient.getValue()))
						sb.append(ingredient.getValue());
				}
				// Each ingredient is stored with its own call, one per ingredient of every recipe.
				NestleDAO.addShoppingProduct(new ShoppingProduct(idProduct, sb.toString(), quantity, false, false));
			}
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.generic_list_layout;
	}

	@Override
	public String getTitleString() {
		return title;
	}

	private void startLoader(long menuMeal) {
		Bundle args = new Bundle();
		args.putLong(EXTRA_MEALS_ID, menuMeal);
		// restartLoader discards any loader already under id 0, so a new meal id always triggers a
		// fresh load.
		getLoaderManager().restartLoader(0, args, this);
	}

	@Override
	public Loader<List<Recipe>> onCreateLoader(int id, Bundle args) {
		long menuMealId = args == null ? NO_MENU_MEALS : args.getLong(EXTRA_MEALS_ID, NO_MENU_MEALS);
		AsyncTaskLoader<List<Recipe>> loader = new AsyncTaskLoader<List<Recipe>>(getActivity()) {
			@Override
			public List<Recipe> loadInBackground() {
				return BackendData.getData().getDAO().getRecipesByMenuMeal(menuMealId);
			}
		};
		// AsyncTaskLoader does not begin loading on its own here, so forceLoad is what actually
		// starts the background query.
		loader.forceLoad();
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<List<Recipe>> loader, List<Recipe> data) {
		recipeAdapter.setItems(data);
	}

	@Override
	public void onLoaderReset(Loader<List<Recipe>> loader) {
		// Clears the adapter so it stops holding data from the reset loader.
		recipeAdapter.setItems(null);
	}

	// ActionBar stuff
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.generic_edit, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.button_share).setEnabled(true).setVisible(true);
		// The shared generic_edit menu is reused, showing only share and hiding edit.
		menu.findItem(R.id.button_edit).setEnabled(false).setVisible(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed;
		if (item.getItemId() == R.id.button_share) {
			shareViaEmail();
			consumed = true;
		} else {
			consumed = super.onOptionsItemSelected(item);
		}
		return consumed;
	}

	private void shareViaEmail() {
		String childName = getChildName();
		// The child name is inserted into the subject format even when it is null.
		String subject = getString(R.string.todaymenu_send_menu_subject_fmt, childName);
		String message = title + '\n';
		List<Recipe> recipes = recipeAdapter.getItems();
		for (Recipe recipe : recipes) {
			String recipeString = FoodUtils.recipeToStringForEmail(getActivity(), recipe);
			// Recipes whose text comes back null add nothing to the body.
			message += recipeString == null ? "" : recipeString;
		}
		message += '\n' + getString(R.string.todaymenu_message_bloat_text) + '\n';
		Intent intent = IntentUtils.getStartEmail(subject, message);
		// The request code lets onActivityResult recognise the return from the email app.
		startActivityForResult(intent, EMAIL_SEND_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == EMAIL_SEND_CODE && resultCode == Activity.RESULT_OK) {
			// An analytics event is sent only when the email activity reports RESULT_OK.
			getGaTracker().sendEvent("data", "add_to_cart", null, null);
		}
	}
}
