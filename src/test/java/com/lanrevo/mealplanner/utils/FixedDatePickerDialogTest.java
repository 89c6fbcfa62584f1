/*
 * The test builds a form holding a single datetime field and opens its picker three times through
 * open(). open() dispatches a touch on the field and returns the newest dialog. The three rounds
 * check the positive button, the negative button and a cancel, in that order. The picker writes
 * dates as dd/MM/yyyy.
 */
package com.lanrevo.mealplanner.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrevo.mealplanner.content.backend.bean.FormField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

/** The parent form's date field: only the picker's positive button sets a date; its "clear" button empties the field. */
@RunWith(RobolectricTestRunner.class)
public class FixedDatePickerDialogTest {

	private static DatePickerDialog open(EditText field) {
		long now = SystemClock.uptimeMillis();
		// A lone ACTION_UP at (1,1) is dispatched, with no ACTION_DOWN before it.
		field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		// Runs work posted to the main looper so the dialog is showing before getLatestDialog
		// reads it.
		ShadowLooper.idleMainLooper();
		return (DatePickerDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void onlyThePositiveButtonSetsTheDate() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FormField birthDate = new ObjectMapper().readValue(
				"{\"field_id\":\"birth_date\",\"type\":\"datetime\",\"label\":\"Date of birth\"}", FormField.class);
		ViewGroup form = (ViewGroup) DynamicFormGenerator.createView(activity, new ArrayList<FormField>(Arrays.asList(birthDate)), false);
		EditText field = (EditText) form.getChildAt(0);
		field.setText("05/03/1980");

		DatePickerDialog dialog = open(field);
		// The picker starts from the field's text "05/03/1980".
		assertEquals(1980, dialog.getDatePicker().getYear());
		// Months are zero-based, so 6 is July and the field should read "09/07/1981".
		dialog.getDatePicker().updateDate(1981, 6, 9);
		dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("09/07/1981", field.getText().toString());

		dialog = open(field);
		// Month 0 is January.
		dialog.getDatePicker().updateDate(1990, 0, 1);
		// The negative button is the picker's clear button.
		dialog.getButton(DatePickerDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("", field.getText().toString());

		// Closed with Back, the picker leaves the field as it was.
		dialog = open(field);
		dialog.getDatePicker().updateDate(1990, 0, 1);
		// The field is already empty from the clear, so a "" afterwards shows that 1990-01-01 was
		// not written.
		dialog.cancel();
		ShadowLooper.idleMainLooper();
		assertEquals("", field.getText().toString());
	}
}
