package com.lanrevo.mealplanner.faq;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.library.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class NestleServiceFragmentTest {

	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** Makes the local clock read the given weekday (of this week) and time, by the default time zone's offset. */
	public static void localNow(int dayOfWeek, int hour, int minute) {
		GregorianCalendar now = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		GregorianCalendar wanted = (GregorianCalendar) now.clone();
		wanted.set(Calendar.DAY_OF_WEEK, dayOfWeek);
		wanted.set(Calendar.HOUR_OF_DAY, hour);
		wanted.set(Calendar.MINUTE, minute);
		wanted.set(Calendar.SECOND, 0);
		TimeZone.setDefault(new SimpleTimeZone((int) (wanted.getTimeInMillis() - now.getTimeInMillis()), "Local"));
	}

	/**
	 * Service Monday (1) to Friday (5), 9:00 to 18:00: the contact button is enabled inside, and the next check comes
	 * when the window opens or closes next.
	 */
	@Test
	public void serviceHoursWindowAndTheDelayToItsNextChange() {
		AppHost host = AppHost.home(8, 0, Child.Feeding.MIXED);
		host.pick(R.id.questions_menu_item);
		Fragment service = host.fragment().getChildFragmentManager().getFragments().get(0);
		Object[][] cases = {
				// day, hour, minute, enabled, minutes to the next change
				{Calendar.WEDNESDAY, 10, 25, true, 7 * 60 + 35},
				{Calendar.MONDAY, 9, 0, true, 9 * 60},
				{Calendar.FRIDAY, 17, 59, true, 1},
				{Calendar.TUESDAY, 7, 0, false, 2 * 60},
				{Calendar.FRIDAY, 8, 30, false, 30},
				{Calendar.THURSDAY, 20, 10, false, 12 * 60 + 50},
				{Calendar.FRIDAY, 18, 0, false, 63 * 60},
				{Calendar.SATURDAY, 11, 0, false, 46 * 60},
				{Calendar.SUNDAY, 23, 59, false, 9 * 60 + 1},
		};
		for (Object[] at : cases) {
			localNow((Integer) at[0], (Integer) at[1], (Integer) at[2]);
			long delay = ReflectionHelpers.callInstanceMethod(service, "updateServiceHours");
			String when = "day " + at[0] + " " + at[1] + ":" + at[2];
			assertEquals(when, at[3], host.current.findViewById(R.id.button_contact).isEnabled());
			assertEquals(when, ((Integer) at[4]).longValue(), Math.round(delay / 60000.0));
		}
	}
}
