package com.lanrevo.mealplanner;

import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.content.local.bean.Child;

import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Set-up shared by the tests of the care, archive, growing and questions screens: the README's start with a child
 * stored, then what a person does on the screens.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class ChildWalk {

	protected AppHost host;
	protected Child child;

	/**
	 * The README's start (server stand-in, content refreshed) for a parent who used the app before (no sign-in promo,
	 * care screens open), with one child stored as the profile screen stores it; ends on home.
	 */
	protected void startHome(int months, Child.Feeding feeding) {
		AppHost.server();
		host = new AppHost();
		AppHost.runServices();
		child = new Child();
		child.setName("Lina");
		GregorianCalendar birth = new GregorianCalendar();
		birth.add(Calendar.MONTH, -months);
		child.setBirthDate(birth.getTimeInMillis());
		child.setSex(Child.Sex.FEMALE);
		child.setFeeding(feeding);
		NestleDAO.addChild(child);
		ProfilePreferences preferences = ProfilePreferences.getPreferences(AppHost.app());
		preferences.setCurrentChildId(child.getId());
		preferences.edit().putBoolean("User.Is.Old.User", true).putInt("NB.Launch", 1).commit();
		host.launch();
		host.pass(host.current.getResources().getInteger(com.lanrevo.mealplanner.library.R.integer.splash_screen_duration));
	}

	protected View find(String text) {
		return find(host.current.getWindow().getDecorView(), text);
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the shown text, or the nearest view around it that takes clicks. */
	protected void click(String text) {
		View view = find(text);
		assertNotNull("no '" + text + "' on the screen", view);
		while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		view.performClick();
		host.pass(0);
	}

	/** The view of that id on the shown screen, else elsewhere in the window (the action bar). */
	@SuppressWarnings("unchecked")
	protected <T extends View> T view(int id) {
		View found = host.fragment() == null ? null : host.fragment().getView().findViewById(id);
		return (T) (found != null ? found : host.current.findViewById(id));
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Lays the screen out, as frames would until nothing asks for a layout, so that lists make their rows. */
	protected void layout() {
		View decor = host.current.getWindow().getDecorView();
		int width = host.current.getResources().getDisplayMetrics().widthPixels;
		int height = host.current.getResources().getDisplayMetrics().heightPixels;
		for (int pass = 0; pass < 5 && (pass == 0 || decor.isLayoutRequested()); pass++) {
			decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, width, height);
		}
	}

	/** The options menu of the screen, as ActionBarSherlock builds and prepares it. */
	protected RoboMenu menu() {
		RoboMenu menu = new RoboMenu(host.current);
		host.current.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		host.current.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	protected void menu(int itemId) {
		host.current.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(itemId));
		AppHost.idle(0);
	}

	protected void back() {
		host.current.onBackPressed();
		host.pass(0);
	}
}
