/*
 * Shows a splash layout for a configured time. It ends on the timer, on a tap, or on release of
 * the back or menu key. Every exit goes through the overridden `finish`, which routes onward: to
 * the CID process, to the home screen, or to the terms screen when no children exist. The launch
 * extras are kept in `a4sBundle` and passed on when the app starts. If no country data is loaded,
 * an error dialog replaces the routing, and the activity only closes when OK is pressed.
 */
package com.lanrevo.mealplanner.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lanrevo.mealplanner.NestleActivity;
import com.lanrevo.mealplanner.NestleApplication;
import com.lanrevo.mealplanner.cid.ui.CIDActivity;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.tracking.Ad4ScreenHelper;

public class SplashScreenActivity extends Activity {

	private static final String TAG = "Nestle.Splash";

	/**
	 * Posts the countdown on the thread that creates the activity. The countdown calls `finish`,
	 * which does the routing.
	 */
	private Handler handler = new Handler();
	private Runnable countdownRunnable = new Runnable() {
		@Override
		public void run() {
			finish();
		}
	};

  private Bundle a4sBundle;
  private Ad4ScreenHelper a4sHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.out.println("### SplashScreenActivity onCreate");

    a4sHelper = new Ad4ScreenHelper(this);
    a4sHelper.setPushNotificationLocked(true);

		// Swallow the initial a4s intent if it's there.
		if (getIntent() != null && getIntent().getExtras() != null) {
		  a4sBundle = getIntent().getExtras();
		  // The extras survive only in `a4sBundle`, which `startApp` reads.
		  setIntent(null);
		}

		int duration = getResources().getInteger(R.integer.splash_screen_duration);
		// A duration of zero or less skips the splash entirely: no layout is set and routing
		// starts at once.
		if (duration > 0) {
			handler.postDelayed(countdownRunnable, duration);

			setContentView(R.layout.main_splash);
		}
		else {
			finish();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean consumed = false;

		// Only the release of a touch ends the splash, so one tap gives one `finish`.
		if (MotionEvent.ACTION_UP == event.getAction()) {
			finish();
			consumed = true;
		}
		else {
			consumed = super.onTouchEvent(event);
		}

		return consumed;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		
    // Back and menu are tracked on key down so that key up can tell a complete press. Returning
    // true keeps the default back handling from closing the activity without routing.
    if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_MENU)) {
      event.startTracking();
      handled = true;
    }
    else {
      handled = super.onKeyDown(keyCode, event);
    }		
    
    return handled;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		
    if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_MENU)) {
      // Finishes only for a press that was tracked from its down event and not canceled.
      if (event.isTracking() && ! event.isCanceled()) {
        finish();
      }
      handled = true;
    }
    else {
      handled = super.onKeyUp(keyCode, event);
    }		
    
    return handled;
	}

	@Override
	public void finish() {
    System.out.println("### SplashScreenActivity finish");
		// Removes the pending countdown so an early tap or key press is not followed by a second
		// `finish` from the timer.
		handler.removeCallbacks(countdownRunnable);

    if (NestleApplication.countryHasCID()) {
      // This runs before the CID decision below.
      NestleApplication.updateNavigationMode();
    }

		// Routing needs the country. Without it, the activity stays open behind the error dialog.
		if (BackendData.getData().getCountry() != null) {
		  if (NestleApplication.countryHasCID()) {
	      if (NestleApplication.shouldShowCIDProcess()) {
	        CIDActivity.show(this);
	      }
	      else {
	        startApp();
	      }
		  }
	    else {
	      startApp();
	    }

			// The base `finish` is called only after the next screen has been started.
			super.finish();
		}
		else {
			new AlertDialog.Builder(this).setMessage(getString(R.string.error_loading_country))
					.setNeutralButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							// Calls `Activity.finish` directly, skipping this class's override, so
							// the routing does not run again.
							SplashScreenActivity.super.finish();
						}
					}).show();
		}
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		//Save the new intent that may have come from a4s push
		setIntent(intent);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		System.out.println("### SplashScreenActivity onResume");
		a4sHelper.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		System.out.println("### SplashScreenActivity onDestroy");
	}

	@Override
	protected void onPause() {
		super.onPause();

		System.out.println("### SplashScreenActivity onPause");
    a4sHelper.onPause();
	}

  private void startApp() {
    System.out.println("### SplashScreenActivity startApp");
    Intent nestleActivityIntent = new Intent(this, NestleActivity.class);
		// With at least one child the home screen opens; otherwise the terms screen opens first.
		if (NestleDAO.getChildrenCount() > 0) {
			nestleActivityIntent.setAction(NestleActivity.ACTION_OPEN_HOME_SCREEN);
			
			if (a4sBundle != null) {
          // The dispatcher may build its own intent from the saved extras. If it returns null, the
          // home intent carries the extras itself.
          Intent a4sIntent =
              NestleApplication.getScreenDispatcher().getStartingIntent(a4sBundle);

			  if (a4sIntent != null) {
			    System.out.println("#### new intent");
			    nestleActivityIntent = a4sIntent; 
			  }
			  else {
			    System.out.println("#### current intent");
			    nestleActivityIntent.putExtras(a4sBundle);         
			  }

	      if (a4sIntent != null) {
	        nestleActivityIntent = a4sIntent;
	      }
	      
	        // Logs each extra and, for nested bundles, each inner entry.
	        for (String key: a4sBundle
	            .keySet()) {
	          final Parcelable value = a4sBundle.getParcelable(key);
	          Log.d(TAG, String.format("### key = %s/ value = %s", key, value));
	          if (value instanceof Bundle) {
	            final Bundle bundle = (Bundle) a4sBundle.getParcelable(key);
	             for (String key2: bundle.keySet()) {
	                Log.d(TAG, String.format("###   => key2 = %s/ value = %s", key2, bundle.get(key2)));
	             }
	          }
	        }
	      }
		}
		else {
			nestleActivityIntent.setAction(NestleActivity.ACTION_OPEN_TERMS_CONDITIONS);
		}

		startActivity(nestleActivityIntent);
	
  }
}
