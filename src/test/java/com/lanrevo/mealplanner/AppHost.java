package com.lanrevo.mealplanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lanrevo.mealplanner.content.backend.BackendService;
import com.lanrevo.mealplanner.library.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;

import stubs.server.StubServer;

/**
 * The host's part of Android for a run under Robolectric: it runs the services and starts the activities that the app
 * asks for, lets time pass, and shows what is on the screen. Used by the start and by the tests.
 */
public class AppHost {

	public static final int PORT = 18443;

	private static StubServer server;

	public Activity current;

	public static StubServer server() {
		if (server == null) {
			try {
				server = StubServer.shared(PORT);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return server;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the looper of the main thread, letting the given milliseconds pass. */
	public static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs every service intent the app started, on the service as Android would, until none is left. */
	public static void runServices() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			final Intent work = intent;
			final BackendService service = Robolectric.buildService(BackendService.class, work).create().get();
			final Exception[] failure = new Exception[1];
			// An IntentService works on a thread of its own.
			Thread worker = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Method handle = BackendService.class.getDeclaredMethod("onHandleIntent", Intent.class);
						handle.setAccessible(true);
						handle.invoke(service, work);
					} catch (Exception e) {
						failure[0] = e;
					}
				}
			});
			worker.start();
			try {
				worker.join();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			if (failure[0] != null) {
				throw new RuntimeException(failure[0]);
			}
			idle(0);
		}
	}

	/** Starts the manifest's launcher activity. */
	public Activity launch() {
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return start(intent);
	}

	public Activity start(Intent intent) {
		Class<? extends Activity> type;
		try {
			type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		current = controller.get();
		idle(0);
		runServices();
		return current;
	}

	/** Starts the activities the app asked for (the last one stays on top), then returns the top one. */
	public Activity follow() {
		Intent next;
		while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
			if (next.getComponent() == null) {
				System.out.println("(intent for another app: " + next + ")");
				continue;
			}
			start(next);
		}
		return current;
	}

	/** Lets time pass (the splash's duration, say) and follows where the app goes. */
	public Activity pass(long millis) {
		idle(millis);
		runServices();
		return follow();
	}

	public Fragment fragment() {
		if (current instanceof FragmentActivity) {
			return ((FragmentActivity) current).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		}
		return null;
	}

	/** What a person sees: the activity, the visible fragment, the action bar's title, the texts and buttons. */
	public String describe() {
		StringBuilder out = new StringBuilder();
		out.append("Activity: ").append(current.getClass().getName()).append('\n');
		Fragment fragment = fragment();
		if (fragment != null) {
			out.append("Fragment: ").append(fragment.getClass().getName()).append('\n');
		}
		if (current instanceof SherlockFragmentActivity
				&& ((SherlockFragmentActivity) current).getSupportActionBar() != null) {
			out.append("Title: ").append(((SherlockFragmentActivity) current).getSupportActionBar().getTitle()).append('\n');
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("Dialog:\n");
			texts(dialog.getWindow().getDecorView(), out);
		}
		out.append("Screen:\n");
		texts(current.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(view instanceof Button ? "  [" : "  ").append(((TextView) view).getText())
					.append(view instanceof Button ? (view.isEnabled() ? "]" : "] (disabled)") : "").append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts(group.getChildAt(i), out);
			}
		}
	}

	/** Draws the screen into a PNG file (needs native graphics). */
	public File screenshot(File file) throws Exception {
		View decor = current.getWindow().getDecorView();
		int width = current.getResources().getDisplayMetrics().widthPixels;
		int height = current.getResources().getDisplayMetrics().heightPixels;
		decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		return file;
	}
}
