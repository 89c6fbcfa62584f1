package com.lanrevo.mealplanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.content.local.bean.Child;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Steps the sign-in, push, refresh and tracking tests share: the app's AsyncTasks (its server calls) run on threads
 * the test waits for, views are found by the text a person reads, dialogs are answered.
 */
public final class Steps {

	private static final AtomicInteger running = new AtomicInteger();

	private Steps() {
	}

	/**
	 * Waits for the AsyncTask NestleApplication.onCreate started, then runs every later AsyncTask on a thread of its
	 * own that settle() waits for. Call first in a test.
	 */
	public static void trackTasks() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int quiet = 0; quiet < 3; quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0) {
			sleep(5);
		}
		// A sync that an earlier test left unfinished would keep this flag set for the rest of the run.
		staticField(NestleApplication.class, "isUpdating", false);
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			running.incrementAndGet();
			new Thread(() -> {
				try {
					task.run();
				} finally {
					running.decrementAndGet();
				}
			}).start();
		});
	}

	/** Waits until the app's AsyncTasks are done and the main thread has run what they posted, nested ones too. */
	public static void settle() {
		do {
			while (running.get() > 0) {
				sleep(10);
			}
			AppHost.idle(0);
		} while (running.get() > 0);
	}

	/**
	 * The content data of each locale lives in a static cache that outlives a test (Robolectric keeps the classes
	 * between tests); this makes it start from the files of the present test, as in a new process.
	 */
	public static void freshContentData() {
		((Map<?, ?>) staticField(BackendData.class, "LOCALIZED_DATA", null)).clear();
	}

	/**
	 * Signed in to the stand-in's account with no local change since: the home screen's sync then pulls the
	 * account instead of pushing this test's profile onto an account other tests use.
	 */
	public static void signedIn(String cidId) {
		ProfilePreferences preferences = ProfilePreferences.getPreferences(AppHost.app());
		preferences.updateString(cidId, "CID.User.Id");
		preferences.updateLastLocallyUpdate(new Date(0));
	}

	/** Reads a private static field of the app, after setting it when a value is given. */
	private static Object staticField(Class<?> type, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			if (value != null) {
				field.set(null, value);
			}
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** The visible view that shows this text (a button, a label), or null. */
	public static TextView text(View root, String text) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = text(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks what shows this text, or its nearest clickable parent (the home screen's buttons). */
	public static void click(Activity activity, String text) {
		View view = text(activity.getWindow().getDecorView(), text);
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
		AppHost.idle(0);
	}

	/** The dynamic form's field whose hint (its label) starts with this text. */
	public static TextView field(Activity activity, String label) {
		return field(activity.getWindow().getDecorView(), label);
	}

	private static TextView field(View root, String label) {
		if (root instanceof TextView && ((TextView) root).getHint() != null
				&& ((TextView) root).getHint().toString().startsWith(label)) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = field(((ViewGroup) root).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The message of the dialog on top, or null when none shows. */
	public static String dialogText() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		return String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
	}

	/** Presses the dialog's button (AlertDialog.BUTTON_POSITIVE, …). */
	public static void answer(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		AppHost.idle(0);
	}

	public static Child storeChild(String name, long birthDate, Child.Sex sex, Child.Feeding feeding) {
		Child child = new Child();
		child.setUuid(UUID.randomUUID());
		child.setName(name);
		child.setBirthDate(birthDate);
		child.setSex(sex);
		child.setFeeding(feeding);
		child.setId(NestleDAO.addChild(child));
		return child;
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
