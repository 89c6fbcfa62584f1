/*
 * Builds an Android form from a list of FormField descriptions, with one widget per field chosen
 * by its type string and prefilled from ProfilePreferences, and later writes the edited values
 * back. createView stores the field list, the field-to-view map and the preferences in static
 * fields, and saveUserProfile reads them, so a save always acts on the form built last.
 * saveUserProfile first checks mandatory fields, then writes each changed value, then checks the
 * stored opt-in choices against the stored age and contact details. When one of these checks fails
 * it returns false, and the opt-in checks also show an alert dialog. Mandatory markers and checks
 * apply only to CID users.
 */
package com.lanrevo.mealplanner.utils;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.generic.android.utils.DateUtils;
import com.lanrevo.mealplanner.NestleApplication;
import com.lanrevo.mealplanner.content.backend.bean.FormField;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.library.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class DynamicFormGenerator {
	private static final String TAG = "DynamicFormGenerator";
	/**
	 * Bottom gap under each field, in dp, converted with dpToPixel.
	 */
	private static final int MARGIN_BOTTOM = 20;
	/**
	 * Preference keys and form field ids; the zipcode, city and first two address ids are read
	 * back in saveUserProfile's postal check.
	 */
	public static final String FIELD_ID_ADDRESS_1 = "address_1";
	public static final String FIELD_ID_ADDRESS_2 = "address_2";
	public static final String FIELD_ID_ADDRESS_3 = "address_3";
	public static final String FIELD_ID_ADDRESS_COMPLEMENT = "name_complement";
	public static final String FIELD_ID_ADDRESS_ZIPCODE = "zipcode";
	public static final String FIELD_ID_ADDRESS_CITY = "city";
	public static final String FIELD_ID_ADDRESS_COUNTRY = "address_country_code";

	public static final String FIELD_ID_CIVILITY = "civility";
	public static final String FIELD_ID_FIRSTNAME = "first_name";
	public static final String FIELD_ID_LASTNAME = "last_name";
	public static final String FIELD_ID_EMAIL = "email";
	public static final String FIELD_ID_BIRTHDATE = "birth_date";

	public static final String FIELD_ID_PHONE_NUMBER = "phone_number";
	public static final String FIELD_ID_OPTIN_PHONE = "optin_sms";
	public static final String FIELD_ID_OPTIN_POSTAL = "optin_postal";
	public static final String FIELD_ID_OPTIN_EMAIL = "optin_email";

	/**
	 * Type strings from FormField.getType(), compared ignoring case; each one picks the widget and
	 * how a value is read and stored.
	 */
	private static final String FIELD_TYPE_STRING = "string";
	private static final String FIELD_TYPE_ENUM = "enum";
	private static final String FIELD_TYPE_INTEGER = "integer";
	private static final String FIELD_TYPE_DATE_TIME = "datetime";
	private static final String FIELD_TYPE_BOOLEAN = "boolean";
	private static final String FIELD_TYPE_EMAIL = "email";
	private static final String FIELD_TYPE_PHONE = "phone";

	/**
	 * Shared state set by createView and read by saveUserProfile, prefillView and the mandatory
	 * check; each later createView replaces all of it.
	 */
	private static ProfilePreferences profilePreferences = null;
	private static boolean insideCIDProcess = false;
	private static ArrayList<FormField> fields = null;
	/**
	 * Only fields that got a widget become keys, so a field of unknown type is never validated or
	 * saved.
	 */
	private static HashMap<FormField, View> fieldToView = null;

	/**
	 * Must run before saveUserProfile, which reads the map built here. A null or empty formFields
	 * gives just the background layout, with no mandatory note.
	 */
	public static View createView(Context context, ArrayList<FormField> formFields, boolean cidUser) {
		fields = formFields;
		insideCIDProcess = cidUser;
		fieldToView = new HashMap<FormField, View>();
		profilePreferences = ProfilePreferences.getPreferences(context);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
		        LinearLayout.LayoutParams.WRAP_CONTENT);
		root.setLayoutParams(layoutParams);
		root.setBackgroundResource(R.drawable.background_special1);

		if (fields != null && fields.size() != 0) {
			LinearLayout.LayoutParams fieldLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			        LinearLayout.LayoutParams.WRAP_CONTENT);
			fieldLayoutParams.setMargins(0, 0, 0, dpToPixel(context, MARGIN_BOTTOM));

			for (FormField field : fields) {
				View fieldView = createFormFieldView(context, field);

				if (fieldView != null) {
					// One LayoutParams object is shared by every field view.
					fieldView.setLayoutParams(fieldLayoutParams);
					root.addView(fieldView);
					// The shown value comes from preferences, not from the field description.
					prefillView(fieldView, field);
					fieldToView.put(field, fieldView);
				}
			}

			// The note explains the " *" that hints get under the same condition.
			if (shouldCheckMandatoryField()) {
				root.addView(createTextView(context, R.string.mandatory_fields));
			}

		}

		return root;
	}

	/**
	 * Without CID checks every form passes. A mandatory EditText fails when empty, while a
	 * mandatory checkbox passes whether checked or not.
	 */
	private static boolean isFormValid() {
		if (!shouldCheckMandatoryField()) {
			return true;
		}

		for (FormField field : fieldToView.keySet()) {
			if (field.isMandatory()) {
				View view = fieldToView.get(field);

				if (view instanceof EditText) {
					String value = ((EditText) view).getText().toString();

					if (value == null || value.length() == 0) {
						return false;
					}
				} else if (!(view instanceof CheckedTextView)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Only the mandatory check stops before anything is written. The opt-in checks run after the
	 * writes, so a false return from them still leaves the edits stored. Returns true when every
	 * check passes.
	 */
	public static boolean saveUserProfile(Context context) {
		if (!isFormValid()) {
			return false;
		}

		// Each write happens only when the new value differs from the stored one.
		for (FormField field : fieldToView.keySet()) {
			View view = fieldToView.get(field);

			if (field.getType().equalsIgnoreCase(FIELD_TYPE_INTEGER)) {
				if (view instanceof EditText) {
					// A cleared field is stored as 0, the value an unset one shows.
					String text = ((EditText) view).getText().toString();
					int value = text.length() == 0 ? 0 : Integer.parseInt(text);
					if (profilePreferences.getInt(field.getFieldId()) != value) {
						profilePreferences.updateInt(value, field.getFieldId());
					}
				}
			} else if (field.getType().equalsIgnoreCase(FIELD_TYPE_BOOLEAN)) {
				if (view instanceof CheckedTextView) {
					boolean value = ((CheckedTextView) view).isChecked();
					// Boxing and equals amount to comparing the two booleans.
					Boolean bValue = new Boolean(value);
					Boolean vOldValue = new Boolean(profilePreferences.getBoolean(field.getFieldId()));
					if (!bValue.equals(vOldValue)) {
						profilePreferences.updateBoolean(value, field.getFieldId());
					}
				}
			} else if (field.getType().equalsIgnoreCase(FIELD_TYPE_ENUM)) {
				if (view instanceof EditText) {
					String value = ((EditText) view).getText().toString();
					// Maps the shown label back to its id, ignoring case; text matching no label,
					// such as an empty field, is stored as shown.
					for (FormField.Values values : field.getValues()) {
						if (values.getLabel().equalsIgnoreCase(value)) {
							value = values.getId();
							break;
						}
					}
					String storedValue = profilePreferences.getString(field.getFieldId());
					// getText() always gives a string, so this writes when nothing is stored yet
					// or the stored text differs; clearing a field stores an empty string.
					if (storedValue == null && value != null || storedValue != null && !storedValue.equals(value)) {
						profilePreferences.updateString(value, field.getFieldId());
					}
				}
			} else if (field.getType().equalsIgnoreCase(FIELD_TYPE_DATE_TIME) || field.getType().equalsIgnoreCase(FIELD_TYPE_STRING)
			        || field.getType().equalsIgnoreCase(FIELD_TYPE_EMAIL) || field.getType().equalsIgnoreCase(FIELD_TYPE_PHONE)) {
				// Dates are stored as the dd/MM/yyyy text the picker wrote.
				if (view instanceof EditText) {
					String value = ((EditText) view).getText().toString();
					String storedValue = profilePreferences.getString(field.getFieldId());

					if (storedValue == null && value != null || storedValue != null && !storedValue.equals(value)) {
						profilePreferences.updateString(value, field.getFieldId());
					}
				}
			}
		}

		// These flags and the details below are read back from preferences after the writes above,
		// not from the widgets.
		boolean mailSelected = profilePreferences.getBoolean(ProfilePreferences.PARENT_OPT_IN_EMAIL);
		boolean phoneSelected = profilePreferences.getBoolean(ProfilePreferences.PARENT_OPT_IN_PHONE);
		boolean postSelected = profilePreferences.getBoolean(ProfilePreferences.PARENT_OPT_IN_POST);

		// The minimum age is a whole number taken from a string resource; zero or less turns the
		// age check off.
		int ageMinimum = Integer.parseInt(context.getString(R.string.country_has_minimum_for_age));
		int ageParent = 0;
		String parentBirthdate = profilePreferences.getString(ProfilePreferences.PARENT_BIRTHDATE);

		if (parentBirthdate != null) {
			try {
				// Parsed with the dd/MM/yyyy pattern the date field writes. A value that fails to
				// parse counts as no birthdate.
				Date birthdate = new SimpleDateFormat("dd/MM/yyyy").parse(parentBirthdate);
				if (birthdate != null) {
					// Integer division by 12 floors months to whole years: 215 months gives 17.
					ageParent = DateUtils.getAgeInMonths(System.currentTimeMillis(), birthdate.getTime()) / 12;
				} else {
					parentBirthdate = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				parentBirthdate = null;
			}
		}

		// Only the email opt-in needs the age. With a minimum of 18, a missing or unparsable
		// birthdate or an age of 17 shows the dialog and returns false.
		if (mailSelected && ageMinimum > 0 && (parentBirthdate == null || ageParent < ageMinimum)) {
			String message = String.format(context.getString(R.string.profil_birthdate_minimum), ageMinimum);
			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setCancelable(true);
			alertDialog.setMessage(message);
			alertDialog.show();
			return false;
		}

		String mail = profilePreferences.getString(ProfilePreferences.PARENT_EMAIL);
		String phone = profilePreferences.getString(ProfilePreferences.PARENT_PHONE);

		// Read under the same keys the form's address fields use, so they hold what was just
		// saved.
		String postalAddressZipCode = profilePreferences.getString(FIELD_ID_ADDRESS_ZIPCODE);
		String postalAddressCity = profilePreferences.getString(FIELD_ID_ADDRESS_CITY);
		String postalAddress1 = profilePreferences.getString(FIELD_ID_ADDRESS_1);
		String postalAddress2 = profilePreferences.getString(FIELD_ID_ADDRESS_2);

		// && binds tighter than ||, so each group pairs with its own opt-in flag. Email needs a
		// well-formed address. Phone needs a non-empty number other than zero. Post needs a zip
		// code other than zero, a city, and at least one of the first two address lines. A number
		// or zip code is zero when it has no digit but 0; spaces, '+' and letters may stand in it.
		if (mailSelected && (mail == null || mail.equals("") || !Patterns.EMAIL_ADDRESS.matcher(mail).matches())
		        || ((phone == null || phone.equals(""))
		        		|| phone.matches("[^1-9]*")) && phoneSelected
		        || (postalAddressZipCode == null || postalAddressZipCode.equals("") || postalAddressZipCode.matches("[^1-9]*")
		                || postalAddressCity == null
		                || (postalAddress1 == null && postalAddress2 == null)) && postSelected)
		{
			String message = context.getString(R.string.discount_form_alert);
			AlertDialog alertDialog = new AlertDialog.Builder(context).create();
			alertDialog.setCancelable(true);
			alertDialog.setMessage(message);
			alertDialog.show();
			return false;
		}

		return true;
	}

	/**
	 * Shows stored values, the reverse of the per-type writes in saveUserProfile; integers show
	 * String.valueOf of the stored int and booleans set the check.
	 */
	private static void prefillView(View view, FormField field) {
		if (field.getType().equalsIgnoreCase(FIELD_TYPE_INTEGER)) {
			if (view instanceof EditText) {
				int savedInt = profilePreferences.getInt(field.getFieldId());
				String newValue = String.valueOf(savedInt);

				((EditText) view).setText(newValue);
			}
		} else if (field.getType().equalsIgnoreCase(FIELD_TYPE_BOOLEAN)) {
			if (view instanceof CheckedTextView) {
				boolean newValue = profilePreferences.getBoolean(field.getFieldId());
				((CheckedTextView) view).setChecked(newValue);
			}
		} else if (field.getType().equalsIgnoreCase(FIELD_TYPE_ENUM)) {
			// Shows the label whose id matches the stored string, ignoring case; when none matches
			// the text stays empty and the hint shows.
			if (view instanceof EditText) {
				String newValue = profilePreferences.getString(field.getFieldId());

				for (FormField.Values values : field.getValues()) {
					if (values.getId().equalsIgnoreCase(newValue)) {
						((EditText) view).setText(values.getLabel());

						break;
					}
				}
			}
		} else if (field.getType().equalsIgnoreCase(FIELD_TYPE_DATE_TIME) || field.getType().equalsIgnoreCase(FIELD_TYPE_STRING)
		        || field.getType().equalsIgnoreCase(FIELD_TYPE_EMAIL) || field.getType().equalsIgnoreCase(FIELD_TYPE_PHONE)) {
			// Text-like types show the stored string as it is.
			if (view instanceof EditText) {
				String newValue = profilePreferences.getString(field.getFieldId());

				((EditText) view).setText(newValue);
			}
		}
	}

	/**
	 * Builds a styled OK button with 20 dp margins on every side; it has no click handler, leaving
	 * the action to the caller.
	 */
	public static Button createSaveButton(Context context) {
		Button result = new Button(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
		        LinearLayout.LayoutParams.WRAP_CONTENT);

		int margin = dpToPixel(context, 20);

		layoutParams.setMargins(margin, margin, margin, margin);
		result.setLayoutParams(layoutParams);
		result.setText(android.R.string.ok);
		result.setTextSize(context.getResources().getDimension(R.dimen.button_text));

		result.setTextColor(context.getResources().getColor(R.color.default_button_label));
		result.setBackgroundResource(R.drawable.button_background_blue);
		result.setTextAppearance(context, R.style.DefaultTextStyleBold);
		// standard_offset is read as a dimension in pixels and used for all four paddings.
		int padding = (int) context.getResources().getDimension(R.dimen.standard_offset);
		result.setPadding(padding, padding, padding, padding);

		return result;
	}

	private static View createTextView(Context context, int stringRes) {
		TextView result = new TextView(context);

		result.setText(stringRes);
		result.setTextAppearance(context, R.style.BlueTextStyle);

		return result;
	}

	/**
	 * Returns null for an unknown type after logging it, and createView then skips that field.
	 */
	private static View createFormFieldView(Context context, FormField field) {
		View result = null;

		if (field.getType().equalsIgnoreCase(FIELD_TYPE_STRING)) {
			result = createEditText(context, field, InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		} else if (field.getType().equalsIgnoreCase(FIELD_TYPE_INTEGER)) {
			result = createEditText(context, field, InputType.TYPE_CLASS_NUMBER);
		} else if (field.getType().equalsIgnoreCase(FIELD_TYPE_BOOLEAN)) {
			result = createCheckedTextView(context, field);
		} else if (field.getType().equalsIgnoreCase(FIELD_TYPE_DATE_TIME)) {
			result = createEditTextWithDatePicker(context, field);
		} else if (field.getType().equalsIgnoreCase(FIELD_TYPE_EMAIL)) {
			result = createEditText(context, field, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		} else if (field.getType().equalsIgnoreCase(FIELD_TYPE_ENUM)) {
			result = createEditTextWithListPicker(context, field);
		} else if (field.getType().equalsIgnoreCase(FIELD_TYPE_PHONE)) {
			result = createEditText(context, field, InputType.TYPE_CLASS_PHONE);
		} else {
			Log.d(TAG, "Unknown formField type : " + field.getType());
		}

		return result;
	}

	/**
	 * The " *" marks a mandatory field only when mandatory checks apply; size 12 is in sp, the
	 * unit setTextSize(float) uses.
	 */
	private static EditText createEditText(Context context, FormField field, int inputType) {
		EditText result = new EditText(context);

		result.setTextSize(12);
		result.setHint(shouldCheckMandatoryField() && field.isMandatory() ? (field.getLabel() + " *") : field.getLabel());
		result.setInputType(inputType);

		return result;
	}

	/**
	 * A CheckedTextView does not change state on its own when clicked, so the listener toggles it;
	 * its label gets the same mandatory star.
	 */
	private static CheckedTextView createCheckedTextView(Context context, FormField field) {
		CheckedTextView checkBox = new CheckedTextView(context);

		checkBox.setText(shouldCheckMandatoryField() && field.isMandatory() ? (field.getLabel() + " *") : field.getLabel());
		checkBox.setTextAppearance(context, R.style.BlueTextStyle);
		checkBox.setPadding(dpToPixel(context, 5), 0, dpToPixel(context, 5), 0);
		checkBox.setCheckMarkDrawable(R.drawable.toggle_button);
		checkBox.setGravity(Gravity.CENTER_VERTICAL);
		checkBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((CheckedTextView) v).toggle();
			}
		});

		return checkBox;
	}

	/**
	 * The text is meant to be set by picking from a dialog; focus hides the soft keyboard and
	 * opens the list, and lifting a finger on the field opens it again.
	 */
	private static EditText createEditTextWithListPicker(final Context context, FormField field) {
		final EditText result = new EditText(context);

		result.setTextSize(12);
		result.setHint(shouldCheckMandatoryField() && field.isMandatory() ? (field.getLabel() + " *") : field.getLabel());

		ArrayList<String> valuesString = new ArrayList<String>();
		// Entry 0 is the none label, so a field value sits at items[which + 1]; picking entry 0
		// puts that label in the field.
		valuesString.add(context.getString(R.string.none));

		for (FormField.Values value : field.getValues()) {
			valuesString.add(value.getLabel());
		}

		final CharSequence[] items = valuesString.toArray(new CharSequence[valuesString.size()]);

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(field.getLabel());
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				result.setText(items[which]);
			}
		});

		// Hides the keyboard that focusing an EditText would raise, then shows the list.
		result.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(result.getWindowToken(), 0);

					builder.show();
				}
			}
		});

		// Returning true only for ACTION_UP leaves down and move events to the EditText, which can
		// still take focus.
		result.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = true;
				if (event.getAction() == MotionEvent.ACTION_UP) {
					builder.show();
				} else {
					consumed = false;
				}
				return consumed;
			}
		});

		return result;
	}

	/**
	 * Same pattern as the list picker, but it opens a date picker that writes dd/MM/yyyy text.
	 */
	private static EditText createEditTextWithDatePicker(final Context context, FormField field) {
		final EditText result = new EditText(context);

		result.setTextSize(12);
		result.setHint(shouldCheckMandatoryField() && field.isMandatory() ? (field.getLabel() + " *") : field.getLabel());
		result.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(result.getWindowToken(), 0);

					showDatePickerDialog(context, result);
				}
			}
		});

		result.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = true;
				if (event.getAction() == MotionEvent.ACTION_UP) {
					showDatePickerDialog(context, result);
				} else {
					consumed = false;
				}
				return consumed;
			}
		});

		return result;
	}

	/**
	 * Opens on the date already in the field. When the text is empty or not dd/MM/yyyy, the parse
	 * failure is ignored and the Calendar keeps the current date.
	 */
	private static void showDatePickerDialog(final Context context, final EditText result) {
		DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// monthOfYear counts from 0, hence the +1. Day and month get a leading zero to fit
				// the parse pattern: day 5 with monthOfYear 2 gives 05/03/ and then the year.
				StringBuilder builder = new StringBuilder();
				if (dayOfMonth < 10) {
					builder.append("0");
				}
				builder.append(dayOfMonth).append("/");
				if (monthOfYear + 1 < 10) {
					builder.append("0");
				}
				builder.append(monthOfYear + 1).append("/").append(year);
				result.setText(builder.toString());
			}
		};

		Date date = null;
		SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");

		try {
			date = dateFormatter.parse(result.getText().toString());
		} catch (Exception e) {

		}

		Calendar cal = Calendar.getInstance();
		if (date != null) {
			cal.setTime(date);
		}

		FixedDatePickerDialog datePicker = new FixedDatePickerDialog(cal, context, onDateSetListener);

		// The negative button becomes Clear and empties the field.
		datePicker.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.clear),
		        new DialogInterface.OnClickListener() {

			        @Override
			        public void onClick(DialogInterface dialog, int which) {
				        result.setText("");
			        }
		        });

		datePicker.show();
	}

	/**
	 * Adding 0.5 before truncating rounds to nearest: 20 dp at density 1.33 is 26.6, plus 0.5 is
	 * 27.1, which gives 27 px.
	 */
	public static int dpToPixel(Context context, int dp) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		return (int) (dp * displayMetrics.density + 0.5);
	}

	/**
	 * True when the app marks the user as CID or the last createView got cidUser true.
	 */
	private static boolean shouldCheckMandatoryField() {
		return NestleApplication.isCIDUser() || insideCIDProcess;

	}
}
