package com.generic.android.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;

/** The date arithmetic behind child ages, stages and the archive's day windows. */
@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

	private static long at(int year, int month, int day) {
		return new GregorianCalendar(year, month, day, 12, 0).getTimeInMillis();
	}

	@Test
	public void timeDifferenceBorrowsDaysAndMonthsInEitherOrder() {
		assertArrayEquals(new int[] {2, 3, 20}, DateUtils.getTimeDifference(at(2012, Calendar.JANUARY, 5), at(2014, Calendar.APRIL, 25)));
		// Day borrow: Jan 31 to Mar 1 is one month and one day.
		assertArrayEquals(new int[] {0, 1, 1}, DateUtils.getTimeDifference(at(2013, Calendar.JANUARY, 31), at(2013, Calendar.MARCH, 1)));
		// Year borrow: Nov 2013 to Feb 2014 is three months, whichever stamp comes first.
		assertArrayEquals(new int[] {0, 3, 0}, DateUtils.getTimeDifference(at(2014, Calendar.FEBRUARY, 10), at(2013, Calendar.NOVEMBER, 10)));
	}

	@Test
	public void ageInMonthsDropsTheDays() {
		assertEquals(27, DateUtils.getAgeInMonths(at(2012, Calendar.JANUARY, 5), at(2014, Calendar.APRIL, 25)));
		assertEquals(0, DateUtils.getAgeInMonths(at(2014, Calendar.APRIL, 1), at(2014, Calendar.APRIL, 30)));
	}

	@Test
	public void shiftByMonthsClampsToTheMonthsLength() {
		Calendar shifted = Calendar.getInstance();
		shifted.setTime(DateUtils.shiftTimeByMonths(new GregorianCalendar(2013, Calendar.JANUARY, 31).getTime(), 1));
		assertEquals(Calendar.FEBRUARY, shifted.get(Calendar.MONTH));
		assertEquals(28, shifted.get(Calendar.DAY_OF_MONTH));
	}

	@Test
	public void weekDaysAreMondayFirst() {
		assertEquals(7, DateUtils.getDayOfWeekUsToStandard(Calendar.SUNDAY));
		assertEquals(1, DateUtils.getDayOfWeekUsToStandard(Calendar.MONDAY));
		assertEquals(Calendar.SUNDAY, DateUtils.getDayOfWeekStandardToUs(7));
		assertEquals(-1, DateUtils.getDayOfWeekStandardToUs(8));
	}

	@Test
	public void durationsAndIsoStamps() {
		assertEquals("01:04", DateUtils.formatDuration(64));
		assertEquals("61:40", DateUtils.formatDuration(3700));
		assertEquals("2013-06-14", DateUtils.getIso8601DateStamp(new GregorianCalendar(2013, Calendar.JUNE, 14)));
		assertEquals(1000L, DateUtils.parseIso8601DateTime("1000").getTimeInMillis());
	}

	@Test
	public void aDateWithoutItsDayIsTheMonthsFirst() {
		GregorianCalendar june = DateUtils.parseIso8601DateTime("2014-06");
		assertEquals(2014, june.get(Calendar.YEAR));
		assertEquals(Calendar.JUNE, june.get(Calendar.MONTH));
		assertEquals(1, june.get(Calendar.DAY_OF_MONTH));
	}
}
