package com.lanrevo.mealplanner.utils;

import static org.junit.Assert.assertNotNull;

import com.lanrevo.mealplanner.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The stage styling: stage 0 stands where no child's stage is known. */
@RunWith(RobolectricTestRunner.class)
public class UIUtilsTest {

	@Test
	public void stageZeroHasABottomLogoAndATimerIcon() {
		assertNotNull(UIUtils.getStagedBottomLogoDrawable(AppHost.app(), 0));
		assertNotNull(UIUtils.getStagedTimerIconDrawable(AppHost.app(), 0));
	}
}
