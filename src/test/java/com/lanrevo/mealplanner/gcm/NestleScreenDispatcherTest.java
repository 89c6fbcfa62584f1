/*
 * Checks how a push payload's section code becomes the intent that opens a screen: the fragment
 * class to show, its extras, and the names of the screens stacked beneath it. The first test asks
 * the dispatcher directly, both signed in and signed out. The second launches the app with the
 * payload and checks the screen shown and where back leads. The third checks that the archive
 * intent carries the current child. Sign-in is a stored user id, and the first and third tests
 * call updateNavigationMode after changing it, before the dispatcher is asked.
 */
package com.lanrevo.mealplanner.gcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.os.Bundle;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.NestleActivity;
import com.lanrevo.mealplanner.NestleApplication;
import com.lanrevo.mealplanner.care.BottlesFragment;
import com.lanrevo.mealplanner.care.archive.ArchiveFragment;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.growing.DYKFragment;
import com.lanrevo.mealplanner.growing.GrowingFragment;
import com.lanrevo.mealplanner.home.HomeScreenPagerFragment;
import com.lanrevo.mealplanner.meals.DetailFragment;
import com.lanrevo.mealplanner.meals.RecipesFragment;
import com.lanrevo.mealplanner.profile.parent.ParentProfileFragment;
import com.lanrevo.mealplanner.shopping.ShoppingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A push names a section; NestleActivity opens its screen with a back stack. */
@RunWith(RobolectricTestRunner.class)
public class NestleScreenDispatcherTest {

	/**
	 * JUnit creates a new instance for each test, so each test gets its own host.
	 */
	private final AppHost host = new AppHost();

	/**
	 * Puts the section, then the extras as key, value string pairs, so extras must come in pairs.
	 */
	private static Bundle push(String section, String... extras) {
		Bundle bundle = new Bundle();
		bundle.putString("section", section);
		for (int i = 0; i < extras.length; i += 2) {
			bundle.putString(extras[i], extras[i + 1]);
		}
		return bundle;
	}

	private static Intent open(Bundle push) {
		return NestleApplication.getScreenDispatcher().getStartingIntent(push);
	}

	/**
	 * Class names in the order given, bottom of the back stack first.
	 */
	private static String[] stack(Class<?>... screens) {
		String[] names = new String[screens.length];
		for (int i = 0; i < screens.length; i++) {
			names[i] = screens[i].getName();
		}
		return names;
	}

	@Test
	public void sectionsMapToScreensAndTheirBackStacks() {
		// Storing a user id signs the user in; updateNavigationMode makes the dispatcher take it
		// into account.
		ProfilePreferences.getPreferences(AppHost.app()).updateString("cid-claire", "CID.User.Id");
		NestleApplication.updateNavigationMode();
		// Section 70 with recipe_ 201 opens the detail of recipe 201, passed as a one-item long
		// array, over the home screen.
		Intent recipe = open(push("70", "recipe_", "201"));
		assertSame(DetailFragment.class, recipe.getSerializableExtra(NestleActivity.EXTRA_FRAGMENT_CLASS));
		assertArrayEquals(new long[] {201}, recipe.getLongArrayExtra("Detail.IDs"));
		assertArrayEquals(stack(HomeScreenPagerFragment.class), recipe.getStringArrayExtra(NestleScreenDispatcher.EXTRA_STACK_HISTORY_SCREEN));
		// 331 opens DYKFragment with category 1, above home and the growing hub.
		Intent dyk = open(push("331"));
		assertSame(DYKFragment.class, dyk.getSerializableExtra(NestleActivity.EXTRA_FRAGMENT_CLASS));
		assertEquals(1, dyk.getIntExtra("DYK.Category", -1));
		assertArrayEquals(stack(HomeScreenPagerFragment.class, GrowingFragment.class), dyk.getStringArrayExtra(NestleScreenDispatcher.EXTRA_STACK_HISTORY_SCREEN));
		// 84 and 75 both open RecipesFragment but in different modes; 75 also picks category 2.
		Intent byStage = open(push("84"));
		assertSame(RecipesFragment.class, byStage.getSerializableExtra(NestleActivity.EXTRA_FRAGMENT_CLASS));
		assertEquals(1, byStage.getIntExtra("Recipes.Mode", -1));
		Intent byMeal = open(push("75"));
		assertEquals(0, byMeal.getIntExtra("Recipes.Mode", -1));
		assertEquals(2, byMeal.getIntExtra("Recipes.Category", -1));
		Bundle nested = new Bundle();
		// A payload nested under the GCM payload key is unwrapped first, so section 2 still opens
		// the parent profile.
		nested.putBundle("com.ad4screen.sdk.extra.GCM_PAYLOAD", push("2"));
		assertSame(ParentProfileFragment.class, open(nested).getSerializableExtra(NestleActivity.EXTRA_FRAGMENT_CLASS));
		// An unknown section gives no intent at all.
		assertNull(open(push("99")));

		// After signing out, sections 70 and 53 fall back to the home screen, while 4 still opens
		// the shopping list.
		ProfilePreferences.getPreferences(AppHost.app()).edit().remove("CID.User.Id").commit();
		NestleApplication.updateNavigationMode();
		assertSame(HomeScreenPagerFragment.class, open(push("70", "recipe_", "201")).getSerializableExtra(NestleActivity.EXTRA_FRAGMENT_CLASS));
		assertSame(HomeScreenPagerFragment.class, open(push("53")).getSerializableExtra(NestleActivity.EXTRA_FRAGMENT_CLASS));
		assertSame(ShoppingFragment.class, open(push("4")).getSerializableExtra(NestleActivity.EXTRA_FRAGMENT_CLASS));
	}

	/**
	 * Starts the app's launcher intent with the payload as extras, then lets 3000 ms pass before
	 * the screen is checked.
	 */
	private void launchWith(Bundle push) {
		Intent launch = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
		host.start(launch.putExtras(push));
		host.pass(3000);
	}

	@Test
	public void aPushOpensItsScreenAndBackGoesHome() {
		AppHost.runServices();
		AppHost.child("Lea", System.currentTimeMillis() - 200 * 86400000L, Child.Sex.FEMALE, Child.Feeding.MIXED);
		ProfilePreferences preferences = ProfilePreferences.getPreferences(AppHost.app());
		preferences.edit().putInt("NB.Launch", 1).commit();

		// Not signed in: section 53 lands on home.
		launchWith(push("53"));
		assertSame(HomeScreenPagerFragment.class, host.fragment().getClass());

		AppHost.signedIn("cid-claire");
		launchWith(push("53"));
		// Signed in, section 53 opens BottlesFragment, and back returns to the home screen stacked
		// beneath it.
		assertSame(BottlesFragment.class, host.fragment().getClass());
		host.back();
		assertSame(HomeScreenPagerFragment.class, host.fragment().getClass());

		// With an unknown section, the app opens normally on home.
		launchWith(push("99"));
		assertSame(HomeScreenPagerFragment.class, host.fragment().getClass());
	}

	/** Twins: the archive's intent carries the current child, either twin, and no file descriptor (which Android refuses in an intent). */
	@Test
	public void theArchiveOpensWithTheCurrentChild() {
		// Two children with the same birth time; each in turn is made the current child, and the
		// archive intent must carry that one.
		Child lea = AppHost.child("Lea", 1746057600000L, Child.Sex.FEMALE, Child.Feeding.MIXED);
		Child noa = AppHost.child("Noa", 1746057600000L, Child.Sex.FEMALE, Child.Feeding.MIXED);
		AppHost.signedIn("cid-claire");
		NestleApplication.updateNavigationMode();
		for (Child child : new Child[] {lea, noa}) {
			ProfilePreferences.getPreferences(AppHost.app()).setCurrentChildId(child.getId());
			Intent archive = open(push("5"));
			assertSame(ArchiveFragment.class, archive.getSerializableExtra(NestleActivity.EXTRA_FRAGMENT_CLASS));
			assertEquals(child.getName(), Child.get(archive).getName());
			assertFalse(child.getName(), archive.hasFileDescriptors());
		}
	}
}
