/*
 * Builds the home screen for one child, chosen by an index stored in the fragment arguments. It
 * shows a child card, a stage ruler, a row of care buttons filtered by the child's feeding type, a
 * recipe-of-the-day card filled by a background loader, and a tip-of-the-day card kept in shared
 * preferences per day and stage. onCreateView loads the children, counts startups, registers a
 * network listener and fills both cards. onResume registers the backend-update receiver and
 * rebuilds the screen, and onPause unregisters it. Click handlers, the loader and the cards all
 * read the shared children list and currentChild index when they run, not when they were created.
 */
package com.lanrevo.mealplanner.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.generic.android.utils.ExtraTextUtils;
import com.generic.android.utils.NetworkUtils;
import com.lanrevo.mealplanner.NavigationMode;
import com.lanrevo.mealplanner.NestleApplication;
import com.lanrevo.mealplanner.NestleBaseFragment;
import com.lanrevo.mealplanner.care.BottlesFragment;
import com.lanrevo.mealplanner.care.BreastFragment;
import com.lanrevo.mealplanner.care.BumpEditFragment;
import com.lanrevo.mealplanner.care.NappiesFragment;
import com.lanrevo.mealplanner.care.archive.ArchiveFragment;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.backend.bean.Country;
import com.lanrevo.mealplanner.content.backend.bean.DailyMenu;
import com.lanrevo.mealplanner.content.backend.bean.MealCourse;
import com.lanrevo.mealplanner.content.backend.bean.MenuMeals;
import com.lanrevo.mealplanner.content.backend.bean.Recipe;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.bean.Bump;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.content.utils.CountryUtils;
import com.lanrevo.mealplanner.content.utils.FoodUtils;
import com.lanrevo.mealplanner.dialogs.AlertDialogFragment;
import com.lanrevo.mealplanner.fragment_control_interfaces.FragmentResultCallback;
import com.lanrevo.mealplanner.fragment_control_interfaces.OnKeyEventListener;
import com.lanrevo.mealplanner.growing.DYKFragment;
import com.lanrevo.mealplanner.growing.GrowingFragment;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.meals.DetailFragment;
import com.lanrevo.mealplanner.meals.RecipesFragment;
import com.lanrevo.mealplanner.utils.UIUtils;
import com.lanrevo.mealplanner.widget.ChildCardView;
import com.lanrevo.mealplanner.widget.StageRulerView;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeScreenFragment extends NestleBaseFragment implements LoaderManager.LoaderCallbacks<Recipe> {
	private static final String TAG = "Nestle.Home";

	/**
	 * One day in milliseconds, 86,400,000, used to turn a timestamp into a whole day number for
	 * the tip keys.
	 */
	private static final long MILLISECONDS_IN_DAY = 24 * 60 * 60 * 1000;
	/**
	 * Preference key pattern for the tip store: one key per day number, whose value is a JSON
	 * object mapping stage index to tip text.
	 */
	private static final String KEY_TIP_OF_THE_DAY_FMT = "Nestle.Home.TipOfTheDay.%d";
	/**
	 * Counts how many times the home view has been created; only a count below one allows the
	 * connection dialog.
	 */
	private static final String KEY_STARTUP_COUNT = "Nestle.Home.StartupCount";

	private LinearLayout actionButtonsRow;
	private ChildCardView childCardView;

	private StageRulerView stageRulerView;

	private ViewGroup hurtsAndScratches;

	private ViewGroup buttonBottles;
	private ViewGroup buttonBreasts;
	private ViewGroup poopyNappy;
	private ViewGroup recipeCard;

	private LinearLayout buttonContainer;
	/**
	 * Buttons are built once in onCreate and kept here; their order (archive, bottles, breasts,
	 * nappies, scrapes) is the order of the row.
	 */
	private final List<ViewGroup> buttons = new ArrayList<ViewGroup>(10);

	/**
	 * Set in onPause and cleared in onResume, so the network listener can tell whether a direct
	 * onResume call is allowed.
	 */
	private boolean isActivityPaused;
	private NestleApplication.NetworkStateListener networkListener;

	private final IntentFilter updateFilter = new IntentFilter(BackendData.ACTION_UPDATE_FOOD);
	/**
	 * Refreshes the recipe card once a backend food update reports success and recipes and menus
	 * are ready; it is registered only between onResume and onPause.
	 */
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "Received backend update");
			if (BackendData.isSuccessful(intent) && FoodUtils.isReadyForRecipesAndMenus()) {
				initRecipeOfDayCard(true);
			}
		}
	};

	public static HomeScreenFragment instantiate(Bundle arguments) {
		HomeScreenFragment fragment = new HomeScreenFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	/**
	 * Reads the child index from the "Child.Current" argument, or 0 when there are no arguments;
	 * callers cast it to int and reduce it to the list size.
	 */
	public long getCurrentChild() {
		Bundle arguments = getArguments();
		return ((arguments == null) ? 0 : arguments.getLong("Child.Current"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentChild = (int) getCurrentChild();
		createButtons();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Calls the base refresh directly, because the override below is empty and would skip it.
		super.updateChildrenList();
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// The back key closes the whole activity while this screen is visible, instead of popping
		// a fragment.
		fragmentController.setOnKeyEventListener(new OnKeyEventListener() {
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				boolean handled = false;
				if ((keyCode == KeyEvent.KEYCODE_BACK) && isVisible()) {
					getActivity().finish();
					handled = true;
				}
				return handled;
			}
		});

		recipeCard = (ViewGroup) v.findViewById(R.id.recipe_of_day_card);

		// The recipe card is hidden at once when the build has no products or the restricted mode
		// with a country ID is active; initRecipeOfDayCard and onLoadFinished return early in the
		// restricted mode, so it stays hidden.
		boolean hasProducts = getResources().getBoolean(R.bool.has_products);
		if (!hasProducts) {
			recipeCard.setVisibility(View.GONE);
		}

		if (NestleApplication.countryHasCID() && NestleApplication.navigationMode == NavigationMode.Restricted) {
			recipeCard.setVisibility(View.GONE);
		}

		stageRulerView = (StageRulerView) v.findViewById(R.id.stage_ruler);
		childCardView = (ChildCardView) v.findViewById(R.id.child_card);

		updateChildren();

		int startupCount = preferences.getInt(KEY_STARTUP_COUNT, 0);
		// The connection dialog appears only on the first launch without a network. Its title is
		// the current child's name, so it needs a child.
		if ((startupCount < 1) && !children.isEmpty() && !NetworkUtils.isConnected(getActivity().getApplicationContext())) {
			showDialogCheckConnection();
		}

		// The count grows by one on every view creation, and commit writes it synchronously before
		// the screen goes on.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(KEY_STARTUP_COUNT, ++startupCount).commit();

		NestleApplication.synchronizeAll();

		// The listener calls onResume directly to rebuild the screen once the network returns. It
		// is skipped while paused, so the receiver is not registered between onPause and the real
		// onResume. It is removed with the view in onDestroyView.
		NestleApplication.addOnNetworkChangedListener(networkListener = new NestleApplication.NetworkStateListener() {
			@Override
			public void onNetworkOn() {
				if (!isActivityPaused) {
					onResume();
				}
			}
		});

		// Without ready food data the card shows its progress bar; the update receiver later calls
		// this again with true.
		initRecipeOfDayCard(FoodUtils.isReadyForRecipesAndMenus());

		initTipOfDayCard(v);

		setHasOptionsMenu(true);

		// The children are reloaded before updateScreen so the buttons match the current child
		// list.
		updateChildren();
		updateScreen();

		return v;
	}

	@Override
	protected void updateChildrenList() {

	}

	@Override
	protected void initActionBar(boolean enabledUpButton) {
		super.initActionBar(false);
	}

	@Override
	public void onResume() {
		super.onResume();

		isActivityPaused = false;

		// Registered here and removed in onPause, so backend updates only touch the recipe card
		// while the fragment is resumed.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(updateReceiver, updateFilter);

		updateChildren();
		updateScreen();

		getAnalyticsHelper().sendProfileUpdate();
	}


	/**
	 * Reloads the children and reduces the argument index modulo their count, so an index past the
	 * end wraps: index 3 with 2 children gives 1. An empty list forces index 0.
	 */
	private void updateChildren() {
		children = NestleDAO.getChildren();
		currentChild = (int) getCurrentChild();
		if (children.isEmpty()) {
			currentChild = 0;
		} else {
			currentChild = currentChild % children.size();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		isActivityPaused = true;

		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		NestleApplication.removeOnNetworkChangedListener(networkListener);
	}


	/**
	 * The dialog title is the current child's name, so this needs at least one child.
	 */
	private void showDialogCheckConnection() {
		AlertDialogFragment dialog = AlertDialogFragment.newInstance(children.get(currentChild).getName(),
																null, R.string.button_ok, 0);
		dialog.show(getChildFragmentManager(), AlertDialogFragment.TAG);
	}

	/**
	 * Each handler reads children.get(currentChild) when clicked, so it follows later changes of
	 * the current child.
	 */
	private void createButtons() {
		// The archive button is created with an extra false flag; updateScreen never changes its
		// enabled state.
		ViewGroup btnView = UIUtils.createHomeScreenButton(getActivity(), R.string.home_screen_button_archive, R.drawable.icon_all1_new, false);
		btnView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getAnalyticsHelper().trackHomeCarnet();
				Bundle bundle = Child.put(null, children.get(currentChild));
				System.out.println("### bundle home " + bundle);
				fragmentController.addFragmentToStack(ArchiveFragment.instantiate(bundle), ArchiveFragment.FRAGMENT_NAME);
			}
		});
		buttons.add(btnView);

		buttonBottles = UIUtils.createHomeScreenButton(getActivity(), R.string.home_screen_button_care_bottles, R.drawable.home_milk);
		buttonBottles.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// In the restricted mode with a country ID the button only shows information
				// instead of opening its screen; the scrapes and nappies buttons do the same.
				if (NestleApplication.countryHasCID() && NestleApplication.navigationMode == NavigationMode.Restricted) {
					showInfos();
				} else {
					getAnalyticsHelper().trackHomeCareFeedingBottles();
					Bundle bundle = Child.put(null, children.get(currentChild));
					fragmentController.addFragmentToStack(BottlesFragment.instantiate(bundle), null);
				}
			}
		});
		buttons.add(buttonBottles);

		buttonBreasts = UIUtils.createHomeScreenButton(getActivity(), R.string.home_screen_button_care_breasts, R.drawable.home_breastfeeding);
		buttonBreasts.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				getAnalyticsHelper().trackHomeCareFeedingBreasts();
				Bundle bundle = Child.put(null, children.get(currentChild));
				fragmentController.addFragmentToStack(BreastFragment.instantiate(bundle), null);
			}
		});
		buttons.add(buttonBreasts);

		poopyNappy = UIUtils.createHomeScreenButton(getActivity(), R.string.home_screen_button_care_nappies, R.drawable.home_poopy);
		poopyNappy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (NestleApplication.countryHasCID() && NestleApplication.navigationMode == NavigationMode.Restricted) {
					showInfos();
				} else {
					getAnalyticsHelper().trackHomeCareNappies();
					Bundle bundle = Child.put(null, children.get(currentChild));
					fragmentController.addFragmentToStack(NappiesFragment.instantiate(bundle), null);
				}
			}
		});
		buttons.add(poopyNappy);

		hurtsAndScratches = UIUtils.createHomeScreenButton(getActivity(), R.string.home_screen_button_care_scrapes, R.drawable.home_hurt);
		hurtsAndScratches.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (NestleApplication.countryHasCID() && NestleApplication.navigationMode == NavigationMode.Restricted) {
					showInfos();
				} else {
					getAnalyticsHelper().trackHomeCareScrapes();
					BumpEditFragment fragment = BumpEditFragment.instantiate(null);
					// The result is stored only on RESULT_OK with data; the new bump is tied to
					// the child that is current when the result arrives.
					fragment.setCallback(new FragmentResultCallback() {
						@Override
						public void onFragmentResult(int resultCode, Bundle data) {
							if (resultCode == Activity.RESULT_OK && data != null) {
								Bump bump = data.getParcelable(Bump.EXTRA_ID);
								bump.setChildId(children.get(currentChild).getId());
								NestleDAO.addBump(bump);
							}
						}
					});
					fragmentController.addFragmentToStack(fragment, null);
				}
			}
		});
		buttons.add(hurtsAndScratches);
	}

	@Override
	public int getLayoutId() {
		return R.layout.home_screen;
	}

	@Override
	public String getTitleString() {
		return getString(R.string.home_screen_welcome);
	}

	/**
	 * Reloads the children and the stage before choosing the background, so the drawable matches
	 * the current child's stage.
	 */
	@Override
	protected void initStageColorBackground(View view) {
		updateChildren();
		updateStage();
		if (view != null) {
			view.setBackgroundDrawable(UIUtils.getStagedBackground(getActivity(), stageIndex));
		}
	}

	/**
	 * Does nothing before a view exists, since it needs the button container from the view.
	 */
	private void updateScreen() {
		if (getView() == null) {
			return;
		}

		if (NestleApplication.countryHasCID() && NestleApplication.navigationMode == NavigationMode.Restricted) {
			// A zero-length animation that fills after leaves the three care buttons at half
			// opacity; they stay clickable and their handlers show information instead.
			AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0.5f);
			alphaAnimation.setDuration(0);
			alphaAnimation.setFillAfter(true);
			hurtsAndScratches.startAnimation(alphaAnimation);
			poopyNappy.startAnimation(alphaAnimation);
			buttonBottles.startAnimation(alphaAnimation);
		}

		// The buttons are reused on every rebuild, and a view can have only one parent, so the old
		// row is emptied before the buttons go into a new one.
		if (buttonContainer != null) {
			buttonContainer.removeAllViews();
		}
		buttonContainer = (LinearLayout) getView().findViewById(R.id.button_group_home);

		if (actionButtonsRow != null) {
			actionButtonsRow.removeAllViews();
		}
		actionButtonsRow = new LinearLayout(getActivity());

		if (children != null && !children.isEmpty()) {
			Child child = children.get(currentChild);
			// Nursing disables bottles and formula disables breasts; any other feeding enables
			// both. Disabled buttons are left out of the row below.
			switch (child.getFeeding()) {
				case NURSING:
					buttonBreasts.setEnabled(true);
					buttonBottles.setEnabled(false);
					break;
				case FORMULA:
					buttonBreasts.setEnabled(false);
					buttonBottles.setEnabled(true);
					break;
				default:
					buttonBreasts.setEnabled(true);
					buttonBottles.setEnabled(true);
					break;
			}

			Country country = BackendData.getData().getCountry();
			Country.Stage stageDescription = CountryUtils.getStageDescription(country.getStages(), child);

			// The ruler and the card comment are set only when a stage matches the child; the
			// comment is the boy text for a male child and the girl text otherwise.
			if (stageDescription != null) {
				stageRulerView.setAttributes(child.getAgeInMonths(), stageDescription.getMinMonth(),
											 stageDescription.getMaxMonth(), UIUtils.getStagedIntenseColor(getActivity(), stageIndex));

				Country.BabyTagLine babyTagLine = stageDescription.getBabyTagLine();
				if (babyTagLine != null) {
					String comment = (Child.Sex.MALE == child.getSex()) ? babyTagLine.getBoy() : babyTagLine.getGirl();
					childCardView.setAttributes(child);
					childCardView.changeComment(comment);
				}
			}

			actionButtonsRow.setGravity(Gravity.CENTER_HORIZONTAL);
			buttonContainer.addView(actionButtonsRow, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));


			// Only enabled buttons are added, so a nursing child's row holds archive, breasts,
			// nappies and scrapes.
			for (ViewGroup button : buttons) {
				if (button.isEnabled()) {
					actionButtonsRow.addView(button, new LinearLayout.LayoutParams(
							0, LinearLayout.LayoutParams.WRAP_CONTENT, R.integer.home_screen_button_weight));
				}
			}
		} else {
			// With no children left the home screen closes its activity.
			getActivity().finish();
		}
	}

	/**
	 * Shows tabs only for two or more children, naming just the first two; tapping the tab that is
	 * not current asks the parent pager to switch, so the parent must be a
	 * HomeScreenPagerFragment.
	 */
	private void initTabs(View v) {
		View tabs = v.findViewById(R.id.tabs_layout);

		if (children.size() > 1) {
			tabs.setVisibility(View.VISIBLE);

			if (currentChild == 0) {
				tabs.findViewById(R.id.tab_first_selected_indicator).setVisibility(View.VISIBLE);
				tabs.findViewById(R.id.tab_second_selected_indicator).setVisibility(View.GONE);
			} else {
				tabs.findViewById(R.id.tab_first_selected_indicator).setVisibility(View.GONE);
				tabs.findViewById(R.id.tab_second_selected_indicator).setVisibility(View.VISIBLE);
			}

			TextView firstTabText = (TextView)tabs.findViewById(R.id.first_tab_name);
			firstTabText.setText(children.get(0).getName());
			TextView secondTabText = (TextView)tabs.findViewById(R.id.second_tab_name);
			secondTabText.setText(children.get(1).getName());

			tabs.findViewById(R.id.first_tab).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (currentChild != 0) {
						((HomeScreenPagerFragment)getParentFragment()).switchBabies();
					}
				}
			});

			tabs.findViewById(R.id.second_tab).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (currentChild == 0) {
						((HomeScreenPagerFragment)getParentFragment()).switchBabies();
					}
				}
			});
		} else {
			tabs.setVisibility(View.GONE);
		}
	}

	/**
	 * Fills the recipe card for the current child's stage; hasData chooses between a progress bar
	 * and starting the loader.
	 */
	private void initRecipeOfDayCard(boolean hasData) {
		if (NestleApplication.countryHasCID() && NestleApplication.navigationMode == NavigationMode.Restricted) {
			return;
		}
		// With no child there is no card to fill; updateScreen closes the activity.
		if (children.isEmpty()) {
			return;
		}

		TextView titleView = (TextView) recipeCard.findViewById(R.id.recipe_of_day_title);
		UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, titleView);

		Country country = BackendData.getData().getCountry();
		Country.Stage stageDescription = CountryUtils.getStageDescription(country.getStages(), children.get(currentChild));

		// The card is hidden when no stage matches the child or the stage starts at month 0.
		if (stageDescription == null || stageDescription.getMinMonth().equals(0)) {
			recipeCard.setVisibility(View.GONE);
			return;
		}

		if (!hasData) {
			recipeCard.findViewById(R.id.recipe_of_day_progress_bar).setVisibility(View.VISIBLE);
			recipeCard.findViewById(R.id.recipe_of_day_description).setVisibility(View.GONE);
		} else {
			// restartLoader discards a running load and builds a new loader, so each call picks up
			// the current child.
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	private void initTipOfDayCard(View v) {
		ViewGroup tipOfTheDayCard = (ViewGroup) v.findViewById(R.id.tip_of_day_card);

		TextView tipOfDayTitle = (TextView) tipOfTheDayCard.findViewById(R.id.tip_of_day_title);
		TextView tipOfDayText = (TextView) tipOfTheDayCard.findViewById(R.id.tip_of_day_text);

		Resources resources = getResources();
		// Without the blue bear resource the card gets a padless background with side margins, and
		// its title and text get explicit margins instead.
		if (!resources.getBoolean(R.bool.has_blue_bear)) {
			tipOfTheDayCard.setBackgroundResource(R.drawable.background_special_without_paddings);
			LinearLayout.LayoutParams tipOfDayCardLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			int margin = (int) resources.getDimension(R.dimen.theme_background_first_offset);
			tipOfDayCardLayoutParams.setMargins(margin, 0, margin, 0);
			tipOfTheDayCard.setLayoutParams(tipOfDayCardLayoutParams);

			LinearLayout.LayoutParams tipOfDayTitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams tipOfDayTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			int extendedOffset = (int) resources.getDimension(R.dimen.standard_extended_offset);
			int standardOffset = (int) resources.getDimension(R.dimen.standard_offset);
			tipOfDayTitleParams.setMargins(extendedOffset, extendedOffset, extendedOffset, 0);
			tipOfDayTitle.setLayoutParams(tipOfDayTitleParams);
			tipOfDayTextParams.setMargins(extendedOffset, standardOffset, extendedOffset, extendedOffset);
			tipOfDayText.setLayoutParams(tipOfDayTextParams);
		}

		UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, tipOfDayTitle);
		UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, tipOfDayText);

		// With no child there is no tip to pick; updateScreen closes the activity.
		if (children.isEmpty()) {
			return;
		}
		Country country = BackendData.getData().getCountry();
		Country.Stage stageDescription = CountryUtils.getStageDescription(country.getStages(), children.get(currentChild));
		// The tip needs a matching stage and a non-empty category list, since nextInt needs a
		// positive bound.
		List<Country.DykCategory> dykCategories = stageDescription.getDykCategories();
		// A new tip is drawn from a random category; a stored tip opens the category whose
		// articles hold it, so a click always opens the category of the text shown.
		int index = getRandomCategoryIndex(dykCategories.size());

		// The tip is cached per day and per stage index, so children of the same stage share one
		// tip for the day.
		long now = System.currentTimeMillis();
		String tipText = getTipOfDay(stageIndex, now);

		// Reuse the tip already picked today for this stage, otherwise pick and store a new one
		if (tipText == null || tipText.trim().equals("")) {
			tipText = CountryUtils.getRandomDykArticle(dykCategories.get(index)).getContent();

			saveTipOfDay(tipText, stageIndex, now);
		} else {
			// The last category whose articles contain the stored text wins; if none match, the
			// random index stays.
			for (int i = 0; i < dykCategories.size(); i++) {
				for (Country.Article article : dykCategories.get(i).getArticles()) {
					if (tipText.equals(article.getContent())) {
						index = i;
					}
				}
			}
		}
		tipOfDayText.setText(tipText);
		final int categoryIndex = index;

		// GrowingFragment is pushed under DYKFragment, so going back from the category lands on
		// the growing screen.
		tipOfTheDayCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragmentController.addFragmentToStack(new GrowingFragment(), null);
				Bundle bundle = new Bundle();
				bundle.putInt(DYKFragment.EXTRA_CATEGORY, categoryIndex);
				DYKFragment dykFragment = DYKFragment.instantiate(bundle);
				fragmentController.addFragmentToStack(dykFragment, null);
			}
		});
	}

	/**
	 * Returns a value from 0 to categoriesCount minus one; a count of 0 makes nextInt throw
	 * IllegalArgumentException.
	 */
	private int getRandomCategoryIndex(int categoriesCount) {
		SecureRandom random = new SecureRandom();
		return random.nextInt(categoriesCount);
	}

	/**
	 * The child is captured when the loader is created; forceLoad starts the background load at
	 * once, and the result goes to onLoadFinished.
	 */
	@Override
	public Loader<Recipe> onCreateLoader(int id, Bundle args) {
		final Child child = children.get(currentChild);
		AsyncTaskLoader<Recipe> loader = new AsyncTaskLoader<Recipe>(getActivity()) {
			@Override
			public Recipe loadInBackground() {
				Recipe result = null;
				Country country = BackendData.getData().getCountry();
				Country.Stage stageDescription = CountryUtils.getStageDescription(country.getStages(), child);
				Date date = new Date();

				DailyMenu dailyMenu = FoodUtils.getDailyMenu(stageDescription, child, date);
				// Without a daily menu or any meals the result stays null, and onLoadFinished
				// hides the card.
				if (dailyMenu != null && country != null && country.getMeals() != null && country.getMeals().size() > 0) {
					// Pick the latest meal whose start hour has already passed
					Country.Meal meal = country.getMeals().get(0);
					int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
					for (Country.Meal currMeal : country.getMeals()) {
						// This keeps the meal with the highest start hour that is at or before
						// the current hour, with the first list entry as the baseline. With start
						// hours 7, 12 and 19, the pick is 12 from 12:00 to 18:59, and stays 7
						// before 7:00.
						if (meal.getMinHour() < currMeal.getMinHour() && hour >= currMeal.getMinHour()) {
							meal = currMeal;
						}
					}

					// Take the first known recipe of that meal, falling back to the following meal types
					result = null;
					// Starting from the chosen meal's type, up to mealsCount types are tried until
					// one has a recipe the DAO knows.
					Integer mealType = meal.getType();
					int mealsCount = country.getMeals().size();
					for (int j = 0; j < mealsCount && result == null; j++) {
						// Within a matching menu meal, the first course whose recipe is found is
						// taken, and the search stops.
						for (MenuMeals menuMeal : dailyMenu.getMeals()) {
							if (menuMeal.getType().equals(mealType)) {
								for (MealCourse mealCourse : menuMeal.getMealCourses()) {
									Recipe currRecipe = BackendData.getData().getDAO().getRecipe(mealCourse.getIdRecipe());
									if (currRecipe != null) {
										result = currRecipe;
										break;
									}
								}
							}
							if (result != null) {
								break;
							}
						}

						// The next type wraps modulo mealsCount plus one: with 3 meals and a start
						// type of 2, the types tried are 2, 3 and 0.
						mealType = ++mealType % (mealsCount + 1);
					}
				}
				return result;
			}
		};
		loader.forceLoad();
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Recipe> loader, final Recipe recipe) {
		if (NestleApplication.countryHasCID() && NestleApplication.navigationMode == NavigationMode.Restricted) {
			return;
		}

		if (recipe == null) {
			recipeCard.setVisibility(View.GONE);
		} else {
			recipeCard.setVisibility(View.VISIBLE);
			recipeCard.findViewById(R.id.recipe_of_day_progress_bar).setVisibility(View.GONE);
			recipeCard.findViewById(R.id.recipe_of_day_description).setVisibility(View.VISIBLE);

			TextView title = (TextView) recipeCard.findViewById(R.id.recipe_of_day_title);
			TextView name = (TextView) recipeCard.findViewById(R.id.recipe_of_day_name);
			TextView duration = (TextView) recipeCard.findViewById(R.id.recipe_of_day_duration);
			ImageView durationIcon = (ImageView) recipeCard.findViewById(R.id.recipe_of_day_duration_icon);
			UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, title);
			UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, name);
			UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, duration);

			name.setText(recipe.getName());
			duration.setText(getString(R.string.duration_preparation_formatter, recipe.getDurationPreparation()));

			name.setTextColor(UIUtils.getStagedIntenseColor(getActivity(), stageIndex));
			duration.setTextColor(UIUtils.getStagedIntenseColor(getActivity(), stageIndex));
			durationIcon.setImageDrawable(UIUtils.getStagedTimerIconDrawable(getActivity(), stageIndex));

			// RecipesFragment is pushed under a detail screen that lists only this recipe, so
			// going back from the detail shows the recipe list.
			recipeCard.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					fragmentController.addFragmentToStack(new RecipesFragment(), null);

					Bundle args = new Bundle();
					args.putLong(DetailFragment.EXTRA_START_ITEM_ID, recipe.getId());
					args.putLongArray(DetailFragment.EXTRA_ITEM_IDS, new long[]{recipe.getId()});
					args.putString(DetailFragment.EXTRA_ITEM_TYPE, Recipe.class.getSimpleName());
					fragmentController.addFragmentToStack(DetailFragment.instantiate(args), null);
				}
			});
		}
	}

	@Override
	public void onLoaderReset(Loader<Recipe> loader) {
	}

	/**
	 * Clears yesterday's entry first, then reads today's JSON for the stage; a missing stage key
	 * or unparsable JSON is logged and gives null.
	 */
	private String getTipOfDay(int stageIndex, long date) {
		String result = null;

		// With now at 1,000,000,000,000 ms the day is 11,574, and the key is the pattern formatted
		// with that number.
		long day = getAbsoluteDay(date);
		removePastTipOfDay(day);

		String key = getTipOfTheDayKey(day);
		String jsonKeyValues = preferences.getString(key, null);
		if (!ExtraTextUtils.isEmpty(jsonKeyValues)) {
			try {
				JSONObject json = new JSONObject(jsonKeyValues);
				result = json.getString(String.valueOf(stageIndex));
			} catch (JSONException ex) {
				Log.e(TAG, "Failed to parse json", ex);
			}
		}
		return result;
	}

	/**
	 * Stores the tip only if today's entry has no non-empty text for the stage, so an earlier pick
	 * for the day is never replaced.
	 */
	private void saveTipOfDay(String text, int stageIndex, long date) {
		long day = getAbsoluteDay(date);

		String key = getTipOfTheDayKey(day);
		String jsonKeyValues = preferences.getString(key, null);

		boolean shouldSaveChanges = true;
		JSONObject json = null;
		if (!ExtraTextUtils.isEmpty(jsonKeyValues)) {
			try {
				json = new JSONObject(jsonKeyValues);
				// getString throws when the stage key is absent; the catch leaves the parsed
				// object in json, so the new stage is added next to the other stages.
				String value = json.getString(String.valueOf(stageIndex));
				if (!ExtraTextUtils.isEmpty(value)) {
					shouldSaveChanges = false;
				}
			} catch (JSONException ex) {
				Log.e(TAG, "Failed to parse json", ex);
			}
		}
		if (shouldSaveChanges) {
			// A null json here means no entry for today or one that could not be parsed, and a
			// fresh object replaces it.
			if (json == null) {
				json = new JSONObject();
			}
			try {
				json.put(String.valueOf(stageIndex), text);
			} catch (JSONException ex) {
				Log.e(TAG, "Failed to parse json", ex);
			}
			preferences.edit().putString(key, json.toString()).commit();
		}
	}

	/**
	 * Each call removes only the entry for the day before the given day.
	 */
	private void removePastTipOfDay(long day) {
		String key = getTipOfTheDayKey(day - 1);
		preferences.edit().remove(key).commit();
	}

	private static String getTipOfTheDayKey(long date) {
		return ExtraTextUtils.format(KEY_TIP_OF_THE_DAY_FMT, date);
	}

	/**
	 * Integer division by the day length gives whole days since the epoch in UTC, so the tip
	 * changes at UTC midnight, not local midnight.
	 */
	private static long getAbsoluteDay(long date) {
		return date / MILLISECONDS_IN_DAY;
	}
}
