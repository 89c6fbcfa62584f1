package com.lanrevo.mealplanner.content.utils;

import static org.junit.Assert.assertEquals;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.backend.bean.Country;
import com.lanrevo.mealplanner.content.local.bean.Child;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A child's age in whole months and its stage of the country (bundled stages 0-3, 4-5, 6-7, 8-11, 12-17, 18-36). */
@RunWith(RobolectricTestRunner.class)
public class ChildStageTest {

	private static Child bornAgo(int months, int days) {
		Child child = new Child();
		child.setBirthDate(AppHost.ago(months, days));
		return child;
	}

	private static String stageName(Child child) {
		List<Country.Stage> stages = BackendData.getData().getCountry().getStages();
		return CountryUtils.getStageDescription(stages, child).getName();
	}

	@Test
	public void ageDropsTheDaysAndPicksTheStageHoldingIt() {
		Child newborn = bornAgo(0, 10);
		assertEquals(0, newborn.getAgeInMonths());
		assertEquals("1", stageName(newborn));
		// One day short of 4 months is still 3: the newborn stage.
		Child almostFour = bornAgo(4, -1);
		assertEquals(3, almostFour.getAgeInMonths());
		assertEquals("1", stageName(almostFour));
		Child nine = bornAgo(9, 3);
		assertEquals(9, nine.getAgeInMonths());
		assertEquals("4", stageName(nine));
		assertEquals(4, CountryUtils.getStageIndex(CountryUtils.getStageDescription(
				BackendData.getData().getCountry().getStages(), nine)));
		// Older than the last stage: the first stage.
		assertEquals("1", stageName(bornAgo(40, 0)));
	}
}
