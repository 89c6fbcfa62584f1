package com.lanrevo.mealplanner.tracking;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.NestleApplication;
import com.lanrevo.mealplanner.content.local.bean.Child;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

/** J48: a saved parent profile is posted to the stand-in's report path. */
@RunWith(RobolectricTestRunner.class)
public class TrackingUtilsTest {

	private final AppHost host = new AppHost();

	@Test
	public void savingTheParentProfilePostsTheUserFields() {
		AppHost.child("Lea", System.currentTimeMillis() - 200 * 86400000L, Child.Sex.FEMALE, Child.Feeding.MIXED);
		Bundle push = new Bundle();
		push.putString("section", "2");
		host.start(NestleApplication.getScreenDispatcher().getStartingIntent(push));
		host.field("Title").setText("Ms");
		host.field("First name").setText("Julie");
		host.field("Last name").setText("Moreau");
		host.field("Email").setText("julie.moreau@example.com");
		host.click("OK");

		List<Map<String, String>> reports = AppHost.server().getReports();
		Map<String, String> report = reports.get(reports.size() - 1);
		assertEquals("Julie", report.get("user[first_name]"));
		assertEquals("Moreau", report.get("user[last_name]"));
		assertEquals("julie.moreau@example.com", report.get("user[email]"));
		assertEquals("ms", report.get("user[civility]"));
		assertEquals("Lea", report.get("user[baby_1_name]"));
	}
}
