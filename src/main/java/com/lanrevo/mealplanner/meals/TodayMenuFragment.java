/*
 * Shows the meal plan for one day of the child's current stage and lets the user step back and
 * forth a day at a time. The shown day lives in the calendar field, read from preferences when the
 * view is built and saved back on pause. showCategories turns the day's menu into one list row per
 * meal type, and that same list backs both the row click, which opens the meal detail, and the
 * basket button. The basket button uses a Void loader to add one meal's recipes to the shopping
 * list. The options menu either adds the whole day or week through a spinner dialog, or downloads
 * the week's planning file and attaches it to an email.
 */
package com.lanrevo.mealplanner.meals;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.generic.android.utils.DateUtils;
import com.generic.android.utils.ExtraTextUtils;
import com.generic.android.utils.NotificationUtils;
import com.generic.android.utils.StreamUtils;
import com.lanrevo.mealplanner.ChildFragment;
import com.lanrevo.mealplanner.NestleApplication;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.backend.bean.Country;
import com.lanrevo.mealplanner.content.backend.bean.DailyMenu;
import com.lanrevo.mealplanner.content.backend.bean.MealCourse;
import com.lanrevo.mealplanner.content.backend.bean.MenuMeals;
import com.lanrevo.mealplanner.content.backend.bean.Menus;
import com.lanrevo.mealplanner.content.backend.bean.Recipe;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.content.utils.CountryUtils;
import com.lanrevo.mealplanner.content.utils.FoodUtils;
import com.lanrevo.mealplanner.dialogs.AlertDialogFragment;
import com.lanrevo.mealplanner.dialogs.ProgressDialogFragment;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.utils.IntentUtils;
import com.lanrevo.mealplanner.utils.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

public class TodayMenuFragment extends ChildFragment implements LoaderManager.LoaderCallbacks<Void> {
	/**
	 * Bundle key for the menu meal id handed from startLoader to onCreateLoader.
	 */
	private static final String EXTRA_MEALS_ID = "TodayMenu.MealsID";
	/**
	 * Request code for the email chooser; onActivityResult counts a share only when this code
	 * comes back with RESULT_OK.
	 */
	private static final int EMAIL_SEND_CODE = 1;

	private ListView mealsListView;
	private Button mealsListButton;
	private TextView todayTitle;
	/**
	 * The day being shown; every menu, stage and week lookup reads its time, and the arrow buttons
	 * shift it by whole days.
	 */
	private GregorianCalendar window;
	/**
	 * Rebuilt by each showCategories call; its positions match the adapter rows, so the row click
	 * and basket handlers index into it directly.
	 */
	private List<TodayMenuCategoryAdapter.Item> mealsCategories;
	private Country country;

	public static TodayMenuFragment instantiate(Bundle arguments) {
		TodayMenuFragment fragment = new TodayMenuFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * Falls back to the current time when nothing is stored, so the first visit opens on today;
	 * later visits reopen the last day shown.
	 */
	private long getSavedTime() {
		return preferences.getLong(ProfilePreferences.CHILD_CURRENT_WINDOW, System.currentTimeMillis());
	}

	/**
	 * commit writes synchronously, so the day is stored by the time onPause returns.
	 */
	private void setSavedTime(long time) {
		preferences.edit().putLong(ProfilePreferences.CHILD_CURRENT_WINDOW, time).commit();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once per fragment; the stage list and the ordered meal types used below both come
		// from this object.
		country = BackendData.getData().getCountry();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		ViewGroup navigation = (ViewGroup) view.findViewById(R.id.navigation);
		ImageView buttonPrevDay = (ImageView) navigation.findViewById(R.id.button_prev);
		ImageView buttonNextDay = (ImageView) navigation.findViewById(R.id.button_next);
		ViewGroup buttonPrevClickableSpace = (ViewGroup) navigation.findViewById(R.id.button_prev_area);
		ViewGroup buttonNextClickableSpace = (ViewGroup) navigation.findViewById(R.id.button_next_area);

		todayTitle = (TextView) navigation.findViewById(R.id.title);
		ViewGroup mealsListFooter = (ViewGroup) inflater.inflate(R.layout.todaymenu_footer_categories, null);
		mealsListButton = (Button) mealsListFooter.findViewById(R.id.button_another_recipes);
		mealsListView = (ListView) view.findViewById(R.id.list);
		// Not selectable: the footer is no meal, only its button acts.
		mealsListView.addFooterView(mealsListFooter, null, false);
		// The calendar must hold the saved day before showCategories runs, since the title and the
		// menu both derive from it.
		window = new GregorianCalendar();
		window.setTimeInMillis(getSavedTime());
		// The listeners sit on the wider areas around the arrow images, so a tap near an arrow
		// also changes the day.
		buttonPrevClickableSpace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeDateButtonClick(-1);
			}
		});
		buttonNextClickableSpace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				changeDateButtonClick(1);
			}
		});

		getGaTracker().tagScreen("/menu");
		getAnalyticsHelper().trackGrowingTodayMenu();

		// Both colours come from the fragment's stage index: the pastel one tints the arrows and
		// the intense one fills the navigation pane.
		int colorSecond = UIUtils.getStagedPastelColor(getActivity(),
				CountryUtils.getStageIndex(stage));
		int colorMain = UIUtils.getStagedIntenseColor(getActivity(), CountryUtils.getStageIndex(stage));
		// SRC_ATOP keeps each arrow's transparent outline and paints only its opaque pixels in the
		// pastel colour.
		ColorFilter colorFilter = new PorterDuffColorFilter(
				colorSecond, PorterDuff.Mode.SRC_ATOP);
		buttonPrevDay.setColorFilter(colorFilter);
		buttonNextDay.setColorFilter(colorFilter);
		navigation.findViewById(R.id.pane).setBackgroundColor(colorMain);

		mealsListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				fragmentController.addFragmentToStack(new RecipesFragment(), null);
			}
		});
		ImageView photoView = (ImageView) view.findViewById(R.id.photo_view);
		// A stored picture path shows the child's photo. With no path, the view is hidden unless
		// the has_blue_bear flag is set, in which case it keeps whatever image the layout gives
		// it.
		String path = child.getPicturePath();
		if (!TextUtils.isEmpty(path)) {
			photoView.setImageBitmap(BitmapFactory.decodeFile(path));
		} else if (!getResources().getBoolean(R.bool.has_blue_bear)) {
			photoView.setVisibility(View.GONE);
		}
		showCategories();
		return view;
	}

	/**
	 * While the fragment is resumed, a food data update broadcast rebuilds the list for the same
	 * day.
	 */
	private final IntentFilter updateFilter = new IntentFilter(BackendData.ACTION_UPDATE_FOOD);
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showCategories();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, updateFilter);
	}

	@Override
	public void onPause() {
		// The shown day is saved before the receiver is dropped, so leaving and coming back
		// returns to the same date.
		setSavedTime(window.getTimeInMillis());
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
		super.onPause();
	}

	/**
	 * Sets the title to the long date format of the day, then rebuilds the rows. With no rows the
	 * adapter is cleared, but the item click listener and the button colours keep the values from
	 * the last non-empty day.
	 */
	private void showCategories() {
		todayTitle
				.setText(ExtraTextUtils.capitalizeSentence(DateUtils.getLongFormat().format(
						window.getTime())));
		Country.Stage currentStage = getCurrentStage();
		mealsCategories = getMealsCategoriesList(currentStage);
		if (mealsCategories.isEmpty()) {
			mealsListView.setAdapter(null);
		} else {
			// The adapter gets the same list instance as mealsCategories, which keeps the
			// positions seen by the listeners in step with the rows.
			TodayMenuCategoryAdapter adapter = new TodayMenuCategoryAdapter(getActivity(),
					R.id.title, mealsCategories, UIUtils.getStagedIntenseColor(getActivity(), stageIndex));
			adapter.setButtonBasketClickListener(new TodayMenuCategoryAdapter.OnBasketClickListener() {
				@Override
				public void onClick(int position) {
					addMealCategoryMenuToShoppingList(position);
				}
			});
			mealsListView.setAdapter(adapter);
			// The footer was added as not selectable, so i always points into mealsCategories and
			// never at the footer.
			mealsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					Bundle bundle = new Bundle();
					bundle.putString(TodayMenuMealsFragment.EXTRA_TITLE, mealsCategories.get(i).getTitle());
					bundle.putLong(TodayMenuMealsFragment.EXTRA_MEALS_ID, mealsCategories.get(i).getId());
					bundle.putString(TodayMenuMealsFragment.EXTRA_CHILD_NAME, child.getName());
					// Passes the stage of the shown day, which can differ from the fragment's own
					// stage after the user has stepped across a stage boundary.
					bundle.putInt(DetailFragment.EXTRA_DEFAULT_STAGE_ID, currentStage.getId());
					fragmentController.addFragmentToStack(
							TodayMenuMealsFragment.instantiate(bundle), null);
				}
			});
			UIUtils.setStagedButtonColors(getActivity(), stageIndex, mealsListButton);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);
		menuInflater.inflate(R.menu.todaymenu, menu);
	}

	/**
	 * The add item asks the user to choose: the positive button adds the whole week and the
	 * negative button adds only the shown day. The share item emails the week's planning.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		if (id == R.id.button_add) {
			getAnalyticsHelper().trackTodayMenuShoppingAddToCart();
			AlertDialogFragment dialog = AlertDialogFragment.newInstance(null,
					getString(R.string.todaymenu_menu_chooser_question),
					R.string.todaymenu_weekly_menu_title, R.string.todaymenu_daily_menu_title);
			dialog.setOnPositiveClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					getAnalyticsHelper().trackTodayMenuShoppingAddToList();
					addWeeklyMenuToShoppingList();
				}
			});
			dialog.setOnNegativeClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					getAnalyticsHelper().trackTodayMenuShoppingAddToList();
					addDailyMenuToShoppingList();
				}
			});
			dialog.show(getFragmentManager(), AlertDialogFragment.TAG);
		} else if (id == R.id.button_share) {
			getAnalyticsHelper().trackTodayMenuSendEmail();
			sendWeeklyMenuByEmail();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private Country.Stage getCurrentStage() {
		// The stage is worked out from the country's stages, the child and the shown date, so it
		// changes as the user steps across stage limits.
		return CountryUtils.getStageDescription(country.getStages(), child, window.getTime());
	}

	private Date getCurrentStageStart() {
		return CountryUtils.getStageStartDate(getCurrentStage(), child);
	}

	private int getCurrentWeekIndex() {
		// Zero-based week of the shown day counted from the start of its stage; callers add one
		// where a human week number is needed.
		return FoodUtils.getWeekOfMonthBetween(getCurrentStageStart(), window.getTime());
	}

	private void sendWeeklyMenuByEmail() {
		Country.Stage currentStage = getCurrentStage();
		// With no stage for the day, stage id 0 is sent in the download request.
		int stageId = currentStage == null ? 0 : currentStage.getId();
		// Example: a day in the first week of its stage gives index 0, so week 1 is requested.
		int week = getCurrentWeekIndex() + 1;

		// The dialog runs the download; only on a completed, uncancelled load does the listener
		// pass the file on to the email overload.
		PlanningLoaderFragment loaderFragment =
				PlanningLoaderFragment.newInstance(getActivity(), stageId, week);
		loaderFragment.setLoaderListener(new PlanningLoaderFragment.PlanningLoaderListener() {
			@Override
			public void onComplete(File result) {
				TodayMenuFragment.this.sendWeeklyMenuByEmail(result);
			}

			@Override
			public void onCancel() { }
		});
		loaderFragment.show(getFragmentManager(), PlanningLoaderFragment.TAG);
	}

	private void sendWeeklyMenuByEmail(File file) {
		Intent intent = IntentUtils.getStartEmail(
				getString(R.string.todaymenu_send_menu_subject_fmt, child.getName()),
				getString(R.string.todaymenu_message_bloat_text));
		// The file is attached only when the download left a regular file behind; otherwise the
		// email goes out with subject and text only.
		if (file != null && file.exists() && file.isFile()) {
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		}
		startActivityForResult(intent,
				EMAIL_SEND_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == EMAIL_SEND_CODE && resultCode == Activity.RESULT_OK) {
			getGaTracker().sendEvent("share", "email", null, null);
		}
	}

	private void addWeeklyMenuToShoppingList() {
		getGaTracker().sendEvent("data", "add_to_cart", null, null);

		// Stage and date are captured on the UI thread before the runnable starts, so stepping to
		// another day during the work does not change what gets added.
		final Country.Stage stage = getCurrentStage();
		final Date date = window.getTime();
		ShoppingLoaderFragment loaderFragment = ShoppingLoaderFragment.newInstance(getActivity(),
				new ShoppingLoaderFragment.ShoppingRunnable() {
					@Override
					public void run(ShoppingLoaderFragment.ShoppingLoader loader) {
						Menus menus = FoodUtils.getWeeklyMenus(stage, child, date);
						// Cancellation is checked before the first day and after each day. Days
						// already added stay in the shopping list. A week without menus adds nothing.
						if (menus != null && !loader.isCancelled()) {
							List<DailyMenu> dailyMenus = menus.getDailyMenus();
							for (DailyMenu dailyMenu : dailyMenus) {
								addDailyMenuToShoppingList(dailyMenu, loader);
								if (loader.isCancelled()) {
									break;
								}
							}
						}
					}
				});
		loaderFragment.show(getFragmentManager(), ShoppingLoaderFragment.TAG);
	}

	/**
	 * Runs on the loader's background thread. It gathers every course's recipe across all meals of
	 * the day and skips ids the DAO cannot resolve. It checks for cancellation after each course
	 * and each meal and returns before adding anything, so a cancelled day adds no recipes at all.
	 */
	private void addDailyMenuToShoppingList(DailyMenu menu, ShoppingLoaderFragment.ShoppingLoader loader) {
		getGaTracker().sendEvent("data", "add_to_cart", null, null);
		List<MenuMeals> mealsList = menu.getMeals();
		List<Recipe> recipeList = new LinkedList<Recipe>();
		for (MenuMeals meals : mealsList) {
			List<MealCourse> courses = meals.getMealCourses();
			for (MealCourse course : courses) {
				Recipe recipe = BackendData.getData().getDAO().getRecipe(course.getIdRecipe());
				if (recipe != null) {
					recipeList.add(recipe);
				}
				if (loader.isCancelled()) {
					return;
				}
			}
			if (loader.isCancelled()) {
				return;
			}
		}
		// The whole day goes into the shopping list in one call, after all of its recipes are
		// gathered.
		FoodUtils.addToShoppingList(recipeList);
	}

	/**
	 * Same flow as the weekly add, but for the single shown day and without the extra analytics
	 * event.
	 */
	private void addDailyMenuToShoppingList() {
		final Country.Stage stage = getCurrentStage();
		final Date date = window.getTime();
		ShoppingLoaderFragment loaderFragment = ShoppingLoaderFragment.newInstance(getActivity(),
				new ShoppingLoaderFragment.ShoppingRunnable() {
					@Override
					public void run(ShoppingLoaderFragment.ShoppingLoader loader) {
						DailyMenu menu = FoodUtils.getDailyMenu(stage, child, date);
						// A day without a menu adds nothing.
						if (menu != null) {
							addDailyMenuToShoppingList(menu, loader);
						}
					}
				});
		loaderFragment.show(getFragmentManager(), ShoppingLoaderFragment.TAG);
	}

	/**
	 * Moves the shown day. If the new day's stage is not the fragment's own stage, it shows a
	 * notice with the new stage's month range before refreshing the list.
	 */
	private void changeDateButtonClick(int offset) {
		// Calendar.add carries into larger fields, so January 1 with an offset of -1 becomes
		// December 31 of the year before.
		window.add(Calendar.DAY_OF_YEAR, offset);
		Country.Stage stage = getCurrentStage();
		if (!getCurrentStage().getId().equals(this.stage.getId())) {
			UIUtils.showMessageDialog(getChildFragmentManager(),
					getString(R.string.todaymenu_change_stage_attention,
							stage.getMinMonth(), stage.getMaxMonth())
			);
		}
		showCategories();
	}

	/**
	 * Builds one row per country meal, in the country's order. Each row collects the menu meals of
	 * the same type, adds up the preparation times of recipes that have one, and joins the recipe
	 * names into a preview. Example: breakfast with courses Porridge and Apple gives the preview
	 * "Porridge, Apple". A day without a menu gives an empty list.
	 */
	private List<TodayMenuCategoryAdapter.Item> getMealsCategoriesList(Country.Stage stage) {
		ArrayList<TodayMenuCategoryAdapter.Item> categories =
				new ArrayList<TodayMenuCategoryAdapter.Item>();
		DailyMenu menu = FoodUtils.getDailyMenu(stage, child, window.getTime());
		if (menu != null) {
			List<Country.Meal> meals = country.getMeals();
			for (Country.Meal meal : meals) {
				int count = 0;
				String title = ExtraTextUtils.capitalizeSentence(meal.getName());
				TodayMenuCategoryAdapter.Item item = new TodayMenuCategoryAdapter.Item(title);
				StringBuilder previewContentBuilder = new StringBuilder();
				List<MenuMeals> mealsList = menu.getMeals();
				for (MenuMeals menuMeal : mealsList) {
					if (menuMeal.getType().equals(meal.getType())) {
						// When several menu meals share a type, the row keeps the id of the last
						// one found.
						item.setId(menuMeal.getId());
						List<MealCourse> mealCourseList = menuMeal.getMealCourses();
						for (MealCourse course : mealCourseList) {
							Recipe recipe =
									BackendData.getData().getDAO().getRecipe(course.getIdRecipe());
							if (recipe != null) {
								if (recipe.getDurationPreparation() != null) {
									item.addDuration(recipe.getDurationPreparation());
								}
								if (previewContentBuilder.length() > 0) {
									previewContentBuilder.append(", ");
								}
								previewContentBuilder.append(recipe.getName());
							}
						}
						count++;
					}
				}
				// count counts matching menu meals, not recipes, so a meal type whose recipes all
				// fail to resolve still gets a row, with an empty preview.
				if (count != 0) {
					item.setPreview(previewContentBuilder.length() > 0
							? previewContentBuilder.toString() : "");
					categories.add(item);
				}
			}
		}
		return categories;
	}

	@Override
	public int getLayoutId() {
		return R.layout.todaymenu_layout;
	}

	@Override
	public String getTitleString() {
		return getResources().getString(R.string.todaymenu_title);
	}

	private void addMealCategoryMenuToShoppingList(int index) {
		// The bounds check drops positions that fall outside the current list.
		if (index >= 0 && index < mealsCategories.size()) {
			startLoader(mealsCategories.get(index).getId());
		}
	}

	private void startLoader(long mealsId) {
		Bundle args = new Bundle();
		args.putLong(EXTRA_MEALS_ID, mealsId);
		// Restarting loader 0 replaces any add still in progress with one for the new meal id.
		getLoaderManager().restartLoader(0, args, this);
	}

	@Override
	public Loader<Void> onCreateLoader(int id, Bundle args) {
		// Without arguments the loader gets meal id -1.
		long mealId = args != null ? args.getLong(EXTRA_MEALS_ID, -1) : -1;
		AsyncTaskLoader<Void> loader = new AddTodayMenuTaskLoader(getActivity(), mealId);
		// forceLoad starts the work at once; this loader does not override onStartLoading, so
		// nothing else would start it.
		loader.forceLoad();
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Void> loader, Void aVoid) {
		// A toast confirms every finished basket add.
		NotificationUtils.toast(R.string.todaymenu_daily_menu_added_to_shop);
	}

	@Override
	public void onLoaderReset(Loader<Void> loader) {}

	/**
	 * Adds every recipe linked to one menu meal id to the shopping list, off the UI thread.
	 */
	private static class AddTodayMenuTaskLoader extends AsyncTaskLoader<Void> {
		private final long menuMealId;

		public AddTodayMenuTaskLoader(Context context, long menuMealId) {
			super(context);
			this.menuMealId = menuMealId;
		}

		@Override
		public Void loadInBackground() {
			FoodUtils.addToShoppingList(BackendData.getData().getDAO().getRecipesByMenuMeal(menuMealId));
			return null;
		}
	}

	/**
	 * A horizontal progress dialog that downloads the weekly planning file. The listener must be
	 * set before show, because completion and cancellation are only reported to it.
	 */
	public static class PlanningLoaderFragment extends ProgressDialogFragment<File> {
		public static final String TAG = "TodayMenu.PlanningLoaderFragment";

		private PlanningLoaderListener listener;

		public static PlanningLoaderFragment newInstance(Context context, int stage, int week) {
			PlanningLoaderFragment fragment = new PlanningLoaderFragment();
			PlanningLoader loader = new PlanningLoader(context);
			String loadMessage = context.getString(R.string.todaymenu_send_menu_dialog_message);
			String progressFormat = context.getString(R.string.todaymenu_send_menu_dialog_format);
			loader.setArguments(stage, week);
			fragment.init(loader, ProgressDialog.STYLE_HORIZONTAL, progressFormat, loadMessage);
			return fragment;
		}

		public void setLoaderListener(PlanningLoaderListener listener) {
			this.listener = listener;
		}

		@Override
		protected void onLoadComplete(File data) {
			// A load that finishes after being cancelled is not handed on; cancellation goes
			// through onLoadCancelled instead.
			if (!loader.isCancelled() && listener != null) {
				listener.onComplete(data);
			}
		}

		@Override
		protected void onLoadCancelled() {
			if (listener != null) {
				listener.onCancel();
			}
		}

		private static class PlanningLoader extends ProgressDialogFragment.ProgressLoader<File> {
			private int stageId, week;

			/**
			 * Reports download progress in KiB, for example 2,097,152 bytes gives 2048. isAlive
			 * lets the download stop once the loader is cancelled.
			 */
			private StreamUtils.StreamListener listener = new StreamUtils.StreamListener.Adapter() {
				@Override
				public void onBatchComplete(long downloaded, long total) {
					publishProgress((int) (downloaded / 1024), (int) (total / 1024));
				}

				@Override
				public boolean isAlive() {
					return !isCancelled();
				}
			};

			public PlanningLoader(Context context) {
				super(context);
			}

			public void setArguments(int stageId, int week) {
				this.stageId = stageId;
				this.week = week;
			}

			@Override
			public File loadInBackground() {
				// The URL is the backend server with the planning path replaced in and stage and
				// week appended as query parameters.
				Uri.Builder builder =
						Uri.parse(getContext().getString(R.string.backend_server)).buildUpon();
				builder.path(getContext().getString(R.string.planning_path));
				builder.appendQueryParameter(getContext().getString(R.string.planning_param_stage),
						String.valueOf(stageId));
				builder.appendQueryParameter(getContext().getString(R.string.planning_param_week),
						String.valueOf(week));
				// The cache file is named after the URL's last path segment; the stage and week
				// query parameters are not part of that name.
				File file = NestleApplication.getFileCache().getFile(
						builder.build().getLastPathSegment());
				// The file object is returned whatever the download did, which is why the email
				// step checks that the file exists before attaching it.
				StreamUtils.downloadFile(builder.toString(), file, listener);
				return file;
			}
		}

		public static interface PlanningLoaderListener {
			public void onComplete(File file);
			public void onCancel();
		}
	}

	/**
	 * A spinner dialog that runs a ShoppingRunnable on its loader; both completion callbacks do
	 * nothing.
	 */
	public static class ShoppingLoaderFragment extends ProgressDialogFragment<Void> {
		public static final String TAG = "TodayMenu.ShoppingLoaderFragment";

		public static ShoppingLoaderFragment newInstance(Context context, ShoppingRunnable r) {
			ShoppingLoaderFragment fragment = new ShoppingLoaderFragment();
			ShoppingLoader loader = new ShoppingLoader(context, r);
			String loadMessage = context.getString(R.string.todaymenu_shopping_dialog_message);
			fragment.init(loader, ProgressDialog.STYLE_SPINNER, null, loadMessage);
			return fragment;
		}

		@Override
		protected void onLoadComplete(Void data) { }

		@Override
		protected void onLoadCancelled() { }

		private static class ShoppingLoader extends ProgressDialogFragment.ProgressLoader<Void> {
			private final ShoppingRunnable r;

			public ShoppingLoader(Context context, ShoppingRunnable r) {
				super(context);
				this.r = r;
			}

			@Override
			public Void loadInBackground() {
				// The loader passes itself in, so the runnable can poll isCancelled between units
				// of work.
				r.run(this);
				return null;
			}
		}

		public static interface ShoppingRunnable {
			public void run(ShoppingLoader loader);
		}

	}

}
