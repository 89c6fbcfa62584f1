package com.lanrevo.mealplanner.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanrevo.mealplanner.content.backend.bean.FormField;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.library.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The parent form's checks: mandatory fields, the email opt-in's address and age. Every key ProfilePreferences maps is
 * read back as a String or a boolean (tracking, Ad4Screen, CID, these checks), so an integer field can only live under
 * a key of its own: the form here carries one, "children_count", to exercise the integer type.
 */
@RunWith(RobolectricTestRunner.class)
public class DynamicFormChecksTest {

	private static final String FORM = "["
			+ "{\"field_id\": \"first_name\", \"type\": \"string\", \"label\": \"First name\", \"mandatory\": true},"
			+ "{\"field_id\": \"children_count\", \"type\": \"integer\", \"label\": \"Children\", \"mandatory\": true},"
			+ "{\"field_id\": \"birth_date\", \"type\": \"datetime\", \"label\": \"Birth date\", \"mandatory\": false},"
			+ "{\"field_id\": \"email\", \"type\": \"email\", \"label\": \"Email\", \"mandatory\": false},"
			+ "{\"field_id\": \"optin_email\", \"type\": \"boolean\", \"label\": \"News by email\", \"mandatory\": true},"
			+ "{\"field_id\": \"phone_number\", \"type\": \"phone\", \"label\": \"Phone\", \"mandatory\": false},"
			+ "{\"field_id\": \"optin_sms\", \"type\": \"boolean\", \"label\": \"News by text\", \"mandatory\": false},"
			+ "{\"field_id\": \"zipcode\", \"type\": \"string\", \"label\": \"Postcode\", \"mandatory\": false}]";

	private Activity activity;
	private ViewGroup form;
	private ProfilePreferences preferences;

	@Before
	public void setUp() throws Exception {
		activity = Robolectric.setupActivity(Activity.class);
		ArrayList<FormField> fields = new ObjectMapper().readValue(FORM, new TypeReference<ArrayList<FormField>>() { });
		// As the parent profile builds it in a country with CID: mandatory fields are checked.
		form = (ViewGroup) DynamicFormGenerator.createView(activity, fields, true);
		preferences = ProfilePreferences.getPreferences(activity);
	}

	private EditText text(int index) {
		return (EditText) form.getChildAt(index);
	}

	private String alert() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void emptyMandatoryTextBlocksSavingButIntegerAndUncheckedBooleanPass() {
		assertEquals("0", text(1).getText().toString());
		assertFalse(((CheckedTextView) form.getChildAt(4)).isChecked());
		assertFalse(DynamicFormGenerator.saveUserProfile(activity));
		assertNull(preferences.getString(ProfilePreferences.PARENT_EMAIL));

		text(0).setText("Claire");
		text(1).setText("2");
		assertTrue(DynamicFormGenerator.saveUserProfile(activity));
		assertEquals("Claire", preferences.getString(ProfilePreferences.PARENT_FIRST_NAME));
		assertEquals(2, preferences.getInt("children_count"));
	}

	@Test
	public void withoutMandatoryChecksAClearedIntegerIsSavedAsZero() throws Exception {
		ArrayList<FormField> fields = new ObjectMapper().readValue(FORM, new TypeReference<ArrayList<FormField>>() { });
		form = (ViewGroup) DynamicFormGenerator.createView(activity, fields, false);
		text(0).setText("Claire");
		text(1).setText("2");
		assertTrue(DynamicFormGenerator.saveUserProfile(activity));
		text(1).setText("");
		assertTrue(DynamicFormGenerator.saveUserProfile(activity));
		assertEquals(0, preferences.getInt("children_count"));
	}

	@Test
	public void emailOptInNeedsAWellFormedAddressAndTheMinimumAge() {
		text(0).setText("Claire");
		form.getChildAt(4).performClick();
		text(3).setText("claire.martin@example");
		text(2).setText("05/03/1990");
		assertFalse(DynamicFormGenerator.saveUserProfile(activity));
		assertEquals(activity.getString(R.string.discount_form_alert), alert());

		text(3).setText("claire.martin@example.com");
		assertTrue(DynamicFormGenerator.saveUserProfile(activity));

		// Under the country's minimum age (country_has_minimum_for_age, 18).
		text(2).setText("05/03/2015");
		assertFalse(DynamicFormGenerator.saveUserProfile(activity));
		assertEquals(String.format(activity.getString(R.string.profil_birthdate_minimum), 18), alert());

		// Just 18, born on a day past the 12th: read as the field writes it (dd/MM/yyyy), not in the locale's own
		// short format (the host's en-US reads M/d/yy and takes the day for a month).
		Calendar born = Calendar.getInstance();
		born.add(Calendar.YEAR, -18);
		born.add(Calendar.MONTH, -1);
		born.set(Calendar.DAY_OF_MONTH, 20);
		text(2).setText(new SimpleDateFormat("dd/MM/yyyy").format(born.getTime()));
		assertTrue(DynamicFormGenerator.saveUserProfile(activity));

		// Without the opt-in neither the address nor the age is asked for.
		form.getChildAt(4).performClick();
		text(3).setText("not an address");
		assertTrue(DynamicFormGenerator.saveUserProfile(activity));
	}

	@Test
	public void phoneAndPostcodeMayHoldSpacesAndLettersAndOnlyTheirOptInAsksForANumberOtherThanZero() {
		text(0).setText("Claire");
		text(5).setText("06 87 65 43 21");
		text(7).setText("SW1A 1AA");
		assertTrue(DynamicFormGenerator.saveUserProfile(activity));

		form.getChildAt(6).performClick();
		text(5).setText("+44 7912 345678");
		assertTrue(DynamicFormGenerator.saveUserProfile(activity));
		text(5).setText("0");
		assertFalse(DynamicFormGenerator.saveUserProfile(activity));
		assertEquals(activity.getString(R.string.discount_form_alert), alert());
	}
}
