package com.lanrevo.mealplanner.care.archive;

import static org.junit.Assert.assertEquals;

import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TimePicker;

import com.lanrevo.mealplanner.ChildWalk;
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
public class ArchiveAddEntryFragmentTest extends ChildWalk {

	/** OK steps from the date to the time to the amount, then hands the entry back. */
	private void okThrough() {
		click("OK");
		click("OK");
		click("OK");
	}

	@Test
	public void pastEntriesAreStoredAtTheirDateAndTime() {
		startHome(8, Child.Feeding.MIXED);
		click("History");
		click("Add a bottle");
		GregorianCalendar day = new GregorianCalendar();
		day.add(Calendar.DATE, -4);
		((DatePicker) view(R.id.input_date_picker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
				day.get(Calendar.DAY_OF_MONTH));
		click("OK");
		TimePicker time = view(R.id.input_time_picker);
		time.setCurrentHour(13);
		time.setCurrentMinute(40);
		click("OK");
		SeekBar slider = view(R.id.input_amount_slider);
		slider.setProgress(5);
		assertEquals("30", text(R.id.input_amount_field));
		slider.setProgress(330);
		assertEquals("300", text(R.id.input_amount_field));
		slider.setProgress(187);
		assertEquals("180", text(R.id.input_amount_field));
		click("OK");

		List<Bottle> bottles = NestleDAO.getBottles(child);
		assertEquals(1, bottles.size());
		assertEquals(180, bottles.get(0).getAmount());
		GregorianCalendar stored = new GregorianCalendar();
		stored.setTime(bottles.get(0).getTime());
		assertEquals(day.get(Calendar.DAY_OF_YEAR), stored.get(Calendar.DAY_OF_YEAR));
		assertEquals(13, stored.get(Calendar.HOUR_OF_DAY));
		assertEquals(40, stored.get(Calendar.MINUTE));

		click("Nappies");
		click("Add a nappy");
		((EditText) view(R.id.input_amount_field)).setText("2");
		okThrough();
		click("Add a nappy");
		((EditText) view(R.id.input_amount_field)).setText("two");
		okThrough();
		assertEquals(2, NestleDAO.getNappies(child).size());
	}

	/** The duration field takes minutes, the entry keeps seconds; what does not parse counts 0. */
	@Test
	public void breastMinutesAreStoredAsSeconds() {
		startHome(1, Child.Feeding.NURSING);
		click("History");
		click("Breast");
		String[] typed = {null, "1.5", "x"};
		for (String minutes : typed) {
			click("Add a breastfeeding");
			if (minutes != null) {
				((EditText) view(R.id.input_amount_field)).setText(minutes);
			}
			okThrough();
		}

		List<BreastFeeding> feedings = NestleDAO.getBreastFeedings(child);
		assertEquals(3, feedings.size());
		assertEquals(600, feedings.get(0).getDuration());
		assertEquals(90, feedings.get(1).getDuration());
		assertEquals(0, feedings.get(2).getDuration());
	}
}
