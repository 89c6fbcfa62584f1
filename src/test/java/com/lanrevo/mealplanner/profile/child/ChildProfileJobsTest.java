/*
 * Drives the child profile screens end to end in Robolectric: the first run from the terms screen
 * to the first child, adding, renaming and deleting a second child from the home menu, the birth
 * date and feeding editors, and restoring the form after the activity is recreated. Each test gets
 * a new AppHost from setUp. The private helpers act on whatever screen the host currently shows,
 * so they only work while the child form is in front. Results are checked in the DAO, not just in
 * the views.
 */
package com.lanrevo.mealplanner.profile.child;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanrevo.mealplanner.AppHost;
import com.lanrevo.mealplanner.NestleApplication;
import com.lanrevo.mealplanner.NestleActivity;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.content.local.bean.Bottle;
import com.lanrevo.mealplanner.content.local.bean.BreastFeeding;
import com.lanrevo.mealplanner.content.local.bean.Bump;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.content.local.bean.Nappy;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.profile.parent.ParentProfileFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** The first child, adding, editing and deleting children, the birth date and feeding editors. */
@RunWith(RobolectricTestRunner.class)
public class ChildProfileJobsTest {

	/**
	 * Replaced before every test, so no screen or activity carries over from one test to the next.
	 */
	private AppHost host;

	@Before
	public void setUp() {
		host = new AppHost();
	}

	/**
	 * The tests expect this to stay false while the name is empty, even with date, sex and feeding
	 * set, and to turn true once a name is typed.
	 */
	private boolean saveEnabled() {
		return host.view(R.id.button_ok).isEnabled();
	}

	/**
	 * Opens the date editor from the date row, sets the picker and confirms. The month is
	 * zero-based as in Calendar, so Calendar.JANUARY (0) means January.
	 */
	private void birthDate(int year, int month, int day) {
		host.click(host.view(R.id.profile_date));
		((DatePicker) host.view(R.id.input_date_picker)).updateDate(year, month, day);
		host.click(host.view(R.id.button_ok));
	}

	/** Picks a feeding type and goes back (twice when the sanitary notice slid up). */
	private void feeding(int choice) {
		// Opens the feeding list from its row on the form.
		host.click(host.view(R.id.profile_feeding_layout));
		ListView list = (ListView) host.view(R.id.list);
		// Uses the child view at index choice as the row at position choice, which holds only
		// while every row is laid out from the top.
		list.performItemClick(list.getChildAt(choice), choice, choice);
		// Lets the slide animation finish before Back is pressed; without this wait, Back could
		// land on a screen still moving.
		AppHost.idle(1000);
		host.back();
		// For a new child, any choice but the first slides up the sanitary notice. The first Back
		// then only closes the notice and leaves the feeding editor showing, so a second Back is
		// needed to return to the form.
		if (host.fragment() instanceof EditFeedingFragment) {
			AppHost.idle(1000);
			host.back();
		}
	}

	/**
	 * Clicks the radio button at that index; the tests expect index 1 to give Child.Sex.FEMALE.
	 */
	private void sex(int choice) {
		((RadioGroup) host.view(R.id.profile_sex)).getChildAt(choice).performClick();
	}

	/**
	 * The field gains focus before the text is set and loses it afterwards, so the form sees the
	 * same focus cycle as when a user types a name and leaves the field.
	 */
	private void name(String name) {
		EditText field = (EditText) host.view(R.id.profile_name);
		field.requestFocus();
		field.setText(name);
		field.clearFocus();
	}

	@Test
	public void firstChildThenAddAnotherBothWays() throws Exception {
		// Starting with the terms action and then accepting with OK and the dialog's positive
		// button is the first-run path that leads to the empty child form.
		host.start(new Intent(AppHost.app(), NestleActivity.class).setAction(NestleActivity.ACTION_OPEN_TERMS_CONDITIONS));
		host.click(host.view(R.id.button_ok));
		host.answer(AlertDialog.BUTTON_POSITIVE);

		// A photo from the gallery.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		host.view(R.id.photo_stub).performClick();
		// Takes the gallery intent the app started, so the result below can be delivered back
		// against it.
		Intent gallery = shadowOf(host.current).getNextStartedActivity();
		// A real 400 by 300 PNG is written to the cache, so the app gets a decodable file at the
		// returned Uri.
		File photo = new File(AppHost.app().getCacheDir(), "emma.png");
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(Color.MAGENTA);
		FileOutputStream out = new FileOutputStream(photo);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(host.current).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// Waits up to 100 rounds of 20 ms, about 2 s, for the photo view to show, and stops as
		// soon as it does. Nothing fails here if it never shows; the picture check comes after
		// saving.
		for (int i = 0; i < 100 && host.view(R.id.photo_view).getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(20);
			AppHost.idle(0);
		}

		// Every field but the name is set first, so the following assert shows that the name alone
		// keeps saving disabled.
		birthDate(2026, Calendar.JANUARY, 15);
		sex(1);
		feeding(0);
		assertFalse(saveEnabled());
		name("Emma");
		assertTrue(saveEnabled());
		// Saving the first child brings up the "add another" dialog that is answered below.
		host.click(host.view(R.id.button_ok));

		List<Child> children = NestleDAO.getChildren();
		assertEquals(1, children.size());
		Child emma = children.get(0);
		assertEquals("Emma", emma.getName());
		Calendar born = Calendar.getInstance();
		// Only the day of month is compared, because the stored Date may carry a time of day.
		born.setTime(emma.getBirthDate());
		assertEquals(15, born.get(Calendar.DAY_OF_MONTH));
		assertEquals(Child.Sex.FEMALE, emma.getSex());
		assertEquals(Child.Feeding.NURSING, emma.getFeeding());
		// The saved picture path must point to a file that exists on disk.
		assertTrue(new File(emma.getPicturePath()).exists());

		// "Add another?" yes: a blank form.
		host.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("", ((TextView) host.view(R.id.profile_name)).getText().toString());
		assertFalse(saveEnabled());
		name("Louis");
		sex(0);
		feeding(1);
		host.click(host.view(R.id.button_ok));
		// Louis is stored beside Emma, so the count becomes 2.
		assertEquals(2, NestleDAO.getChildrenCount());
		// "Add another?" no: the parent profile.
		host.answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(ParentProfileFragment.class, host.fragment().getClass());
	}

	@Test
	public void addEditAndDeleteASecondChild() {
		// Seeds one child before the home screen opens, so the profile menu item edits that child
		// directly.
		Child emma = AppHost.child("Emma", AppHost.ago(9, 3), Child.Sex.FEMALE, Child.Feeding.NURSING);
		host.home();
		host.pick(R.id.child_profile_menu_item);
		assertFalse(host.menu().findItem(R.id.button_delete).isVisible());

		host.pick(R.id.button_add);
		name("Louis");
		birthDate(2026, Calendar.FEBRUARY, 2);
		sex(0);
		// Feeding choice 2 is expected to be stored as Child.Feeding.MIXED.
		feeding(2);
		host.click(host.view(R.id.button_ok));
		// Index 1 assumes getChildren returns children in the order they were added.
		Child louis = NestleDAO.getChildren().get(1);
		assertEquals("Louis", louis.getName());
		assertEquals(Child.Feeding.MIXED, louis.getFeeding());

		host.pick(R.id.child_profile_menu_item);
		assertTrue(host.menu().findItem(R.id.button_delete).isVisible());
		// Moves to the second child's page in the pager.
		ViewPager pager = (ViewPager) host.view(R.id.change_child_view_pager);
		pager.setCurrentItem(1);
		AppHost.idle(500);
		// Pager children are not ordered by adapter position, so the page is found by the text it
		// shows. It falls back to child 0 when no page shows "Louis".
		View page = pager.getChildAt(0);
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (AppHost.texts(pager.getChildAt(i)).contains("Louis")) {
				page = pager.getChildAt(i);
			}
		}
		((EditText) page.findViewById(R.id.profile_name)).setText("Louis-Paul");
		// Uses the OK button on that page itself, because each page holds its own form.
		host.click(page.findViewById(R.id.button_ok));
		assertEquals("Louis-Paul", NestleDAO.getChild(louis.getId()).getName());

		// Records of each kind are added for Louis, plus one bottle for Emma. This shows that
		// deleting Louis removes only his records.
		NestleDAO.addBottle(new Bottle(louis.getId(), new Date(), 120));
		NestleDAO.addNappy(new Nappy(louis.getId(), new Date(), -1));
		NestleDAO.addBreastFeeding(new BreastFeeding(louis.getId(), new Date(), 600, BreastFeeding.Choice.values()[0]));
		NestleDAO.addBump(new Bump(louis.getId()));
		NestleDAO.addBottle(new Bottle(emma.getId(), new Date(), 90));
		host.pick(R.id.child_profile_menu_item);
		((ViewPager) host.view(R.id.change_child_view_pager)).setCurrentItem(1);
		AppHost.idle(500);
		host.pick(R.id.button_delete);
		host.answer(AlertDialog.BUTTON_POSITIVE);

		assertEquals(1, NestleDAO.getChildrenCount());
		// The four per-child lists for the deleted child must add up to zero.
		assertEquals(0, NestleDAO.getBottles(louis).size() + NestleDAO.getNappies(louis).size()
				+ NestleDAO.getBreastFeedings(louis).size() + NestleDAO.getBumps(louis).size());
		// Emma's single bottle must survive Louis's deletion.
		assertEquals(1, NestleDAO.getBottles(emma).size());
	}

	@Test
	public void futureBirthDateIsRefusedAndFeedingChoiceComesBack() {
		host.start(new Intent(AppHost.app(), NestleActivity.class).setAction(NestleActivity.ACTION_OPEN_TERMS_CONDITIONS));
		host.click(host.view(R.id.button_ok));
		host.answer(AlertDialog.BUTTON_POSITIVE);

		// Tomorrow by the device calendar; adding one day rolls over the month and year as needed.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		birthDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		// A future date brings up the error toast and keeps the birth date editor open instead of
		// returning to the form.
		assertEquals(AppHost.app().getString(R.string.profile_child_birth_date_incorrect), ShadowToast.getTextOfLatestToast());
		assertEquals(EditBirthDateFragment.class, host.fragment().getClass());
		((DatePicker) host.view(R.id.input_date_picker)).updateDate(2026, Calendar.MARCH, 1);
		host.click(host.view(R.id.button_ok));
		// The form shows the date as day/month/year with two-digit day and month, so 1 March 2026
		// reads "01/03/2026".
		assertEquals("01/03/2026", ((TextView) host.view(R.id.profile_date)).getText().toString());

		// A new child's non-first feeding choice slides up the sanitary notice; Back closes it, then returns the choice.
		host.click(host.view(R.id.profile_feeding_layout));
		ListView list = (ListView) host.view(R.id.list);
		// Choice 1, not 0, is what slides up the notice for a new child.
		list.performItemClick(list.getChildAt(1), 1, 1);
		AppHost.idle(1000);
		assertEquals(AppHost.app().getString(R.string.info_sanitary_statement_title),
				((TextView) host.view(R.id.action_bar_title)).getText().toString());
		// The first Back closes only the notice; the second returns to the form.
		host.back();
		AppHost.idle(1000);
		assertEquals(EditFeedingFragment.class, host.fragment().getClass());
		host.back();
		assertEquals(ChildProfileFragment.class, host.fragment().getClass());
		// The form shows the label at index 1 of the child_feeding array, the same index that was
		// clicked.
		assertEquals(AppHost.app().getResources().getStringArray(R.array.child_feeding)[1],
				((TextView) host.view(R.id.profile_feeding)).getText().toString());
	}

	/** The child's screen is whole again when its activity is made anew (a configuration change). */
	@Test
	public void editScreenComesBackWhenTheActivityIsMadeAgain() {
		AppHost.child("Noor", AppHost.ago(9, 1), Child.Sex.FEMALE, Child.Feeding.MIXED);
		// Marks the user as an old user and recomputes the navigation mode before the activity is
		// built, so the home screen action opens home.
		ProfilePreferences.getPreferences(AppHost.app()).edit().putBoolean(ProfilePreferences.IS_OLD_USER, true).commit();
		NestleApplication.updateNavigationMode();
		// The activity is built through a controller so that recreate() can be called on it below.
		ActivityController<NestleActivity> screen = Robolectric.buildActivity(NestleActivity.class,
				new Intent(AppHost.app(), NestleActivity.class).setAction(NestleActivity.ACTION_OPEN_HOME_SCREEN)).setup();
		host.current = screen.get();
		host.pick(R.id.child_profile_menu_item);
		// recreate() returns a new activity instance, so host.current must point to it or later
		// lookups would search the destroyed one.
		host.current = screen.recreate().get();
		host.pass(0);
		// After recreation the form must show the stored child again with saving enabled.
		assertEquals("Noor", ((TextView) host.view(R.id.profile_name)).getText().toString());
		assertTrue(saveEnabled());
	}

	/** Opened with no insert or edit action while a child exists, the screen gives way to the parent profile. */
	@Test
	public void withoutActionAndWithAChildTheParentProfileOpens() {
		AppHost.child("Noor", AppHost.ago(9, 1), Child.Sex.FEMALE, Child.Feeding.MIXED);
		host.start(new Intent(AppHost.app(), NestleActivity.class).setAction(NestleActivity.ACTION_OPEN_CHILD_PROFILE));
		assertEquals(ParentProfileFragment.class, host.fragment().getClass());
	}
}
