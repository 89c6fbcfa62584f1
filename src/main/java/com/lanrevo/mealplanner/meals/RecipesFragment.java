/*
 * Shows a recipe browser that switches between a flat recipe list and category lists for meals or
 * stages, with a stack of State entries for in-fragment back navigation. Tab clicks, category
 * clicks, typing in the search field and the initial arguments all go through setState, which
 * rearranges the stack and then calls setViewMode. setViewMode swaps the visible list, silently
 * syncs tabs, title and search text, and for recipe results schedules the shared SearchRunnable.
 * The runnable restarts a loader keyed by mode, onCreateLoader picks the matching DAO query, and
 * finished cursors go to the recipe adapter. onCreateView must run before any state change,
 * because setViewMode uses the views it finds.
 */
package com.lanrevo.mealplanner.meals;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.generic.android.utils.ExtraTextUtils;
import com.hb.android.views.PinnedSectionListView;
import com.lanrevo.mealplanner.NestleBaseFragment;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.backend.bean.Country;
import com.lanrevo.mealplanner.content.backend.bean.Recipe;
import com.lanrevo.mealplanner.fragment_control_interfaces.OnKeyEventListener;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.utils.UIUtils;

import java.util.List;
import java.util.Stack;

public class RecipesFragment extends
		NestleBaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * MODE_LIST (-1) doubles as the "no category" value for idCategory and as the loader id for
	 * the unfiltered query.
	 */
	public static final int MODE_LIST = -1;
	public static final int MODE_MEALS = 0;
	public static final int MODE_STAGES = 1;
	public static final int MODE_ALL = 2;

	public static final String EXTRA_MODE = "Recipes.Mode";
	public static final String EXTRA_CATEGORY = "Recipes.Category";

	/**
	 * Loader argument key, only put when the search text is non-empty, so onCreateLoader sees null
	 * otherwise.
	 */
	private static final String EXTRA_SEARCH_QUERY = "Recipes.Search";

	/**
	 * Navigation history: the top entry is what is shown, and the bottom entry is the all-recipes
	 * root when the tab path has created it.
	 */
	private final Stack<State> states = new Stack<State>();
	private final Handler handler = new Handler();
	/**
	 * A single reused runnable, so handler.removeCallbacks can cancel whichever load is still
	 * pending before a new one is scheduled.
	 */
	private final SearchRunnable postLoader = new SearchRunnable();

	private TextViewChanger searchFieldChanger;
	private PinnedSectionListView recipeList;
	private RecipeCursorAdapter recipeAdapter;
	private ListView categoriesList;
	private View emptyView;

	private CompoundButtonChecker tabMealsChecker;
	private CompoundButtonChecker tabStagesChecker;

	private Country country;

	/**
	 * Milliseconds a non-empty search waits before loading, so fast typing restarts the loader
	 * once instead of on every key.
	 */
	private static final int SEARCH_DELAY = 500;

	public static RecipesFragment instantiate(Bundle params) {
		RecipesFragment fragment = new RecipesFragment();
		fragment.setArguments(params);
		return fragment;
	}

	public int getModeId() {
		Bundle args = getArguments();
		// Falls back to MODE_LIST both when there are no arguments and when the key is missing.
		return args != null ? args.getInt(EXTRA_MODE, MODE_LIST) : MODE_LIST;

	}

	public int getCategoryId() {
		Bundle args = getArguments();
		// Uses MODE_LIST (-1) as the default, which setState reads as "no category chosen".
		return args != null ? args.getInt(EXTRA_CATEGORY, MODE_LIST) : MODE_LIST;
	}

	@Override
	public void onResume() {
		super.onResume();
		getGaTracker().tagScreen("/menu/recipes");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached for building the category lists in showCategories; the recipe adapter does its
		// own country lookup in onCreateView.
		country = BackendData.getData().getCountry();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		EditText searchField = (EditText) view.findViewById(R.id.input_text_search);
		recipeList = (PinnedSectionListView) view.findViewById(R.id.list);
		categoriesList = (ListView) view.findViewById(R.id.categories);
		emptyView = view.findViewById(R.id.empty);
		CompoundButton tabMealsButton = (CompoundButton) view.findViewById(R.id.tab_meals);
		CompoundButton tabStagesButton = (CompoundButton) view.findViewById(R.id.tab_stages);

		// set UI according to feature toggle
		if (false == getResources().getBoolean(R.bool.has_products)) {
			tabMealsButton.setVisibility(View.GONE);
		}

		// Back first unwinds an in-fragment state. Only when fewer than two entries remain does it
		// fall through to the controller's back stack. Keys other than back return false and pass
		// on.
		fragmentController.setOnKeyEventListener(new OnKeyEventListener() {
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				return KeyEvent.KEYCODE_BACK == keyCode
						&& (popState() || fragmentController.popBackStackImmediate());

			}
		});

		UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, searchField);
		searchFieldChanger = new TextViewChanger(searchField, new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// ignore
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Text changes before the stack is seeded are ignored. Each keystroke keeps the
				// current mode and category with the new text and passes uiSync false, so the
				// field being typed into is not rewritten. For example, with top (MODE_STAGES, 3),
				// typing "a" replaces that entry with (MODE_STAGES, 3, "a").
				if (!states.isEmpty()) {
					getGaTracker().sendEvent("search", "search", null, null);
					State state = RecipesFragment.this.states.peek();
					setState(state.idMode, state.idCategory, s, false);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// ignore
			}
		});

		searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					// Hides the soft keyboard whenever the search field loses focus.
					UIUtils.hideKeyboard(v);
				}
			}
		});

		recipeList.setEmptyView(emptyView);
		recipeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// Header rows are ignored. For an item, the detail screen gets the type name, the
				// tapped id and every id in the current result, so it can page beyond the tapped
				// row.
				if (!recipeAdapter.isHeader(position)) {
					Bundle detailParams = new Bundle();
					detailParams.putString(DetailFragment.EXTRA_ITEM_TYPE, Recipe
							.class.getSimpleName());
					detailParams.putLong(DetailFragment.EXTRA_START_ITEM_ID, recipeAdapter
							.getItemId(position));
					detailParams.putLongArray(DetailFragment.EXTRA_ITEM_IDS,
							recipeAdapter.gatherIds());
					RecipesFragment.this.fragmentController
							.addFragmentToStack(DetailFragment
									.instantiate(detailParams), null);
				}
			}
		});

		categoriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				RecipeCategoryAdapter.Item item = (RecipeCategoryAdapter.Item) adapter.getAdapter().getItem(position);
				// A null search with uiSync true clears the search field when a category is
				// opened.
				setState(item.getIdMode(), item.getIdCategory(), null, true);
			}
		});

		// Meals tab
		UIUtils.setStagedButtonColors(getActivity(), 0, tabMealsButton);
		UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, tabMealsButton);
		tabMealsChecker = new CompoundButtonChecker(tabMealsButton, new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				getGaTracker().tagScreen("/menu/recipes/by_meal");
				getAnalyticsHelper().trackRecipesSelectorMeals();
				setState(MODE_MEALS, MODE_LIST, null, true);
			}
		});

		// Stages tab
		UIUtils.setStagedButtonColors(getActivity(), 0, tabStagesButton);
		UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, tabStagesButton);
		tabStagesChecker = new CompoundButtonChecker(tabStagesButton, new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				getGaTracker().tagScreen("/menu/recipes/by_stage");
				getAnalyticsHelper().trackRecipesSelectorStages();
				setState(MODE_STAGES, MODE_LIST, null, true);
			}
		});

		recipeAdapter = new RecipeCursorAdapter(getActivity(), BackendData
				.getData().getCountry());
		// Enables colored titles on the binder before the adapter is attached to the list.
		recipeAdapter.setColoredTitles(true);
		recipeList.setAdapter(recipeAdapter);

		// Seeds the stack from the arguments only when it is empty. If the view is rebuilt while
		// this fragment instance and its stack survive, nothing is set here.
		if (states.isEmpty()) {
			setState(getModeId(), getCategoryId(), null, false);
		}

		return view;
	}

	private State peekState() {
		// Returns null rather than letting Stack.peek throw on an empty stack.
		return states.isEmpty() ? null : states.peek();
	}

	private boolean popState() {
		// Requires at least two entries so the bottom entry is never popped. The restored entry
		// goes straight to setViewMode, not setState, so the stack is not rearranged again. uiSync
		// true puts its search text back into the field.
		boolean success = states.size() >= 2;
		if (success) {
			states.pop();
			State prevState = states.peek();
			setViewMode(prevState.idMode, prevState.idCategory,
					prevState.search, true);
		}
		return success;
	}

	private void addState(int idMode, int idCategory, CharSequence search) {
		states.push(new State(idMode, idCategory, search));
	}

	private void replaceState(int idMode, int idCategory, CharSequence search) {
		// Callers use this only when a current state exists, because Stack.pop throws
		// EmptyStackException on an empty stack.
		states.pop();
		addState(idMode, idCategory, search);
	}

	/**
	 * Updates the stack for a requested view, then shows it. For example, on an empty stack,
	 * setState(MODE_STAGES, 4, null, false) pushes (LIST, LIST), (STAGES, LIST) and (STAGES, 4).
	 * Back then shows the stage list, then all recipes. Any other mode, such as MODE_ALL, leaves
	 * the stack unchanged and only updates the view.
	 */
	private void setState(int idMode, int idCategory, CharSequence search, boolean uiSync) {
		State currentState = this.peekState();
		if (idMode == RecipesFragment.MODE_LIST) {
			// The list mode replaces the top entry instead of pushing, so repeated list requests
			// never deepen the stack.
			getAnalyticsHelper().trackRecipesSelectorAll();
			if (currentState != null) {
				replaceState(idMode, idCategory, search);
			} else {
				addState(idMode, idCategory, search);
			}
		} else if (idMode == RecipesFragment.MODE_MEALS || idMode == RecipesFragment.MODE_STAGES) {
			// Starting from the root or from MODE_ALL, the tab's category list is pushed on top. A
			// requested category adds one more entry above it.
			if (currentState == null
					|| currentState.idMode == MODE_LIST
					|| currentState.idMode == MODE_ALL) {
				// upgrade from initial state: all recipes is the root
				if (currentState == null) {
					addState(MODE_LIST, MODE_LIST, null);
				}
				addState(idMode, MODE_LIST, null);
				if (idCategory != MODE_LIST) {
					addState(idMode, idCategory, search);
				}
			} else if (currentState != null
					&& currentState.idMode == idMode) {
				// same tab
				if (idCategory != MODE_LIST) {
					// Moving between categories of the same tab replaces the entry, so back
					// returns to the category list rather than the previous category.
					if (currentState.idCategory != MODE_LIST) {
						// category to category
						replaceState(idMode, idCategory, search);
					} else {
						// list to category
						addState(idMode, idCategory, search);
					}
				} else {
					// back to the category list, or to all recipes when already there
					states.pop();
					// When the top was already this tab's category list, the pop reveals the entry
					// beneath it and the view falls back to all recipes. When the top was a
					// category, the pop reveals this tab's list and categories are shown.
					if (currentState.idCategory == MODE_LIST) {
						idCategory = MODE_LIST;
						idMode = MODE_LIST;
					}
				}
			} else {
				// diff tab -> drop category state with diff root tab
				if (currentState.idCategory != MODE_LIST) {
					// When the other tab's category is open, that entry is dropped first. For
					// example, [root, (MEALS, LIST), (MEALS, 2)] plus a stages tap becomes [root,
					// (STAGES, LIST)].
					states.pop();
				}
				replaceState(idMode, idCategory, search);
			}
		}

        // Uses idMode and idCategory as possibly rewritten by the same-tab pop branch above.
        setViewMode(idMode, idCategory, search, uiSync);
    }

	/**
	 * Shows recipes for the list and all modes, or for any chosen category. For example,
	 * (MODE_STAGES, -1) shows the stage categories and (MODE_STAGES, 3) shows that stage's
	 * recipes.
	 */
	private void setViewMode(int idMode, int idCategory, CharSequence search, boolean uiSync) {
		// all recipes selected
		boolean showRecipes = idMode == RecipesFragment.MODE_LIST
				|| idMode == RecipesFragment.MODE_ALL
				|| idCategory != RecipesFragment.MODE_LIST;

		System.out.println("### showRecipes '" + showRecipes + "' idMode '" + idMode + "' idCategory '"
				+ idCategory + "' search '" + search + "' replaceSearch '" + uiSync + "'");

		// stop list progress
		recipeList.setEmptyView(showRecipes ? emptyView : null);
		// swap views
		recipeList.setVisibility(showRecipes ? View.VISIBLE : View.GONE);
		// The empty view is detached from the recipe list while categories are visible, so it
		// cannot show up over them.
		categoriesList.setVisibility(showRecipes ? View.GONE : View.VISIBLE);

		if (showRecipes) {
			recipeList.reset();
			startLoader(idMode, idCategory, search);
		} else {
			showCategories(idMode);
			// Hidden by hand, because once detached the list no longer controls its visibility.
			emptyView.setVisibility(View.GONE);
		}

		// update ui elements
		if (uiSync) {
			// Uses TextViewChanger's silent setText, so onTextChanged does not fire and call
			// setState again.
			searchFieldChanger.setText(search);
		}

		if (idMode == MODE_MEALS) {
			setTitleText(getString(showRecipes ? R.string.recipes_results_meal : R.string.recipes_category_meals));
			// Silent setChecked keeps the tab listeners from firing and pushing another state.
			tabMealsChecker.setChecked(true);
			tabStagesChecker.setChecked(false);
		} else if (idMode == MODE_STAGES) {
			setTitleText(getString(showRecipes ? R.string.recipes_results_stage : R.string.recipes_category_stages));
			tabMealsChecker.setChecked(false);
			tabStagesChecker.setChecked(true);
			// Stage analytics are sent only for unfiltered stage results, not while searching.
			if (showRecipes && TextUtils.isEmpty(search)) {
				getAnalyticsHelper().trackRecipesByStage(idCategory);
			}
		} else {
			tabMealsChecker.setChecked(false);
			tabStagesChecker.setChecked(false);
			setTitleText(getString(R.string.recipes_all));
		}
	}

	private void showCategories(int modeId) {
		// MODE_ALL leaves the current category adapter untouched.
		if (modeId == MODE_ALL) {
			return;
		}
		RecipeCategoryAdapter adapter = newCategoryAdapter();

		// Meal entries use the meal type as their category id. Any mode other than meals builds
		// the stage list.
		if (modeId == MODE_MEALS) {
			List<Country.Meal> items = country.getMeals();
			for (Country.Meal item : items) {
				if (!TextUtils.isEmpty(item.getName())) {
					RecipeCategoryAdapter.Item categoryItem = new RecipeCategoryAdapter.Item(ExtraTextUtils.capitalizeSentence(item.getName()), modeId, item.getType().intValue());
					adapter.add(categoryItem);
				}
			}
		} else {
			List<Country.Stage> stages = country.getStages();
			for (Country.Stage stage : stages) {
				// Entries with empty names are skipped. Stage ids come from parsing the stage name
				// as an integer, and Integer.valueOf throws NumberFormatException on a non-numeric
				// name.
				if (!TextUtils.isEmpty(stage.getDisplayName())) {
					RecipeCategoryAdapter.Item stageItem = new RecipeCategoryAdapter.Item(
							ExtraTextUtils.capitalizeSentence(stage.getDisplayName()),
							modeId,
							Integer.valueOf(stage.getName()).intValue());
					adapter.add(stageItem);
				}
			}
		}
		categoriesList.setAdapter(adapter);
	}

	@Override
	public int getLayoutId() {
		return R.layout.recipes_layout;
	}

	@Override
	public String getTitleString() {
		return getString(R.string.recipes_search_text);
	}

	private void startLoader(int idMode, int idCategory, CharSequence search) {
		// Cancels any load not yet run before reusing the runnable. For example, typing "a" then
		// "b" 100 ms apart leaves a single load 500 ms after "b".
		handler.removeCallbacks(postLoader);
		postLoader.set(idMode, idCategory, search);

		if (TextUtils.isEmpty(search)) {
			// An empty search still goes through the handler, so it runs on a later turn of the
			// main loop rather than inline.
			handler.post(postLoader);
		} else {
			handler.postDelayed(postLoader, SEARCH_DELAY);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int idMode, Bundle params) {
		// The loader id is the mode. A missing category falls back to 0, and an unknown id returns
		// null.
		final String search = params == null ? null : params.getString(EXTRA_SEARCH_QUERY);
		final int category = params == null ? 0 : params.getInt(EXTRA_CATEGORY, 0);
		System.out.println("### onCreateLoader search '" + search + "' category '"
				+ category + "' idMode '" + idMode + "'");

		switch (idMode) {
			case MODE_MEALS:
				// search and category are final so each anonymous loader can use them from its
				// background thread.
				return new CursorLoader(getActivity()) {
					@Override
					public Cursor loadInBackground() {
						return BackendData.getData().getDAO()
								.getRecipesByMeal(search, category);
					}
				};
			case MODE_STAGES:
				return new CursorLoader(getActivity()) {
					@Override
					public Cursor loadInBackground() {
						return BackendData.getData().getDAO()
								.getRecipesByStage(search, category);
					}
				};
			case MODE_LIST: // fall through
			case MODE_ALL:
				// SearchRunnable already maps MODE_ALL to MODE_LIST, so both modes run the
				// unfiltered search query through this case.
				return new CursorLoader(getActivity()) {
					@Override
					public Cursor loadInBackground() {
						return BackendData.getData().getDAO().getRecipes(search);
					}
				};
			default:
				return null;
		}

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		System.out.println("onLoadFinished " + data);
		recipeAdapter.changeCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		System.out.println("onLoaderReset " + null);
		// Drops the adapter's cursor, because the loader is releasing the data it delivered.
		recipeAdapter.changeCursor(null);
	}

    private RecipeCategoryAdapter newCategoryAdapter() {
	    return new RecipeCategoryAdapter(getActivity(), R.layout.recipe_category_item, R.id.text);
	}

	// ---Private Classes---
	private static class State {
		int idMode;
		int idCategory;
		CharSequence search;

		State(int idMode, int idCategory, CharSequence search) {
			this.idMode = idMode;
			this.idCategory = idCategory;
			this.search = search;
		}

		public String toString() {
			// Wraps the search in quotes, or prints null, so an empty search is distinguishable
			// from no search in logs.
			return ExtraTextUtils.format("(%d, %d, %s)", idMode, idCategory, (null == search ? null : '"' + search.toString() + '"'));
		}
	}

	/**
	 * Sets text without triggering its watcher by detaching it around setText. The one-argument
	 * setText defaults to silent.
	 */
	private static class TextViewChanger {
		private TextView textView;
		private TextWatcher watcher;

		private TextViewChanger(TextView textView, TextWatcher watcher) {
			this.textView = textView;
			this.watcher = watcher;
			textView.addTextChangedListener(watcher);
		}

		public void setText(CharSequence text) {
			setText(text, true);
		}

		public void setText(CharSequence text, boolean silent) {
			if (silent) {
				textView.removeTextChangedListener(watcher);
			}
			textView.setText(text);
			if (silent) {
				textView.addTextChangedListener(watcher);
			}
		}
	}

	/**
	 * Checks or unchecks its button with the listener detached, so programmatic changes do not
	 * call back into setState.
	 */
	private static class CompoundButtonChecker {
		private CompoundButton button;
		private CompoundButton.OnCheckedChangeListener listener;

		private CompoundButtonChecker(CompoundButton button, CompoundButton.OnCheckedChangeListener listener) {
			this.button = button;
			this.listener = listener;
			button.setOnCheckedChangeListener(listener);
		}

		public void setChecked(boolean checked) {
			setChecked(checked, true);
		}

		public void setChecked(boolean checked, boolean silent) {
			if (silent) {
				button.setOnCheckedChangeListener(null);
			}
			button.setChecked(checked);
			if (silent) {
				button.setOnCheckedChangeListener(listener);
			}
		}
	}

	/**
	 * Holds the latest load request. Its fields are overwritten by each startLoader call before it
	 * is posted again.
	 */
	private class SearchRunnable implements Runnable {
		private int idMode;
		private int idCategory;
		private CharSequence search;

		public void set(int idMode, int idCategory, CharSequence search) {
			this.idMode = idMode;
			this.idCategory = idCategory;
			this.search = search;
		}

		public void run() {
			// MODE_ALL shares the MODE_LIST loader id, since onCreateLoader runs the same query
			// for both.
			int idMode = this.idMode == RecipesFragment.MODE_ALL ? RecipesFragment.MODE_LIST : this.idMode;

			Bundle args = new Bundle();
			if (!TextUtils.isEmpty(search)) {
				args.putString(EXTRA_SEARCH_QUERY, search.toString());
			}
			// The category is always put, even as -1, while empty search text is left out so
			// onCreateLoader reads null.
			args.putInt(EXTRA_CATEGORY, idCategory);
			// restartLoader replaces any earlier query under this mode's id, and results arrive in
			// onLoadFinished.
			getLoaderManager().restartLoader(idMode, args, RecipesFragment.this);
		}
	}

}
