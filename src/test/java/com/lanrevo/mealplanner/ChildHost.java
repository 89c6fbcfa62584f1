package com.lanrevo.mealplanner;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.content.local.bean.Child;

import org.robolectric.fakes.RoboMenu;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.CountDownLatch;

/**
 * The state the meal and shopping jobs start from: the stand-in's content refreshed, a child stored as the profile
 * screen stores it and chosen in ProfilePreferences, and NestleActivity opened on the home screen.
 */
public class ChildHost extends AppHost {

	/** Waits for the application's start task (DAO init, content refresh request), then runs the refresh. */
	public static void refreshed() throws InterruptedException {
		AppHost.server();
		final CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				done.countDown();
			}
		});
		done.await();
		runServices();
	}

	/** A child of the given age, on the home screen: the stage that starts at that many months began that many days ago. */
	public static ChildHost home(int months, int days) throws InterruptedException {
		refreshed();
		Child child = new Child();
		child.setName("Lina");
		GregorianCalendar birth = new GregorianCalendar();
		birth.add(Calendar.DAY_OF_YEAR, -days);
		birth.add(Calendar.MONTH, -months);
		child.setBirthDate(birth.getTimeInMillis());
		child.setSexChoice(1);
		child.setFeedingChoice(1);
		ProfilePreferences.getPreferences(app()).setCurrentChildId(NestleDAO.addChild(child));
		ChildHost host = new ChildHost();
		host.start(new Intent(app(), NestleActivity.class).setAction(NestleActivity.ACTION_OPEN_HOME_SCREEN));
		host.settle();
		return host;
	}

	/** Lets the loaders' background work finish and their results reach the screen. */
	public void settle() {
		for (int i = 0; i < 10; i++) {
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			idle(0);
		}
	}

	/** Picks an item of the screen's options menu. */
	public void menu(int id) {
		RoboMenu menu = new RoboMenu(current);
		current.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		current.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		current.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
		settle();
	}

	public void back() {
		current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		settle();
	}

	/** The intent the screen handed to another app (an email), or null. */
	public Intent sent() {
		return shadowOf(current).getNextStartedActivity();
	}

	/** The list laid out on a phone screen, so its rows exist as views. */
	public ListView list(int id) {
		ListView list = (ListView) current.findViewById(id);
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1280);
		return list;
	}

	/** Clicks the row at a list position (header rows count). */
	public void click(ListView list, int position) {
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
		settle();
	}
}
