/*
 * Robolectric tests of the home screen for two stored children, driven through the AppHost helper.
 * setUp refreshes the content, stores two children of different age, sex and feeding, and only
 * then opens home, so the pager is built with both. Each test finds a child's page with page(),
 * checks what its cards show against what BackendData, CountryUtils and FoodUtils compute for that
 * child's stage, and follows clicks, menu picks or broadcasts to the screen or log output they
 * produce. The default time zone is saved per instance and restored after every test, so one that
 * moves the clock leaves later tests unaffected.
 */
package com.lanrevo.mealplanner.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.NestleApplication;
import com.lanrevo.mealplanner.cid.ui.CIDActivity;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.backend.bean.Country;
import com.lanrevo.mealplanner.content.backend.bean.MealCourse;
import com.lanrevo.mealplanner.content.backend.bean.MenuMeals;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.content.utils.CountryUtils;
import com.lanrevo.mealplanner.content.utils.FoodUtils;
import com.lanrevo.mealplanner.faq.NestleServiceFragmentTest;
import com.lanrevo.mealplanner.faq.QuestionsPagerFragment;
import com.lanrevo.mealplanner.growing.DYKFragment;
import com.lanrevo.mealplanner.growing.GrowingFragment;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.meals.DetailFragment;
import com.lanrevo.mealplanner.meals.RecipesFragment;
import com.lanrevo.mealplanner.profile.child.ChildProfilePagerFragment;
import com.lanrevo.mealplanner.profile.parent.ParentProfileFragment;
import com.lanrevo.mealplanner.shopping.ShoppingFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** The home screen of two children, after a content refresh from the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

	/**
	 * Read when JUnit builds the instance for a test, so before setUp or the test body can change
	 * the default.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private AppHost host;
	private Child emma;
	private Child louis;

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	@Before
	public void setUp() {
		// The order matters: content first, because the children's stages come from it, then the
		// children, then home, so the pager sees both.
		host = AppHost.refreshed();
		emma = AppHost.child("Emma", AppHost.ago(9, 3), Child.Sex.FEMALE, Child.Feeding.NURSING);
		louis = AppHost.child("Louis", AppHost.ago(1, 3), Child.Sex.MALE, Child.Feeding.FORMULA);
		host.home();
	}

	/** The pager's page of the named child. */
	private View page(String name) {
		// Scans only the pages the pager currently holds as views; with two pages and the pager's
		// default of one page kept on each side, both are attached.
		ViewPager pager = (ViewPager) host.current.findViewById(R.id.change_child_view_pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (AppHost.texts(pager.getChildAt(i)).get(0).startsWith(name)) {
				return pager.getChildAt(i);
			}
		}
		// Fails with the missing name rather than a NullPointerException further on.
		throw new AssertionError("no page for " + name);
	}

	/**
	 * The stage is chosen from the loaded country's stage list for the child's age, the same
	 * source the home cards read from.
	 */
	private static Country.Stage stage(Child child) {
		return CountryUtils.getStageDescription(BackendData.getData().getCountry().getStages(), child);
	}

	@Test
	public void pagePerChildAndSwipeStoresCurrentChild() {
		ViewPager pager = (ViewPager) host.current.findViewById(R.id.change_child_view_pager);
		assertEquals(2, pager.getAdapter().getCount());
		List<String> first = AppHost.texts(page("Emma"));
		assertTrue(first.get(0), first.get(0).startsWith("Emma (girl) is 9 months"));
		assertEquals(stage(emma).getBabyTagLine().getGirl(), first.get(1));
		// Breastfed: no bottle button.
		assertTrue(first.contains("Breastfeeding"));
		assertFalse(first.contains("Bottle"));

		// Switching to index 1 and idling lets the page-change callback run, which is what writes
		// the current child id checked next.
		pager.setCurrentItem(1);
		AppHost.idle(1000);
		assertEquals(louis.getId(), ProfilePreferences.getPreferences(AppHost.app()).getCurrentChildId());
		List<String> second = AppHost.texts(page("Louis"));
		assertEquals(stage(louis).getBabyTagLine().getBoy(), second.get(1));
		assertTrue(second.contains("Bottle"));
		assertFalse(second.contains("Breastfeeding"));
	}

	@Test
	public void recipeOfTheDayIsFromTodaysMenuAndOpensItsDetail() {
		View card = page("Emma").findViewById(R.id.recipe_of_day_card);
		TextView nameView = (TextView) card.findViewById(R.id.recipe_of_day_name);
		String name = nameView.getText().toString();
		host.click(card);

		Fragment detail = host.fragment();
		assertTrue(detail instanceof DetailFragment);
		long recipeId = detail.getArguments().getLong("Detail.CurrentID");
		assertEquals(name, BackendData.getData().getDAO().getRecipe(recipeId).getName());
		List<Long> today = new ArrayList<Long>();
		for (MenuMeals meal : FoodUtils.getDailyMenu(stage(emma), emma, new Date()).getMeals()) {
			for (MealCourse course : meal.getMealCourses()) {
				today.add(course.getIdRecipe());
			}
		}
		assertTrue(today.contains(recipeId));
	}

	/** From 11:00, when lunch starts, the card shows a lunch recipe of today's menu. */
	@Test
	public void recipeOfTheDayIsOfTheMealStartedThisHour() {
		// Sets the local time to 11:30 on today's weekday as counted in UTC, then rebuilds home so
		// the card is chosen for that hour.
		NestleServiceFragmentTest.localNow(Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.DAY_OF_WEEK), 11, 30);
		host.home();
		List<String> lunch = new ArrayList<String>();
		for (MenuMeals meal : FoodUtils.getDailyMenu(stage(emma), emma, new Date()).getMeals()) {
			// The loop condition is false at once for any meal whose type is not 2, so only that
			// meal's course names are collected.
			for (int i = 0; meal.getType() == 2 && i < meal.getMealCourses().size(); i++) {
				lunch.add(BackendData.getData().getDAO().getRecipe(meal.getMealCourses().get(i).getIdRecipe()).getName());
			}
		}
		String name = ((TextView) page("Emma").findViewById(R.id.recipe_of_day_name)).getText().toString();
		assertTrue(name + " not in " + lunch, lunch.contains(name));
	}

	@Test
	public void tipOfTheDayStaysAllDayAndOpensGrowingDyk() {
		String tip = ((TextView) page("Emma").findViewById(R.id.tip_of_day_text)).getText().toString();
		List<String> articles = new ArrayList<String>();
		for (Country.DykCategory category : stage(emma).getDykCategories()) {
			for (Country.Article article : category.getArticles()) {
				articles.add(article.getContent());
			}
		}
		assertTrue(articles.contains(tip));

		// Reopened, the card shows the stored tip and opens the category that holds it (of two at this stage).
		for (int round = 0; round < 12; round++) {
			host.home();
			assertEquals(tip, ((TextView) page("Emma").findViewById(R.id.tip_of_day_text)).getText().toString());
			host.click(page("Emma").findViewById(R.id.tip_of_day_card));
			List<String> opened = new ArrayList<String>();
			for (Country.Article article : stage(emma).getDykCategories().get(((DYKFragment) host.fragment()).getCategoryIndex()).getArticles()) {
				opened.add(article.getContent());
			}
			assertTrue(opened.contains(tip));
		}
		// Back from the DYK screen lands on the Growing screen it was stacked on, not on home.
		host.back();
		assertTrue(host.fragment() instanceof GrowingFragment);
	}

	@Test
	public void overflowItemsOpenTheirScreens() {
		// items and screens are parallel arrays; after each pick the home item must bring back the
		// home pager before the next pick.
		int[] items = {R.id.growing_strong_menu_item, R.id.recipes_menu_item, R.id.shopping_menu_item, R.id.questions_menu_item};
		List<Class<?>> screens = Arrays.<Class<?>>asList(GrowingFragment.class, RecipesFragment.class, ShoppingFragment.class,
				QuestionsPagerFragment.class);
		for (int i = 0; i < items.length; i++) {
			host.pick(items[i]);
			assertEquals(screens.get(i), host.fragment().getClass());
			host.pick(R.id.home_menu_item);
			assertEquals(HomeScreenPagerFragment.class, host.fragment().getClass());
		}
		host.pick(R.id.child_profile_menu_item);
		assertEquals(ChildProfilePagerFragment.class, host.fragment().getClass());
	}

	@Test
	public void homeMenuDumpsDatabasesAndEditsParentOrSignsIn() {
		// The send item writes the database dump; the folder must then hold exactly two files, one
		// of them the main database.
		host.pick(R.id.button_send);
		assertEquals("Done.", ShadowToast.getTextOfLatestToast());
		List<String> dumped = Arrays.asList(NestleApplication.getFileCache().getFolder("dump").list());
		assertTrue(dumped.toString(), dumped.size() == 2 && dumped.contains("nestle.db"));

		// A CID country without a CID id: the sign-in screen.
		host.current.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, host.menu().findItem(R.id.button_edit));
		// The sign-in screen is another activity, so the test reads the intent that was started
		// rather than a fragment.
		assertEquals(CIDActivity.class.getName(), AppHost.sent().getComponent().getClassName());

		// With the stand-in's account id, and its last update so that the sync moves nothing: the parent profile.
		ProfilePreferences.getPreferences(AppHost.app()).edit().putString(ProfilePreferences.CID_USER_ID, "cid-claire")
				.putString(ProfilePreferences.LAST_LOCALLY_MODIFIED, "2024-06-01T10:00:00Z").commit();
		// The preferences are written before home is rebuilt, so the new menu state reads the
		// stored account id.
		host.home();
		host.pick(R.id.button_edit);
		assertEquals(ParentProfileFragment.class, host.fragment().getClass());
	}

	@Test
	public void theNetworkBackRefreshesEachPageOnceAfterVisitsElsewhere() {
		for (int i = 0; i < 2; i++) {
			host.pick(R.id.growing_strong_menu_item);
			host.back();
		}
		// Clearing the log first means only lines written after the connectivity broadcast are
		// counted.
		ShadowLog.clear();
		AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.settle();
		int refreshes = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("A4S")) {
			refreshes += item.msg.startsWith("Update user preferences") ? 1 : 0;
		}
		// Two refresh lines, one per child page, even though the Growing screen was opened and
		// left twice beforehand.
		assertEquals(2, refreshes);
	}
}
