/*
 * Tests the parent profile form. setUp seeds one child, opens home and pushes the profile fragment
 * in edit mode onto the activity's stack. Tests fill fields by their visible labels through
 * host.field, press buttons by their position in the root layout, and read results from
 * ProfilePreferences. Other tests cover the purge menu item, the notification help screen, and the
 * application's listener list after help activities are destroyed.
 */
package com.lanrevo.mealplanner.profile.parent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.NestleActivity;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.home.HomeScreenPagerFragment;
import com.lanrevo.mealplanner.library.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The parent profile built from the bundled dynamic form, opened over the home screen the way the
 * home menu opens it for a signed-in user; its purge item and its push-notification help.
 */
@RunWith(RobolectricTestRunner.class)
public class ParentProfileJobsTest {

	private AppHost host;
	/**
	 * Fetched once per test; the tests read every stored value back through it.
	 */
	private ProfilePreferences preferences;

	@Before
	public void setUp() {
		host = new AppHost();
		preferences = ProfilePreferences.getPreferences(AppHost.app());
		// A child is stored before home opens, and the purge test expects that child to survive.
		AppHost.child("Emma", AppHost.ago(9, 3), Child.Sex.FEMALE, Child.Feeding.NURSING);
		host.home();
		open();
	}

	/**
	 * Pushes a new profile fragment each time it is called, which lets the purge test reopen the
	 * form and see cleared fields.
	 */
	private void open() {
		Bundle arguments = new Bundle();
		arguments.putString(ParentProfileFragment.ACTION, ParentProfileFragment.ACTION_EDIT);
		((NestleActivity) host.current).addFragmentToStack(ParentProfileFragment.instantiate(arguments), null);
		host.pass(0);
	}

	/**
	 * Sends only an ACTION_UP at (0, 0) with zero times. The Title and Date of birth fields open
	 * their dialogs on it.
	 */
	private static void tap(View view) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		AppHost.idle(0);
	}

	/**
	 * Buttons are found by their index in rootLinearLayout: index 1 opens help and index 2 saves,
	 * so reordering the layout breaks these tests.
	 */
	private View button(int index) {
		return ((ViewGroup) host.current.findViewById(R.id.rootLinearLayout)).getChildAt(index);
	}

	private void save() {
		// Toasts are cleared first, so the latest toast after this call comes from this save only.
		ShadowToast.reset();
		host.click(button(2));
	}

	@Test
	public void formFieldsGoToTheProfileAfterItsChecks() {
		// A mandatory field left empty: nothing stored, the form stays.
		host.field("First name").setText("Claire");
		// With only the first name filled, saving stores nothing and the form stays.
		save();
		assertNull(preferences.getString(ProfilePreferences.PARENT_FIRST_NAME));
		assertEquals(ParentProfileFragment.class, host.fragment().getClass());

		tap(host.field("Title"));
		// Item 2 of the title dialog is expected to be stored as "mrs".
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		host.field("Last name").setText("Martin");
		tap(host.field("Date of birth"));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 2 is March because the months are zero-based, so the stored value is "05/03/1990".
		picker.updateDate(1990, 2, 5);
		host.click(picker.getButton(DatePickerDialog.BUTTON_POSITIVE));
		host.field("Email").setText("claire.martin@example");
		host.field("Phone").setText("0612345678");
		host.field("Postcode").setText("75011");
		host.field("I want to receive news by email").performClick();
		// A malformed email with the email opt-in: the alert.
		save();
		// An email with no top-level domain, while the email opt-in is ticked, raises the alert
		// and keeps the form.
		assertEquals(AppHost.app().getString(R.string.discount_form_alert),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertEquals(ParentProfileFragment.class, host.fragment().getClass());

		host.field("Email").setText("claire.martin@example.com");
		// With a valid email the save goes through: a toast is shown and the form closes back to
		// the home pager.
		save();
		assertEquals(AppHost.app().getString(R.string.profile_parent_saved), ShadowToast.getTextOfLatestToast());
		assertEquals(HomeScreenPagerFragment.class, host.fragment().getClass());
		assertEquals("mrs", preferences.getString(ProfilePreferences.PARENT_HONORIFIC_PREFIX));
		assertEquals("Claire", preferences.getString(ProfilePreferences.PARENT_FIRST_NAME));
		assertEquals("Martin", preferences.getString(ProfilePreferences.PARENT_SURNAME));
		assertEquals("05/03/1990", preferences.getString(ProfilePreferences.PARENT_BIRTHDATE));
		assertEquals("claire.martin@example.com", preferences.getString(ProfilePreferences.PARENT_EMAIL));
		assertEquals("0612345678", preferences.getString(ProfilePreferences.PARENT_PHONE));
		// The postcode is read under the literal key "zipcode", not a constant.
		assertEquals("75011", preferences.getString("zipcode"));
		assertTrue(preferences.getBoolean(ProfilePreferences.PARENT_OPT_IN_EMAIL));
		// The post opt-in was never touched, so it must stay false.
		assertFalse(preferences.getBoolean(ProfilePreferences.PARENT_OPT_IN_POST));
	}

	@Test
	public void purgeItemEmptiesTheStoredProfileAndGoesHome() {
		// Seeds values of both string and boolean kinds, so the purge is checked for each kind.
		preferences.updateString("Claire", ProfilePreferences.PARENT_FIRST_NAME);
		preferences.updateString("75011", "zipcode");
		preferences.updateBoolean(true, ProfilePreferences.PARENT_OPT_IN_EMAIL);
		host.pick(R.id.button_purge);
		host.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(AppHost.app().getString(R.string.profile_parent_purged), ShadowToast.getTextOfLatestToast());
		assertEquals(HomeScreenPagerFragment.class, host.fragment().getClass());
		assertNull(preferences.getString(ProfilePreferences.PARENT_FIRST_NAME));
		assertNull(preferences.getString("zipcode"));
		assertFalse(preferences.getBoolean(ProfilePreferences.PARENT_OPT_IN_EMAIL));
		// The children and the app's other settings stay.
		assertEquals(1, NestleDAO.getChildrenCount());
		// Purging must leave IS_OLD_USER set, as well as the stored child.
		assertTrue(preferences.getBoolean(ProfilePreferences.IS_OLD_USER));

		open();
		// A form reopened after the purge shows an empty first name.
		assertEquals("", host.field("First name").getText().toString());
	}

	@Test
	public void helpButtonOpensTheNotificationHelpAndBackClosesIt() {
		host.click(button(1));
		// The help opens in its own activity, so host.current must now be
		// HelpNotificationActivity.
		assertEquals(HelpNotificationActivity.class, host.current.getClass());
		assertEquals(HelpNotificationFragment.class, host.fragment().getClass());
		assertTrue(AppHost.texts(host.fragment().getView()).contains(AppHost.app().getString(R.string.help_notification_text)));
		host.back();
		// Back finishes the help activity rather than popping a fragment.
		assertTrue(host.current.isFinishing());
	}

	/** A help screen that is gone leaves no callback with the application to count launches or open the sign-in. */
	@Test
	public void aHelpScreenThatIsGoneLeavesNoCallback() {
		// Runs two full lifecycles, from setup to destroy, so any callback a help activity
		// registers would have to be removed twice.
		for (int i = 0; i < 2; i++) {
			Robolectric.buildActivity(HelpNotificationActivity.class).setup().pause().stop().destroy();
		}
		// Reads the application's private mListeners list by reflection; renaming that field
		// breaks this test.
		for (Object callback : (List<?>) ReflectionHelpers.getField(AppHost.app(), "mListeners")) {
			// Any callback whose enclosing class is HelpNotificationActivity would be an inner or
			// anonymous class of a destroyed activity that is still registered.
			assertNotEquals(HelpNotificationActivity.class, callback.getClass().getEnclosingClass());
		}
	}
}
