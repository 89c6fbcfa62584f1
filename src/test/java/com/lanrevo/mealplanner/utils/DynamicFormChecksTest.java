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

import java.util.ArrayList;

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
			+ "{\"field_id\": \"optin_email\", \"type\": \"boolean\", \"label\": \"News by email\", \"mandatory\": true}]";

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

		// Without the opt-in neither the address nor the age is asked for.
		form.getChildAt(4).performClick();
		text(3).setText("not an address");
		assertTrue(DynamicFormGenerator.saveUserProfile(activity));
	}
}
