/*
 * These Robolectric tests check how the parent profile reaches the report server. The first drives
 * the app through AppHost. It seeds a child, opens the screen that a push bundle selects, fills
 * the parent fields and presses OK, then reads the newest report that AppHost's server recorded.
 * The second runs a local HttpServer whose report path answers with a 302 to a second path. It
 * routes sendNewProfile there through overridden Resources and expects exactly one POST carrying
 * the first name.
 */
package com.lanrevo.mealplanner.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Bundle;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.NestleApplication;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.library.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** A saved parent profile is posted to the stand-in's report path. */
@RunWith(RobolectricTestRunner.class)
public class TrackingUtilsTest {

	private final AppHost host = new AppHost();

	@Test
	public void savingTheParentProfilePostsTheUserFields() {
		// The L makes the product long: 200 * 86400000 is 17,280,000,000, which would overflow an
		// int. The birth time is therefore 200 days ago.
		AppHost.child("Lea", System.currentTimeMillis() - 200 * 86400000L, Child.Sex.FEMALE, Child.Feeding.MIXED);
		Bundle push = new Bundle();
		// getStartingIntent reads this bundle to pick the screen that host.start opens.
		push.putString("section", "2");
		host.start(NestleApplication.getScreenDispatcher().getStartingIntent(push));
		host.field("Title").setText("Ms");
		host.field("First name").setText("Julie");
		host.field("Last name").setText("Moreau");
		host.field("Email").setText("julie.moreau@example.com");
		host.click("OK");

		List<Map<String, String>> reports = AppHost.server().getReports();
		// The newest report is read, so reports the server recorded before this save do not affect
		// the checks.
		Map<String, String> report = reports.get(reports.size() - 1);
		assertEquals("Julie", report.get("user[first_name]"));
		assertEquals("Moreau", report.get("user[last_name]"));
		assertEquals("julie.moreau@example.com", report.get("user[email]"));
		// The title is typed as "Ms" but expected in the report as "ms".
		assertEquals("ms", report.get("user[civility]"));
		assertEquals("Lea", report.get("user[baby_1_name]"));
	}

	@Test
	public void aReportRedirectedOnItsServerIsPostedAgainAtTheNewPath() throws Exception {
		// The server's handler threads add to this list while the test thread reads it afterwards,
		// so it needs a thread-safe list.
		final List<String> received = new CopyOnWriteArrayList<String>();
		// Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/report/profile", exchange -> {
			exchange.getResponseHeaders().add("Location", "/api/v2/report/profile");
			// A length of -1 sends the 302 with no body.
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		server.createContext("/api/v2/report/profile", exchange -> {
			received.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		final String reportServer = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// The app as built with its report server at that address.
		final Resources base = AppHost.app().getResources();
		// Only backend_server_post is rerouted to the local server; every other string id falls
		// through to the real resources.
		final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public String getString(int id) {
				return id == R.string.backend_server_post ? reportServer : super.getString(id);
			}
		};
		// commit() writes synchronously, so the first name is stored before sendNewProfile builds
		// the report.
		ProfilePreferences.getPreferences(AppHost.app()).edit().putString("Parent.FirstName", "Julie").commit();
		try {
			TrackingUtils.setProfileUpdated(AppHost.app(), true);
			// Only this call sees the overridden resources; the application context passed
			// elsewhere keeps its own.
			TrackingUtils.sendNewProfile(new ContextWrapper(AppHost.app()) {
				@Override
				public Resources getResources() {
					return resources;
				}
			});
			// Lets the send finish before the finally block stops the server.
			AppHost.settle();
		} finally {
			// Stopping in finally frees the port even when the send throws.
			server.stop(0);
		}

		assertEquals(1, received.size());
		// The received text is the failure message. The trailing "&" checks that the value ends at
		// "Julie".
		assertTrue(received.get(0), received.get(0).startsWith("POST ") && received.get(0).contains("user[first_name]=Julie&"));
	}
}
