/*
 * Tests the breastfeeding screen's timer and its entry. Start disables Enter and both side buttons
 * until Stop. Enter stores a duration in seconds and a side for the child. Without a timed run,
 * Enter stores 600 seconds on the right. The second test checks that going back while the timer
 * counts leaves no new Timer- thread alive.
 */
package com.lanrevo.mealplanner.care;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.RadioButton;

import com.generic.android.utils.DateUtils;
import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.bean.BreastFeeding;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BreastFragmentTest {

	@Test
	public void timerCountsLocksTheChoiceAndEnterStoresSecondsAndSide() throws Exception {
		AppHost host = AppHost.home(1, 0, Child.Feeding.NURSING);
		host.click("Breastfeeding");
		Button enter = host.view(R.id.button_enter);
		RadioButton left = host.view(R.id.button_left);
		RadioButton right = host.view(R.id.button_right);

		// Without the timer and without a side: the default duration, on the right.
		host.click("Enter");
		host.click("Start");
		assertFalse(enter.isEnabled() || left.isEnabled() || right.isEnabled());
		// The timer ticks once a second on a thread of its own.
		Thread.sleep(2300);
		host.click("Stop");
		assertTrue(enter.isEnabled() && left.isEnabled() && right.isEnabled());
		// The counted text is kept to compare with the stored duration, formatted by
		// DateUtils.formatDuration, and with the last-duration field.
		String counted = host.text(R.id.care_new_duration);
		left.performClick();
		host.click("Enter");

		List<BreastFeeding> feedings = NestleDAO.getBreastFeedings(host.child);
		assertEquals(2, feedings.size());
		assertEquals(600, feedings.get(0).getDuration());
		assertEquals(BreastFeeding.RIGHT, feedings.get(0).getChoice());
		// A 2.3 s sleep covers at least one tick, so at least 1 second is stored.
		assertTrue(feedings.get(1).getDuration() >= 1);
		assertEquals(counted, DateUtils.formatDuration(feedings.get(1).getDuration()));
		assertEquals(BreastFeeding.LEFT, feedings.get(1).getChoice());
		assertEquals("2", host.text(R.id.quantity));
		assertEquals(counted, host.text(R.id.care_last_duration_field));
		assertEquals("Left", host.text(R.id.care_last_breast_choice));
		// After storing, the new-duration display resets to 00:00.
		assertEquals("00:00", host.text(R.id.care_new_duration));
	}

	@Test
	public void leavingTheScreenWhileCountingEndsTheTimer() throws Exception {
		AppHost host = AppHost.home(1, 0, Child.Feeding.NURSING);
		host.click("Breastfeeding");
		// Threads alive before Start are excluded, so only a timer started by this screen can fail
		// the check.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		host.click("Start");
		host.back();
		// The next tick finds the screen gone.
		Thread.sleep(2300);
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// java.util.Timer names its threads Timer-N by default; the message is the name of any
			// such new thread still alive.
			assertFalse(thread.getName(), !before.contains(thread) && thread.getName().startsWith("Timer-"));
		}
	}
}
