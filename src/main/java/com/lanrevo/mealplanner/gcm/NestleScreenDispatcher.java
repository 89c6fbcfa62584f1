/*
 * Builds the Intent that opens the app's activity on a screen named by a push notification's
 * extras. The constructor and refresh both run init, which reads the extra keys from string
 * resources and maps each section string to a chain of fragment classes that always begins with
 * the home pager. getStartingIntent looks the section up, takes the chain's last class as the
 * target, writes target-specific arguments into the extras bundle, and passes the earlier classes
 * along as a back-stack history. The care and recipe sections map to different fragments depending
 * on the country flag and navigation mode.
 */
package com.lanrevo.mealplanner.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanrevo.mealplanner.NavigationMode;
import com.lanrevo.mealplanner.NestleActivity;
import com.lanrevo.mealplanner.NestleApplication;
import com.lanrevo.mealplanner.NestleBaseFragment;
import com.lanrevo.mealplanner.care.BottlesFragment;
import com.lanrevo.mealplanner.care.BreastFragment;
import com.lanrevo.mealplanner.care.BumpEditFragment;
import com.lanrevo.mealplanner.care.NappiesFragment;
import com.lanrevo.mealplanner.care.archive.ArchiveFragment;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.backend.bean.Recipe;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.content.utils.CountryUtils;
import com.lanrevo.mealplanner.faq.FAQListFragment;
import com.lanrevo.mealplanner.faq.NestleServiceFragment;
import com.lanrevo.mealplanner.growing.DNRFragment;
import com.lanrevo.mealplanner.growing.DYKFragment;
import com.lanrevo.mealplanner.growing.GrowingFragment;
import com.lanrevo.mealplanner.home.HomeScreenPagerFragment;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.meals.DetailFragment;
import com.lanrevo.mealplanner.meals.RecipesFragment;
import com.lanrevo.mealplanner.meals.TodayMenuFragment;
import com.lanrevo.mealplanner.profile.parent.ParentProfileFragment;
import com.lanrevo.mealplanner.shopping.ShoppingFragment;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class NestleScreenDispatcher {

	/**
	 * Holds a String array of fully qualified class names for the screens before the target, in
	 * chain order and without the target itself.
	 */
	public static final String EXTRA_STACK_HISTORY_SCREEN = "NestleScreenDispatcher.Screen";
	
	private Context context;
	private String keySection;
	private String keyRecipe;
	private String keyPayload;
	private String valueRecipePrefix;
	
	/**
	 * Maps a section string from resources to its screen chain. The first element is always the
	 * home pager and the last is the fragment to open. Keys that are not registered make
	 * getStartingIntent return null.
	 */
	private final HashMap<String, LinkedList<Class<? extends NestleBaseFragment>>> mappingChains;
	
	public NestleScreenDispatcher(Context context) {
		mappingChains = new HashMap<String, LinkedList<Class<? extends NestleBaseFragment>>>();
		// This key is set only here, not in init, so it keeps its value across refresh.
		keyPayload = "com.ad4screen.sdk.extra.GCM_PAYLOAD";
		init(context);
	}
	
	/**
	 * Empties the map before rebuilding it, so no section from the other navigation branch stays
	 * behind. init also rereads the key strings through the new context.
	 */
	public void refresh(Context context) {
		mappingChains.clear();
		init(context);
	}
	
	/**
	 * The context must be stored before any addChain call, because addChain resolves its resource
	 * id through this field.
	 */
	private void init(Context context) {
		this.context = context;
		keySection = context.getString(R.string.ad4screen_key_section);
		keyRecipe = context.getString(R.string.ad4screen_key_recipe);
		valueRecipePrefix = context.getString(R.string.ad4screen_value_recipe_prefix);

		addChain(R.string.ad4screen_section_home, HomeScreenPagerFragment.class);
		addChain(R.string.ad4screen_section_profile, ParentProfileFragment.class);
		addChain(R.string.ad4screen_section_growing, GrowingFragment.class);
		addChain(R.string.ad4screen_section_growing_dnr, GrowingFragment.class, DNRFragment.class);
		addChain(R.string.ad4screen_section_growing_today_menu, GrowingFragment.class, TodayMenuFragment.class);
		addChain(R.string.ad4screen_section_growing_dyk_development, GrowingFragment.class, DYKFragment.class);
		addChain(R.string.ad4screen_section_growing_dyk_new_menu, GrowingFragment.class, DYKFragment.class);
		addChain(R.string.ad4screen_section_growing_dyk_advices, GrowingFragment.class, DYKFragment.class);
		addChain(R.string.ad4screen_section_shopping, ShoppingFragment.class);
		addChain(R.string.ad4screen_section_care_feeding, BreastFragment.class);
		addChain(R.string.ad4screen_section_care_feeding_nursing, BreastFragment.class);
		addChain(R.string.ad4screen_section_care, ArchiveFragment.class);
		addChain(R.string.ad4screen_section_faq, FAQListFragment.class);
		addChain(R.string.ad4screen_section_service, NestleServiceFragment.class);
		
		// In this branch every care-detail and recipe section falls back to the home pager. The
		// search and per-meal-name sections are not registered here, so they resolve to no intent
		// at all.
		if ((NestleApplication.countryHasCID()) && (NestleApplication.navigationMode == NavigationMode.Restricted)) {
			addChain(R.string.ad4screen_section_care_feeding_formula, HomeScreenPagerFragment.class);
			addChain(R.string.ad4screen_section_care_nappies, HomeScreenPagerFragment.class);
			addChain(R.string.ad4screen_section_care_scrapes, HomeScreenPagerFragment.class);
			addChain(R.string.ad4screen_section_recipes, HomeScreenPagerFragment.class);
			addChain(R.string.ad4screen_section_recipes_by_meal, HomeScreenPagerFragment.class);
			addChain(R.string.ad4screen_section_recipes_by_stage, HomeScreenPagerFragment.class);
			addChain(R.string.ad4screen_section_recipes_by_stage_4, HomeScreenPagerFragment.class);
			addChain(R.string.ad4screen_section_recipes_by_stage_6, HomeScreenPagerFragment.class);
			addChain(R.string.ad4screen_section_recipes_by_stage_8, HomeScreenPagerFragment.class);
			addChain(R.string.ad4screen_section_recipes_by_stage_12, HomeScreenPagerFragment.class);
			addChain(R.string.ad4screen_section_recipes_by_stage_18, HomeScreenPagerFragment.class);
			addChain(R.string.ad4screen_section_recipes_all, HomeScreenPagerFragment.class);
			addChain(R.string.ad4screen_section_recipe_id, HomeScreenPagerFragment.class);
		}
		else {
			addChain(R.string.ad4screen_section_care_feeding_formula, BottlesFragment.class);
			addChain(R.string.ad4screen_section_care_nappies, NappiesFragment.class);
			addChain(R.string.ad4screen_section_care_scrapes, BumpEditFragment.class);
			addChain(R.string.ad4screen_section_recipes, RecipesFragment.class);
			addChain(R.string.ad4screen_section_recipes_search, RecipesFragment.class);
			addChain(R.string.ad4screen_section_recipes_by_meal, RecipesFragment.class);
			addChain(R.string.ad4screen_section_recipes_by_meal_dejeuner, RecipesFragment.class);
			addChain(R.string.ad4screen_section_recipes_by_meal_gouter, RecipesFragment.class);
			addChain(R.string.ad4screen_section_recipes_by_meal_diner, RecipesFragment.class);
			addChain(R.string.ad4screen_section_recipes_by_stage, RecipesFragment.class);
			addChain(R.string.ad4screen_section_recipes_by_stage_4, RecipesFragment.class);
			addChain(R.string.ad4screen_section_recipes_by_stage_6, RecipesFragment.class);
			addChain(R.string.ad4screen_section_recipes_by_stage_8, RecipesFragment.class);
			addChain(R.string.ad4screen_section_recipes_by_stage_12, RecipesFragment.class);
			addChain(R.string.ad4screen_section_recipes_by_stage_18, RecipesFragment.class);
			addChain(R.string.ad4screen_section_recipes_all, RecipesFragment.class);
			addChain(R.string.ad4screen_section_recipe_id, DetailFragment.class);
		}
	}
	
	/**
	 * Puts the home pager in front of the given classes. For example, (GrowingFragment,
	 * DYKFragment) becomes [HomeScreenPagerFragment, GrowingFragment, DYKFragment]. A call with no
	 * classes gives a chain holding only the home pager.
	 */
	private LinkedList<Class<? extends NestleBaseFragment>> getChain(Class<? extends NestleBaseFragment>... classes) {

		LinkedList<Class<? extends NestleBaseFragment>> chain = new LinkedList<Class<? extends NestleBaseFragment>>();
		chain.add(HomeScreenPagerFragment.class);
		Collections.addAll(chain, classes);
		
		return chain;
	}
	
	/**
	 * HashMap.put replaces the existing chain when two resource ids resolve to the same string, so
	 * the later addChain call wins.
	 */
	private void addChain(int stringKeyId, Class<? extends NestleBaseFragment>... classes) {
		String stringKey = context.getString(stringKeyId);
		LinkedList<Class<? extends NestleBaseFragment>> chain = getChain(classes);
		mappingChains.put(stringKey, chain);
	}
	
	/**
	 * Returns null for a null bundle, for a missing or empty section in both the top-level and the
	 * nested payload bundle, and for an unknown section. Otherwise the target's arguments are
	 * written into whichever of those two bundles held the section, and that bundle's contents
	 * become the intent's extras.
	 */
	public Intent getStartingIntent(Bundle arguments) {
		System.out.println("### NestleScreenDispatcher startApp");
		if (arguments == null)
			return null;
		
		System.out.println("###1 arguments : "+arguments);
		String fragmentId = arguments.getString(keySection);
		System.out.println("###2 fragmentId : "+fragmentId);
		if (TextUtils.isEmpty(fragmentId)) {
			// the section may be nested in the push payload bundle
			arguments = arguments.getBundle(keyPayload);
			System.out.println("###3 arguments : "+arguments);
			if (arguments == null)
				return null;
			fragmentId = arguments.getString(keySection);
			System.out.println("###4 fragmentId : "+fragmentId);
			if (TextUtils.isEmpty(fragmentId))
				return null;
		}
		
		// Every chain built by getChain has at least one element, so the size check in the screens
		// step below never goes negative.
		LinkedList<Class<? extends NestleBaseFragment>> chain = mappingChains.get(fragmentId);
		if ((chain == null) || chain.isEmpty())
			return null;
		Class<? extends NestleBaseFragment> targetFragment = chain.getLast();
		
		Intent intent = new Intent(context, NestleActivity.class);
		intent.setAction(NestleActivity.ACTION_OPEN_PUSH_NOTIFICATION_SCREEN);
		intent.putExtra(NestleActivity.EXTRA_FRAGMENT_CLASS, targetFragment);
		// A recipe detail is set up only when the bundle has an entry under the prefix key. That
		// entry is parsed as a plain number first, and the prefixed recipe value is the fallback.
		if ((targetFragment == DetailFragment.class) && arguments.containsKey(valueRecipePrefix)) {
			long recipeId = 0;
			String recipeIdPrefixed = arguments.getString(valueRecipePrefix);
			try {
				recipeId = Long.parseLong(recipeIdPrefixed);
			}
			catch (Exception e) {
				recipeId = 0;
			}
			finally {
				// The finally block runs after both a successful parse and a caught exception, so
				// any failed or zero parse falls through to the recipe key. For example, the
				// prefix followed by 42 is stripped to "42" and parsed as 42. If that also fails,
				// the id stays 0.
				if (recipeId == 0) {
					recipeIdPrefixed = arguments.getString(keyRecipe);
					if (recipeIdPrefixed != null && recipeIdPrefixed.startsWith(valueRecipePrefix))
						recipeIdPrefixed = recipeIdPrefixed.substring(valueRecipePrefix.length());
					try {
						recipeId = Long.parseLong(recipeIdPrefixed);
					} catch (NumberFormatException e) {
					}
				}
				// The detail screen receives a one-element id list together with the matching
				// start id and the Recipe type name.
				long[] identifiers = new long[1];
				identifiers[0] = recipeId;
				arguments.putLong(DetailFragment.EXTRA_START_ITEM_ID, recipeId);
				arguments.putLongArray(DetailFragment.EXTRA_ITEM_IDS, identifiers);
				arguments.putString(DetailFragment.EXTRA_ITEM_TYPE, Recipe.class.getSimpleName());
			}
		}
		else if ((targetFragment == RecipesFragment.class) && fragmentId.startsWith("8")) {
			if (fragmentId.equalsIgnoreCase("8")) {
				setupBundleForRecipeByStageDevelopment(arguments);
			} else {
				int stageIndex = -1;
				String stageIndexStr = fragmentId.substring(fragmentId.length() - 1);
				if (TextUtils.isDigitsOnly(stageIndexStr))
					stageIndex = Integer.parseInt(stageIndexStr);
				int stageId = CountryUtils.getStageByIndex(BackendData.getData().getCountry(), stageIndex).getId();
				arguments.putInt(RecipesFragment.EXTRA_MODE, 1);
				arguments.putInt(RecipesFragment.EXTRA_CATEGORY, stageId);
			}
		}
		else if ((targetFragment == RecipesFragment.class) && fragmentId.startsWith("71")) {
			setupBundleForRecipeByMeal(arguments);
		}
		else if ((targetFragment == RecipesFragment.class) && fragmentId.startsWith("72")) {
			setupBundleForRecipeAll(arguments);
		}
		else if ((targetFragment == RecipesFragment.class) && fragmentId.startsWith("73")) {
			System.out.println("### search "+fragmentId);
		}
		else if ((targetFragment == RecipesFragment.class) && fragmentId.startsWith("7")) {
			// The meal type comes from the section's last digit, and digits 4 to 6 are shifted
			// down by 3. For example, "75" gives 2, while "74" gives 1. Other digits pass through
			// unchanged, and a non-digit ending stays -1.
			int mealTypeIndex = -1;
			String mealTypeIndexStr = fragmentId.substring(fragmentId.length() - 1);
			if (TextUtils.isDigitsOnly(mealTypeIndexStr))
				mealTypeIndex = Integer.parseInt(mealTypeIndexStr);
			if ((mealTypeIndex > 3) && (mealTypeIndex < 7))
				mealTypeIndex = mealTypeIndex - 3;
			arguments.putInt(RecipesFragment.EXTRA_MODE, 0);
			arguments.putInt(RecipesFragment.EXTRA_CATEGORY, mealTypeIndex);
		}
		else if (targetFragment == DYKFragment.class) {
			// The category is chosen by the section's final character: "1" gives 1, "2" gives 2,
			// "3" gives 0, and anything else gives -1.
			int category = -1;
			if (fragmentId.endsWith("1")) {
				category = 1;
			} else if (fragmentId.endsWith("2")) {
				category = 2;
			} else if (fragmentId.endsWith("3")) {
				category = 0;
			}
			arguments.putInt(DYKFragment.EXTRA_CATEGORY, category);
		}
		else if (targetFragment == ArchiveFragment.class) {
			// The archive opens for the child chosen by the stored current-child index. That
			// child's fields are copied into the arguments through Child.put.
			List < Child > children = NestleDAO.getChildren();
			ProfilePreferences preferences = ProfilePreferences.getPreferences(context);
			int index = preferences.getCurrentChildIndex(children);
			Child child = children.get(index);
			Bundle bundle = Child.put(null, child);
			arguments.putAll(bundle);
			System.out.println("### bundle dispatch "+bundle);
			System.out.println("### arguments dispatch "+arguments);
		}
		
		// Takes every chain element except the last. For a chain of home, growing and DYK
		// fragments, this gives the names of the home and growing classes. A single-element chain
		// gives an empty array.
		String[] screens = new String[chain.size()-1];	// exclude the last (the target itself)
		for(int i=0; i<screens.length; i++)
		{
			screens[i] = chain.get(i).getName();
		}

		// The extras are added after all target-specific keys have been written, so the intent
		// carries them along with the original push fields.
		intent.putExtras(arguments);
		intent.putExtra(EXTRA_STACK_HISTORY_SCREEN, screens);

		return intent;
	}

	/**
	 * Sets mode 0. The true or false result is not read by getStartingIntent.
	 */
	private boolean setupBundleForRecipeByMeal(Bundle args) {
		return setupBundleForRecipeCategory(args, 0);
	}
	 
	/**
	 * Sets mode 1 and leaves the category unset, unlike the numbered stage sections.
	 */
	private boolean setupBundleForRecipeByStageDevelopment(Bundle args) {
		return setupBundleForRecipeCategory(args, 1);
	}
	
	/**
	 * Sets mode 2 for the list of all recipes.
	 */
	private boolean setupBundleForRecipeAll(Bundle args) {
		return setupBundleForRecipeCategory(args, 2);
	}
	

	/**
	 * Writes only the mode, and returns false without writing when the bundle is null.
	 */
	private boolean setupBundleForRecipeCategory(Bundle args, int mode) {
		if (args == null)
			return false;
		args.putInt(RecipesFragment.EXTRA_MODE, mode);
		return true;
	}
}
