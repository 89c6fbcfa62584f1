/*
 * Checks the chart each tab pane builds from its entries, read by reflection from the pane's
 * chartView field. ys collects the y of each point and asserts that its x equals its index. The
 * test feeds the bottle pane five entries around the edges of the window and the breast pane two
 * feedings. It then checks the daily sums, the date labels and the top of the axis.
 */
package com.lanrevo.mealplanner.care.archive.tabs;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.care.archive.adapters.BottleFeedingEntity;
import com.lanrevo.mealplanner.care.archive.adapters.BreastFeedingEntity;
import com.lanrevo.mealplanner.content.local.bean.BreastFeeding;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.widget.ChartView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TabPaneTest {

	/**
	 * Unlike the helper in the archive test, minutes and seconds stay those of now.
	 */
	private static Date daysAgo(int days, int hour) {
		GregorianCalendar time = new GregorianCalendar();
		time.add(Calendar.DATE, -days);
		time.set(Calendar.HOUR_OF_DAY, hour);
		return time.getTime();
	}

	private static float[] ys(TabPane pane) {
		ChartView.Point[] points = ReflectionHelpers.getField(ReflectionHelpers.getField(pane, "chartView"), "values");
		float[] ys = new float[points.length];
		for (int i = 0; i < points.length; i++) {
			// Points sit at x 0 to 13, one a day, oldest first.
			assertEquals(i, points[i].x, 0f);
			ys[i] = points[i].y;
		}
		return ys;
	}

	/**
	 * The chart covers 13 days ago through today, one point a day summing that day's values (breastfeeding in
	 * minutes), a date label every fifth day counted back from today, the top at the largest value label.
	 */
	@Test
	public void chartSumsEachOfTheLastFourteenDays() {
		AppHost host = AppHost.home(1, 0, Child.Feeding.MIXED);
		host.click("History");
		ViewGroup tabs = host.view(R.id.care_tab);
		Map<Class<?>, TabPane> panes = new HashMap<Class<?>, TabPane>();
		for (int i = 0; i < tabs.getChildCount(); i++) {
			panes.put(tabs.getChildAt(i).getClass(), (TabPane) tabs.getChildAt(i));
		}

		TabPane bottles = panes.get(BottlePane.class);
		// Fourteen days back at 23:00 falls outside the window; thirteen days back at 00:00 is its
		// first day.
		bottles.initChart(new ArrayList<BottleFeedingEntity>(Arrays.asList(
				new BottleFeedingEntity(1, daysAgo(14, 23), 500),
				new BottleFeedingEntity(2, daysAgo(13, 0), 60),
				new BottleFeedingEntity(3, daysAgo(6, 8), 90),
				new BottleFeedingEntity(4, daysAgo(0, 7), 120),
				new BottleFeedingEntity(5, daysAgo(0, 19), 150))));
		float[] expected = new float[14];
		expected[0] = 60;
		expected[7] = 90;
		// Index 0 is 13 days ago, index 7 is 6 days ago, and index 13 is today, where 120 + 150 =
		// 270.
		expected[13] = 270;
		assertEquals(Arrays.toString(expected), Arrays.toString(ys(bottles)));
		Object chart = ReflectionHelpers.getField(bottles, "chartView");
		SimpleDateFormat label = new SimpleDateFormat(bottles.getResources().getString(R.string.chart_date_format));
		Map<String, Float> dates = new HashMap<String, Float>();
		// Labels sit at indexes 3, 8 and 13, every fifth day counted back from today; noon is used
		// only to format the day.
		dates.put(label.format(daysAgo(10, 12)), 3f);
		dates.put(label.format(daysAgo(5, 12)), 8f);
		dates.put(label.format(daysAgo(0, 12)), 13f);
		assertEquals(dates, ReflectionHelpers.getField(chart, "hLabels"));
		// The top is 1500 although the largest daily sum is 270, so the axis top is not the
		// largest data value.
		assertEquals(1500f, (Float) ReflectionHelpers.getField(chart, "maxY"), 0f);

		TabPane breasts = panes.get(BreastPane.class);
		breasts.initChart(new ArrayList<BreastFeedingEntity>(Arrays.asList(
				new BreastFeedingEntity(6, daysAgo(1, 9), 900, BreastFeeding.LEFT.ordinal()),
				new BreastFeedingEntity(7, daysAgo(1, 21), 450, BreastFeeding.RIGHT.ordinal()))));
		// Yesterday has 900 + 450 = 1350 seconds, charted in minutes as 22.5 at index 12.
		assertEquals(22.5f, ys(breasts)[12], 0f);
	}
}
