/*
 * Drives the bottle screen from home: slider positions become amounts, Enter stores each one for
 * the current child, and today's count, total and last amount update. The second test maps slider
 * progress to amounts across the whole range.
 */
package com.lanrevo.mealplanner.care;

import static org.junit.Assert.assertEquals;

import android.widget.SeekBar;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.bean.Bottle;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BottlesFragmentTest {

	@Test
	public void enterStoresTheAmountForTheChildAndUpdatesToday() {
		AppHost host = AppHost.home(2, 0, Child.Feeding.MIXED);
		host.click("Bottle");
		SeekBar slider = host.view(R.id.input_amount_slider);
		// Progress 47 snaps down to 40; adding the 30 ml minimum gives 70 ml.
		slider.setProgress(47);
		host.click("Enter");
		// Progress 125 snaps to 120, so 150 ml; today's total becomes 70 + 150 = 220.
		slider.setProgress(125);
		host.click("Enter");

		assertEquals("2", host.text(R.id.quantity));
		assertEquals("220 ml", host.text(R.id.care_total_value_field));
		assertEquals("150 ml", host.text(R.id.care_last_amount_field));
		// After Enter the input returns to the 30 ml minimum.
		assertEquals("30 ml", host.text(R.id.input_amount_field));
		List<Bottle> bottles = NestleDAO.getBottles(host.child);
		assertEquals(2, bottles.size());
		assertEquals(70, bottles.get(0).getAmount());
		assertEquals(150, bottles.get(1).getAmount());
	}

	/** volume_min 30, volume_max 300, volume_step 10: the slider runs over 0..270 and snaps down to a step. */
	@Test
	public void sliderSnapsDownToAStepWithinTheVolumeRange() {
		AppHost host = AppHost.home(2, 0, Child.Feeding.FORMULA);
		host.click("Bottle");
		SeekBar slider = host.view(R.id.input_amount_slider);
		assertEquals(270, slider.getMax());
		// Each pair is a progress value and the amount shown. Progress 500 is past the maximum of
		// 270 and shows 300 ml. The progress read back is the snapped value, the amount minus 30.
		int[][] progressToAmount = {{9, 30}, {10, 40}, {47, 70}, {269, 290}, {500, 300}, {0, 30}};
		for (int[] pair : progressToAmount) {
			slider.setProgress(pair[0]);
			assertEquals("progress " + pair[0], pair[1] + " ml", host.text(R.id.input_amount_field));
			assertEquals(pair[1] - 30, slider.getProgress());
		}
	}
}
