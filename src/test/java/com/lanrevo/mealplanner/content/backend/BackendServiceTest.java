/*
 * Checks the content refresh service: an update action is started, AppHost.runServices is called,
 * and the test then reads the request lines the server received and the local broadcasts the
 * service sent. The before hook builds the app, empties its queue of started services and
 * registers one receiver for all seven actions, which writes into broadcasts. refresh and
 * recipeRequests read only the part of the server's request log that follows the count taken
 * before the action, so earlier requests never leak in. Clearing the backend preferences makes the
 * next action fetch again.
 */
package com.lanrevo.mealplanner.content.backend;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.lanrevo.mealplanner.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The content refresh service against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BackendServiceTest {

	/**
	 * Filled by the receiver registered in freshContent, in arrival order; refresh empties it
	 * before each action.
	 */
	private final List<String> broadcasts = new ArrayList<String>();

	@Before
	public void freshContent() {
		new AppHost();
		// What the app asked at its start stays undone: each test starts its own refreshes.
		while (shadowOf(AppHost.app()).getNextStartedService() != null) {
		}
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {BackendData.ACTION_UPDATE_COUNTRY, BackendData.ACTION_UPDATE_DYNAMIC_FORM,
				BackendData.ACTION_UPDATE_PRODUCTS, BackendData.ACTION_UPDATE_RECIPES, BackendData.ACTION_UPDATE_MENUS,
				BackendData.ACTION_UPDATE_FOOD, BackendData.ACTION_UPDATE_ALL}) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(AppHost.app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each entry is the action with its package prefix cut off, a space, and whether
				// the intent reported success, e.g. "UPDATE_MENUS true".
				broadcasts.add(intent.getAction().substring("Nestle.intent.action.".length()) + " "
						+ BackendData.isSuccessful(intent));
			}
		}, filter);
	}

	/** Runs the action; returns the paths it asked the stand-in for, and leaves what it broadcast in broadcasts. */
	private Set<String> refresh(String action) {
		// Request count before the action: only requests logged after it belong to this call.
		int before = AppHost.server().getRequests().size();
		broadcasts.clear();
		BackendData.startUpdate(action);
		AppHost.runServices();
		Set<String> paths = new LinkedHashSet<String>();
		for (String request : AppHost.server().getRequests().subList(before, AppHost.server().getRequests().size())) {
			// The query string is cut off, and the set keeps first-seen order with no repeats, so
			// five recipe pages show as one "GET /api/recipes".
			paths.add(request.replaceAll("\\?.*", ""));
		}
		return paths;
	}

	/** The recipe requests the action made (storing recipes may ask for the country too). */
	private List<String> recipeRequests(String action) {
		// Unlike refresh, this keeps the query string, so each page number and since parameter
		// stays visible.
		int before = AppHost.server().getRequests().size();
		refresh(action);
		List<String> requests = new ArrayList<String>();
		for (String request : AppHost.server().getRequests().subList(before, AppHost.server().getRequests().size())) {
			// Only recipe lines are kept; a country request made while storing recipes would
			// otherwise shift the expected list.
			if (request.startsWith("GET /api/recipes")) {
				requests.add(request);
			}
		}
		return requests;
	}

	private static void neverRefreshed() {
		// Clearing the backend preferences drops every stored last-update time, so the next action
		// fetches as if the app had never refreshed.
		BackendData.getData().getPreferences().edit().clear().commit();
	}

	@Test
	public void everyActionFetchesStoresAndBroadcastsAndTheLazyWindowSkipsASecondCall() {
		BackendDAO dao = BackendData.getData().getDAO();
		assertEquals(Arrays.asList("GET /api/country"), new ArrayList<String>(refresh(BackendData.ACTION_UPDATE_COUNTRY)));
		assertEquals(Arrays.asList("UPDATE_COUNTRY true"), broadcasts);
		assertEquals(Arrays.asList("GET /api/form_layout"), new ArrayList<String>(refresh(BackendData.ACTION_UPDATE_DYNAMIC_FORM)));
		assertEquals(Arrays.asList("UPDATE_DYNAMIC_FORM true"), broadcasts);
		assertEquals(Arrays.asList("GET /api/products"), new ArrayList<String>(refresh(BackendData.ACTION_UPDATE_PRODUCTS)));
		assertEquals(10, dao.getProducts().size());
		assertEquals(Arrays.asList("GET /api/recipes"), new ArrayList<String>(refresh(BackendData.ACTION_UPDATE_RECIPES)));
		assertEquals(16, dao.getAllRecipesCount());
		assertEquals(Arrays.asList("GET /api/menus"), new ArrayList<String>(refresh(BackendData.ACTION_UPDATE_MENUS)));
		assertEquals(20, dao.getAllMenusCount());
		assertEquals(Arrays.asList("UPDATE_MENUS true"), broadcasts);

		// Reset so that UPDATE_FOOD fetches its three kinds, in products, recipes, menus order,
		// and sends a single UPDATE_FOOD broadcast.
		neverRefreshed();
		assertEquals(Arrays.asList("GET /api/products", "GET /api/recipes", "GET /api/menus"),
				new ArrayList<String>(refresh(BackendData.ACTION_UPDATE_FOOD)));
		assertEquals(Arrays.asList("UPDATE_FOOD true"), broadcasts);
		neverRefreshed();
		assertEquals(Arrays.asList("GET /api/country", "GET /api/form_layout", "GET /api/products", "GET /api/recipes",
				"GET /api/menus"), new ArrayList<String>(refresh(BackendData.ACTION_UPDATE_ALL)));
		// UPDATE_ALL sends one broadcast per kind fetched, five in all, each under the UPDATE_ALL
		// action, as the next assertion shows.
		assertEquals(5, broadcasts.size());

		// Right after a full refresh, inside the lazy window, no request is made, yet the five
		// success broadcasts are still sent.
		assertEquals(0, refresh(BackendData.ACTION_UPDATE_ALL).size());
		assertEquals(Arrays.asList("UPDATE_ALL true", "UPDATE_ALL true", "UPDATE_ALL true", "UPDATE_ALL true",
				"UPDATE_ALL true"), broadcasts);
	}

	@Test
	public void pagesRunToTheEmptyOneAndALaterRefreshAsksSinceTheLastOne() {
		// With no stored page, paging starts at 1 and stops after the first empty page: 16 recipes
		// at five per page fill pages 1 to 4, and page 5 comes back empty.
		assertEquals(Arrays.asList("GET /api/recipes?page=1", "GET /api/recipes?page=2", "GET /api/recipes?page=3",
				"GET /api/recipes?page=4", "GET /api/recipes?page=5"), recipeRequests(BackendData.ACTION_UPDATE_RECIPES));

		Calendar lastRefresh = Calendar.getInstance();
		lastRefresh.set(2024, Calendar.JULY, 1, 12, 0);
		// A stored last-update time under the recipes key; later requests send it as the since
		// day.
		BackendData.getData().getPreferences().putLastUpdate("Recipes", lastRefresh.getTimeInMillis());
		// Six recipes changed after that day: a full page, one more, then the empty page.
		assertEquals(Arrays.asList("GET /api/recipes?page=1&since=2024-07-01", "GET /api/recipes?page=2&since=2024-07-01",
				"GET /api/recipes?page=3&since=2024-07-01"), recipeRequests(BackendData.ACTION_UPDATE_RECIPES));
		// Still 16: the six changed recipes replace stored ones instead of adding rows.
		assertEquals(16, BackendData.getData().getDAO().getAllRecipesCount());
	}
}
