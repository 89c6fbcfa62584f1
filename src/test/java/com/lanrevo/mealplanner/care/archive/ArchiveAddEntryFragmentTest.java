/*
 * Tests adding past entries from the history screen. Each entry passes through a date step, a time
 * step and an amount step, each confirmed with OK, and okThrough accepts all three unchanged.
 * Bottle amounts come from a slider; nappy and breastfeeding amounts come from a typed field.
 */
package com.lanrevo.mealplanner.care.archive;

import static org.junit.Assert.assertEquals;

import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TimePicker;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.bean.Bottle;
import com.lanrevo.mealplanner.content.local.bean.BreastFeeding;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArchiveAddEntryFragmentTest {

	/**
	 * Each test sets this before okThrough uses it.
	 */
	private AppHost host;

	/** OK steps from the date to the time to the amount, then hands the entry back. */
	private void okThrough() {
		host.click("OK");
		host.click("OK");
		host.click("OK");
	}

	@Test
	public void pastEntriesAreStoredAtTheirDateAndTime() {
		host = AppHost.home(8, 0, Child.Feeding.MIXED);
		host.click("History");
		host.click("Add a bottle");
		GregorianCalendar day = new GregorianCalendar();
		// The date is four days back from now; the stored entry is later compared to it by day of
		// year.
		day.add(Calendar.DATE, -4);
		((DatePicker) host.view(R.id.input_date_picker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
				day.get(Calendar.DAY_OF_MONTH));
		host.click("OK");
		TimePicker time = host.view(R.id.input_time_picker);
		time.setCurrentHour(13);
		time.setCurrentMinute(40);
		host.click("OK");
		SeekBar slider = host.view(R.id.input_amount_slider);
		// Here the progress is the amount itself. Progress 5 is raised to the 30 minimum, 330 is
		// lowered to 300, and 187 snaps down to 180.
		slider.setProgress(5);
		assertEquals("30", host.text(R.id.input_amount_field));
		slider.setProgress(330);
		assertEquals("300", host.text(R.id.input_amount_field));
		slider.setProgress(187);
		assertEquals("180", host.text(R.id.input_amount_field));
		host.click("OK");

		List<Bottle> bottles = NestleDAO.getBottles(host.child);
		assertEquals(1, bottles.size());
		assertEquals(180, bottles.get(0).getAmount());
		GregorianCalendar stored = new GregorianCalendar();
		stored.setTime(bottles.get(0).getTime());
		assertEquals(day.get(Calendar.DAY_OF_YEAR), stored.get(Calendar.DAY_OF_YEAR));
		assertEquals(13, stored.get(Calendar.HOUR_OF_DAY));
		assertEquals(40, stored.get(Calendar.MINUTE));

		host.click("Nappies");
		host.click("Add a nappy");
		((EditText) host.view(R.id.input_amount_field)).setText("2");
		okThrough();
		host.click("Add a nappy");
		((EditText) host.view(R.id.input_amount_field)).setText("two");
		okThrough();
		assertEquals(2, NestleDAO.getNappies(host.child).size());
	}

	/** The duration field takes minutes, the entry keeps seconds; what does not parse counts 0. */
	@Test
	public void breastMinutesAreStoredAsSeconds() {
		host = AppHost.home(1, 0, Child.Feeding.NURSING);
		host.click("History");
		host.click("Breast");
		// null leaves the field untouched and gives the 600 second default; 1.5 minutes gives 90
		// seconds; "x" gives 0.
		String[] typed = {null, "1.5", "x"};
		for (String minutes : typed) {
			host.click("Add a breastfeeding");
			if (minutes != null) {
				((EditText) host.view(R.id.input_amount_field)).setText(minutes);
			}
			okThrough();
		}

		List<BreastFeeding> feedings = NestleDAO.getBreastFeedings(host.child);
		assertEquals(3, feedings.size());
		assertEquals(600, feedings.get(0).getDuration());
		assertEquals(90, feedings.get(1).getDuration());
		assertEquals(0, feedings.get(2).getDuration());
	}
}
