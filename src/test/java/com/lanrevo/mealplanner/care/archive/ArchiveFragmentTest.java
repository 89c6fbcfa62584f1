/*
 * Tests the history screen with a fixed history: four bottles, one breastfeeding, one nappy and
 * one bump, each a set number of days and hours before now. It checks the list order of each tab
 * and that the last tab shown is reopened. It also checks the landscape chart, deletion by row
 * icon, by ticked rows and by Delete all with their confirmation texts, and the share email.
 * shownPane finds the visible tab pane. rows renders each adapter row and reads its first entry
 * view, or an empty string when that view is hidden.
 */
package com.lanrevo.mealplanner.care.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.care.archive.tabs.BottlePane;
import com.lanrevo.mealplanner.care.archive.tabs.NappiesTab;
import com.lanrevo.mealplanner.care.archive.tabs.TabPane;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.bean.Bottle;
import com.lanrevo.mealplanner.content.local.bean.BreastFeeding;
import com.lanrevo.mealplanner.content.local.bean.Bump;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.content.local.bean.Nappy;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.widget.ChartView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArchiveFragmentTest {

	private AppHost host;

	/**
	 * The hour is set and the minute is fixed at 15; seconds and milliseconds stay those of now.
	 */
	static Date daysAgo(int days, int hour) {
		GregorianCalendar time = new GregorianCalendar();
		time.add(Calendar.DATE, -days);
		time.set(Calendar.HOUR_OF_DAY, hour);
		time.set(Calendar.MINUTE, 15);
		return time.getTime();
	}

	/** A child of 8 months with a history logged over the past days, on home. */
	private void startWithHistory() {
		host = AppHost.home(8, 0, Child.Feeding.MIXED);
		NestleDAO.addBottle(new Bottle(host.child.getId(), daysAgo(0, 6), 120));
		NestleDAO.addBottle(new Bottle(host.child.getId(), daysAgo(1, 9), 90));
		NestleDAO.addBottle(new Bottle(host.child.getId(), daysAgo(1, 15), 150));
		// Twenty days back lies outside the 14-day chart but still appears in the list.
		NestleDAO.addBottle(new Bottle(host.child.getId(), daysAgo(20, 9), 60));
		NestleDAO.addBreastFeeding(new BreastFeeding(host.child.getId(), daysAgo(2, 8), 900, BreastFeeding.LEFT));
		NestleDAO.addNappy(new Nappy(host.child.getId(), daysAgo(0, 5), -1L));
		Bump bump = new Bump(host.child.getId());
		bump.setTitle("Elbow");
		bump.setTime(daysAgo(3, 17).getTime());
		NestleDAO.addBump(bump);
	}

	private TabPane shownPane() {
		ViewGroup tabs = host.view(R.id.care_tab);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			if (tabs.getChildAt(i).getVisibility() == View.VISIBLE) {
				// The first visible child of the tab container is taken as the current pane.
				return (TabPane) tabs.getChildAt(i);
			}
		}
		// Returns null when no pane is visible.
		return null;
	}

	/** The entry column of each row of the shown list, as its adapter makes them. */
	private List<String> rows() {
		ListView list = (ListView) shownPane().findViewById(R.id.list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are built from the adapter with no recycled view, so rows off screen are read
			// as well.
			View row = list.getAdapter().getView(i, null, list);
			View entry = ((ViewGroup) row.findViewById(R.id.view)).getChildAt(0);
			rows.add(entry.getVisibility() == View.VISIBLE ? ((TextView) entry).getText().toString() : "");
		}
		return rows;
	}

	@Test
	public void tabsListTheirEntriesNewestFirstAndTheLastTabIsKept() {
		startWithHistory();
		host.click("History");
		// Newest first: today 06:15 is 120, yesterday 15:15 is 150, yesterday 09:15 is 90, and
		// twenty days back is 60.
		assertEquals(Arrays.asList("120 ml", "150 ml", "90 ml", "60 ml"), rows());
		host.click("Breast");
		// 900 seconds shows as 15:00, followed by the side.
		assertEquals(Arrays.asList("15:00, Left"), rows());
		host.click("Bumps");
		assertEquals(Arrays.asList("Open"), rows());
		host.click("Nappies");
		// The nappy row's entry view is hidden, so it reads as empty.
		assertEquals(Arrays.asList(""), rows());

		host.back();
		host.click("History");
		// After leaving and coming back, the Nappies tab is still the one shown.
		assertTrue(shownPane() instanceof NappiesTab);
	}

	@Test
	@Config(qualifiers = "+land")
	public void landscapeShowsTheLastFourteenDaysAsAChart() {
		startWithHistory();
		host.click("History");
		TabPane pane = shownPane();
		assertTrue(pane instanceof BottlePane);
		assertNull(pane.findViewById(R.id.list));
		ChartView chart = (ChartView) pane.findViewById(R.id.chart);
		assertTrue(chart.isShown());
		// The values field is read by reflection and holds one point per day.
		ChartView.Point[] points = ReflectionHelpers.getField(chart, "values");
		assertEquals(14, points.length);
		// Yesterday gives 90 + 150 = 240 at index 12 and today gives 120 at index 13; the
		// twenty-day-old bottle falls outside.
		assertEquals(240f, points[12].y, 0f);
		assertEquals(120f, points[13].y, 0f);
		// Share is hidden in landscape.
		assertFalse(host.menu().findItem(R.id.button_share).isVisible());
	}

	@Test
	public void entriesAreDeletedByTheRowIconOrSelectedOrAllAfterConfirmation() {
		startWithHistory();
		host.click("History");
		host.layout();
		ListView list = (ListView) shownPane().findViewById(R.id.list);
		// The row icon removes the top row, 120 ml, with no confirmation step.
		list.getChildAt(0).findViewById(R.id.care_list_item_delete_button).performClick();
		assertEquals(Arrays.asList("150 ml", "90 ml", "60 ml"), rows());

		host.pick(R.id.button_edit);
		host.layout();
		// With nothing ticked, Delete opens no dialog.
		host.click("Delete");
		assertNull(AppHost.dialogText());
		// A tick does not outlive edit mode: left and entered again, nothing is selected.
		((CheckBox) list.getChildAt(1).findViewById(R.id.check)).performClick();
		host.pick(R.id.button_edit);
		host.pick(R.id.button_edit);
		host.layout();
		host.click("Delete");
		assertNull(AppHost.dialogText());
		((CheckBox) list.getChildAt(1).findViewById(R.id.check)).performClick();
		host.click("Delete");
		// The confirmation text states the number of ticked rows.
		assertEquals("Delete 1 bottle entry?", AppHost.dialogText());
		host.answer(AlertDialog.BUTTON_POSITIVE);
		// The ticked second row, 90 ml, is gone from the list and from storage.
		assertEquals(Arrays.asList("150 ml", "60 ml"), rows());
		assertEquals(2, NestleDAO.getBottles(host.child).size());

		host.pick(R.id.button_edit);
		host.click("Delete all");
		assertEquals("Delete all bottle entries?", AppHost.dialogText());
		host.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, NestleDAO.getBottles(host.child).size());
		// Delete all on the bottle tab leaves other kinds of entry, here the breastfeeding.
		assertEquals(1, NestleDAO.getBreastFeedings(host.child).size());
	}

	@Test
	public void shareEmailsTheChildsHistoryWithTheChart() {
		startWithHistory();
		host.click("History");
		host.layout();
		host.pick(R.id.button_share);

		Intent email = AppHost.sent();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		// The subject is the child's name.
		assertEquals("Lina", email.getStringExtra(Intent.EXTRA_SUBJECT));
		String[] lines = email.getStringExtra(Intent.EXTRA_TEXT).split("\n");
		// The body is one heading plus one line per bottle, 1 + 4 = 5 lines, newest first.
		assertEquals(5, lines.length);
		assertEquals("Bottle history:", lines[0]);
		assertTrue(lines[1], lines[1].endsWith(", 120 ml"));
		assertTrue(lines[4], lines[4].endsWith(", 60 ml"));
		// The chart is attached as a PNG file through EXTRA_STREAM.
		File chart = new File(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertTrue(chart.getName().endsWith(".png") && chart.length() > 0);
	}
}
