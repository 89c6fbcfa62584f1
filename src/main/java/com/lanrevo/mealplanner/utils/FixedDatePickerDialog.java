package com.lanrevo.mealplanner.utils;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * DatePickerDialog whose listener fires only from the positive button. The platform dialog is
 * given no listener, so closing the dialog any other way (its negative button, back, dismiss) does
 * not set a date, and a negative button that clears the field stays cleared.
 */
public class FixedDatePickerDialog extends DatePickerDialog {

	private final OnDateSetListener listener;

	public FixedDatePickerDialog(Calendar calendar, Context context, OnDateSetListener listener) {
		super(context, null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		if (which == BUTTON_POSITIVE && listener != null) {
			DatePicker picker = getDatePicker();
			// Commits a value still being typed into the picker before it is read.
			picker.clearFocus();
			listener.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
		}
	}
}
