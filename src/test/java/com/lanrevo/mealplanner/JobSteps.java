package com.lanrevo.mealplanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.content.local.bean.Child;

import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Steps the job tests share: children stored as the app stores them, the home screen, menus, keys, texts. */
public final class JobSteps {

	private JobSteps() {
	}

	/** Waits for the content refresh the application asks for at its start (from a thread of its own), then runs it. */
	public static void refresh() throws InterruptedException {
		for (int i = 0; i < 250 && shadowOf(AppHost.app()).peekNextStartedService() == null; i++) {
			Thread.sleep(20);
		}
		AppHost.runServices();
	}

	/** A child born the given months (and three days) ago, stored through NestleDAO like the profile screen does. */
	public static Child child(String name, int monthsAgo, Child.Sex sex, Child.Feeding feeding) {
		Calendar birth = Calendar.getInstance();
		birth.add(Calendar.MONTH, -monthsAgo);
		birth.add(Calendar.DAY_OF_MONTH, -3);
		Child child = new Child();
		child.setName(name);
		child.setBirthDate(birth.getTimeInMillis());
		child.setSex(sex);
		child.setFeeding(feeding);
		NestleDAO.addChild(child);
		return child;
	}

	/** The home screen as the splash opens it, for a user who kept the app from before the sign-in (no restricted mode). */
	public static Activity home(AppHost host) {
		ProfilePreferences.getPreferences(AppHost.app()).edit().putBoolean(ProfilePreferences.IS_OLD_USER, true).commit();
		NestleApplication.updateNavigationMode();
		host.start(new Intent(AppHost.app(), NestleActivity.class).setAction(NestleActivity.ACTION_OPEN_HOME_SCREEN));
		return host.current;
	}

	/** The options menu of the screen shown (ActionBarSherlock's panel). */
	public static RoboMenu menu(Activity activity) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Picks a menu item and follows where it leads. */
	public static void pick(AppHost host, int itemId) {
		host.current.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(host.current).findItem(itemId));
		host.pass(0);
	}

	public static void back(AppHost host) {
		host.current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.pass(0);
	}

	public static void dialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		AppHost.idle(0);
	}

	/** The visible texts under a view, in screen order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				out.add(((TextView) view).getText().toString());
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					out.addAll(texts(((ViewGroup) view).getChildAt(i)));
				}
			}
		}
		return out;
	}
}
