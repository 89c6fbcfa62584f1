package com.lanrevo.mealplanner;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ad4screen.sdk.A4S;
import com.generic.android.utils.NetworkUtils;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.lanrevo.mealplanner.cid.backend.CIDManager;
import com.lanrevo.mealplanner.cid.backend.bean.CIDConsumer;
import com.lanrevo.mealplanner.cid.backend.callback.GetProfileCallback;
import com.lanrevo.mealplanner.cid.ui.CIDActivity;
import com.lanrevo.mealplanner.content.ImageLoader;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.backend.BackendService;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.content.local.bean.ShoppingProduct;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.tracking.Ad4ScreenHelper;
import com.lanrevo.mealplanner.tracking.VSGAITracker;
import com.lanrevo.mealplanner.tracking.VSGlobalTracker;
import com.lanrevo.mealplanner.utils.DynamicFormGenerator;
import com.lanrevo.mealplanner.utils.UIUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.ReentrantLock;

import stubs.server.StubServer;

/**
 * The host's part of Android for a run under Robolectric: it runs the services and starts the activities that the app
 * asks for, lets time pass, waits for the app's background work, and shows what is on the screen. Used by the start
 * and by the tests, with the steps they share: a child stored, the home screen, clicks, menus, Back, dialogs.
 */
public class AppHost {

	public static final int PORT = 18443;

	private static StubServer server;

	public Activity current;
	/** The child home(months, days, feeding) stored and chose. */
	public Child child;

	/** The stand-in up and the app's start done: the task NestleApplication.onCreate started (DAO, content files, the
	 * refresh it asks for) has finished. Make one before a test touches the app's data. */
	public AppHost() {
		server();
		settle();
	}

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

	/** Whether the app's AsyncTasks, loaders (support library; its class makes a Handler as it loads, so not before
	 * the main thread has a looper) or image loads are at work or waiting for a worker: queued, handed to a new worker
	 * that has not yet started it, or (AsyncTask's serial executor) not yet handed on. */
	private static boolean busy() {
		synchronized (AsyncTask.SERIAL_EXECUTOR) {
			if (ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") != null) {
				return true;
			}
		}
		ImageLoader images = ImageLoader.getLoader();
		Object[] pools = {AsyncTask.THREAD_POOL_EXECUTOR, Looper.myLooper() == null ? null
				: ReflectionHelpers.getStaticField(ReflectionHelpers.loadClass(AppHost.class.getClassLoader(),
						"android.support.v4.content.ModernAsyncTask"), "THREAD_POOL_EXECUTOR"),
				images == null ? null : ReflectionHelpers.getField(images, "executorService")};
		for (Object pool : pools) {
			if (pool != null && (((ThreadPoolExecutor) pool).getActiveCount() > 0 || !((ThreadPoolExecutor) pool).getQueue().isEmpty()
					|| handedToNewWorker((ThreadPoolExecutor) pool))) {
				return true;
			}
		}
		return false;
	}

	/** A task given to a worker as it was made is neither queued nor active until that worker runs it. */
	private static boolean handedToNewWorker(ThreadPoolExecutor pool) {
		ReentrantLock lock = ReflectionHelpers.getField(pool, "mainLock");
		lock.lock();
		try {
			for (Object worker : (Set<?>) ReflectionHelpers.getField(pool, "workers")) {
				if (ReflectionHelpers.getField(worker, "firstTask") != null) {
					return true;
				}
			}
			return false;
		} finally {
			lock.unlock();
		}
	}

	/** Waits until the app's background work is done and the main thread has run what it posted, nested work too. */
	public static void settle() {
		for (int quiet = 0; quiet < 3; quiet = busy() ? 0 : quiet + 1) {
			sleep(5);
			idle(0);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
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
			settle();
		}
	}

	/** The README's start: the refresh the app asked for, the manifest's launcher activity, the splash's time. */
	public Activity launch() {
		runServices();
		start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
		return pass(current.getResources().getInteger(R.integer.splash_screen_duration));
	}

	public Activity start(Intent intent) {
		Class<? extends Activity> type;
		try {
			type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		current = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		runServices();
		return current;
	}

	/** Starts the activities the app asked for (the last one stays on top), up to an intent for another app, which
	 * stays for sent(); then returns the top one. */
	public Activity follow() {
		while (shadowOf(app()).peekNextStartedActivity() != null && shadowOf(app()).peekNextStartedActivity().getComponent() != null) {
			start(shadowOf(app()).getNextStartedActivity());
		}
		return current;
	}

	/** Lets time pass (the splash's duration, say), the app's work finish, and follows where the app goes. */
	public Activity pass(long millis) {
		idle(millis);
		settle();
		runServices();
		return follow();
	}

	/** The next activity the app asked for (an email, a page to view), or null. */
	public static Intent sent() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** The fragment shown in the activity's container (the sign-in activity's own container included). */
	public Fragment fragment() {
		if (current instanceof FragmentActivity) {
			FragmentManager fragments = ((FragmentActivity) current).getSupportFragmentManager();
			Fragment shown = fragments.findFragmentById(R.id.fragment_container);
			return shown != null ? shown : fragments.findFragmentById(R.id.cid_fragment_container);
		}
		return null;
	}

	/** A child stored through NestleDAO as the profile screen stores it. */
	public static Child child(String name, long born, Child.Sex sex, Child.Feeding feeding) {
		Child child = new Child();
		child.setName(name);
		child.setBirthDate(born);
		child.setSex(sex);
		child.setFeeding(feeding);
		NestleDAO.addChild(child);
		return child;
	}

	/** The time the given months and days ago. */
	public static long ago(int months, int days) {
		Calendar time = Calendar.getInstance();
		time.add(Calendar.MONTH, -months);
		time.add(Calendar.DAY_OF_MONTH, -days);
		return time.getTimeInMillis();
	}

	/**
	 * Signed in to the stand-in's account with no local change since: the home screen's sync then pulls the
	 * account instead of pushing this test's profile onto an account other tests use.
	 */
	public static void signedIn(String cidId) {
		ProfilePreferences preferences = ProfilePreferences.getPreferences(app());
		preferences.updateString(cidId, "CID.User.Id");
		preferences.updateLastLocallyUpdate(new Date(0));
	}

	/** The home screen as the splash opens it, for a user who kept the app from before the sign-in (no restricted mode). */
	public Activity home() {
		ProfilePreferences.getPreferences(app()).edit().putBoolean(ProfilePreferences.IS_OLD_USER, true).commit();
		NestleApplication.updateNavigationMode();
		return start(new Intent(app(), NestleActivity.class).setAction(NestleActivity.ACTION_OPEN_HOME_SCREEN));
	}

	/** The app started and the content refresh it asked for run against the stand-in. */
	public static AppHost refreshed() {
		AppHost host = new AppHost();
		runServices();
		return host;
	}

	/** The content refreshed, then Lina, a girl born the given months and days ago, stored, chosen and on home. */
	public static AppHost home(int months, int days, Child.Feeding feeding) {
		AppHost host = refreshed();
		host.child = child("Lina", ago(months, days), Child.Sex.FEMALE, feeding);
		ProfilePreferences.getPreferences(app()).setCurrentChildId(host.child.getId());
		host.home();
		return host;
	}

	/** The profile the stand-in keeps for a sign-in id, read as the app reads it. */
	public static CIDConsumer profile(String cidId) {
		final CIDConsumer[] copy = new CIDConsumer[1];
		CIDManager.getInstance().getProfile(cidId, new GetProfileCallback() {
			@Override
			public void onResult(CIDConsumer profile) {
				copy[0] = profile;
			}

			@Override
			public void onError(int errorCode, String errorLabel) {
			}
		});
		settle();
		return copy[0];
	}

	/** The shown view with this text (a button, a label), or null. */
	public View find(String text) {
		return find(current.getWindow().getDecorView(), text, false);
	}

	/** The view with this text, or for a form's field: whose label (an edit field's hint, another view's text) starts
	 * with it. */
	private static View find(View view, String text, boolean field) {
		if (view instanceof TextView) {
			CharSequence shown = field && view instanceof EditText ? ((TextView) view).getHint() : ((TextView) view).getText();
			if (shown != null && (field ? shown.toString().startsWith(text) : text.contentEquals(shown) && view.isShown())) {
				return view;
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text, field);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Clicks the shown text, or the nearest view around it that takes clicks (the home screen's buttons). */
	public void click(String text) {
		View view = find(text);
		assertNotNull("no '" + text + "' on the screen", view);
		while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
			view = (View) view.getParent();
		}
		click(view);
	}

	/** Clicks the view and follows where the app goes. */
	public void click(View view) {
		view.performClick();
		pass(0);
	}

	/** Clicks the row at a list position (header rows count). */
	public void click(ListView list, int position) {
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
		pass(0);
	}

	/** The form's field whose label (an edit field's hint, another view's text) starts with this text. */
	public TextView field(String label) {
		return (TextView) find(current.getWindow().getDecorView(), label, true);
	}

	/** The view of that id on the shown screen, else elsewhere in the window (the action bar). */
	@SuppressWarnings("unchecked")
	public <T extends View> T view(int id) {
		View found = fragment() == null || fragment().getView() == null ? null : fragment().getView().findViewById(id);
		return (T) (found != null ? found : current.findViewById(id));
	}

	public String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** Lays the screen out, as frames would until nothing asks for a layout, so that lists make their rows. */
	public void layout() {
		View decor = current.getWindow().getDecorView();
		int width = current.getResources().getDisplayMetrics().widthPixels;
		int height = current.getResources().getDisplayMetrics().heightPixels;
		for (int pass = 0; pass < 5 && (pass == 0 || decor.isLayoutRequested()); pass++) {
			decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, width, height);
		}
	}

	/** The list laid out on a phone screen, so its rows exist as views. */
	public ListView list(int id) {
		ListView list = (ListView) current.findViewById(id);
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1280);
		return list;
	}

	/** The options menu of the screen, as ActionBarSherlock builds and prepares it. */
	public RoboMenu menu() {
		RoboMenu menu = new RoboMenu(current);
		current.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		current.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** Picks an item of the screen's options menu and follows where it leads. */
	public void pick(int itemId) {
		current.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(itemId));
		pass(0);
	}

	public void back() {
		current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		current.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		pass(0);
	}

	/** The message of the dialog on top, or null when none shows. */
	public static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		return String.valueOf(((TextView) dialog.findViewById(android.R.id.message)).getText());
	}

	/** Presses the button of the dialog on top (AlertDialog.BUTTON_POSITIVE, …). */
	public void answer(int which) {
		click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which));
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
		View screen = current.getWindow().getDecorView();
		Dialog dialog = ShadowDialog.getLatestDialog();
		for (View root : dialog != null && dialog.isShowing() ? new View[] {dialog.getWindow().getDecorView(), screen} : new View[] {screen}) {
			out.append(root == screen ? "Screen:\n" : "Dialog:\n");
			for (String text : texts(root, true, new ArrayList<String>())) {
				out.append("  ").append(text).append('\n');
			}
		}
		return out.toString();
	}

	/** The visible texts under a view, in screen order. */
	public static List<String> texts(View view) {
		return texts(view, false, new ArrayList<String>());
	}

	/** Adds the visible texts under a view, buttons in brackets when marked. */
	private static List<String> texts(View view, boolean marked, List<String> out) {
		if (view.getVisibility() == View.VISIBLE) {
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				String text = ((TextView) view).getText().toString();
				out.add(marked && view instanceof Button ? "[" + text + (view.isEnabled() ? "]" : "] (disabled)") : text);
			}
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					texts(((ViewGroup) view).getChildAt(i), marked, out);
				}
			}
		}
		return out;
	}

	/** Draws the screen into a PNG file (needs native graphics). */
	public File screenshot(File file) throws Exception {
		View decor = current.getWindow().getDecorView();
		int width = current.getResources().getDisplayMetrics().widthPixels;
		int height = current.getResources().getDisplayMetrics().heightPixels;
		decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, width, height);
		clearDisappearing(decor);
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

	/** Drops the views of removed screens that an animated fragment change leaves to be drawn over the new one. */
	private static void clearDisappearing(View view) {
		if (view instanceof ViewGroup) {
			((ViewGroup) view).clearDisappearingChildren();
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				clearDisappearing(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/**
	 * Robolectric keeps the app's classes, and with them their static fields, from one test to the next (the local
	 * broadcasts' receivers of an earlier test's screens too), and a test may end with the app's background work still
	 * running. Before each test's application is created, this waits for that work, drops what it posted to the main
	 * thread and gives the static fields the values of a new process.
	 * Registered in META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
	 */
	public static class NewProcess implements TestEnvironmentLifecyclePlugin {

		@Override
		public void onSetupApplicationState() {
			for (int quiet = 0; quiet < 3; quiet = busy() ? 0 : quiet + 1) {
				sleep(5);
			}
			ShadowPausedLooper.resetLoopers();
			Object[][] fresh = {{NestleApplication.class, "navigationMode", NavigationMode.Standard},
					{NestleApplication.class, "isUpdating", false}, {NestleApplication.class, "networkListenerList", new ArrayList<Object>()},
					{NestleDAO.class, "preferences", null}, {ShoppingProduct.class, "ordinalMin", 0L}, {ShoppingProduct.class, "ordinalMax", 0L},
					{CIDActivity.class, "isShowed", false}, {CIDManager.class, "sharedManager", null}, {NetworkUtils.class, "isChecked", false},
					{DynamicFormGenerator.class, "profilePreferences", null}, {DynamicFormGenerator.class, "insideCIDProcess", false},
					{DynamicFormGenerator.class, "fields", null}, {DynamicFormGenerator.class, "fieldToView", null},
					{Ad4ScreenHelper.class, "profileBundle", null}, {VSGlobalTracker.class, "singleton", null},
					{VSGlobalTracker.class, "context", null}, {VSGAITracker.class, "singleton", null}, {A4S.class, "instance", null},
					{A4S.class, "doNotTrack", false}, {GoogleAnalytics.class, "instance", null}, {GAServiceManager.class, "instance", null},
					{LocalBroadcastManager.class, "mInstance", null}};
			for (Object[] field : fresh) {
				ReflectionHelpers.setStaticField((Class<?>) field[0], (String) field[1], field[2]);
			}
			((Map<?, ?>) ReflectionHelpers.getStaticField(BackendData.class, "LOCALIZED_DATA")).clear();
			((SparseArray<?>) ReflectionHelpers.getStaticField(UIUtils.class, "TYPEFACES")).clear();
		}
	}
}
