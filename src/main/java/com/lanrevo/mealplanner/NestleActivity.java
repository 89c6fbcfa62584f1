/*
 * Hosts every screen as a fragment in one container and picks the first fragment from the intent
 * action. It shows a dated advertisement banner and treats Back through a screen-history array of
 * fragment class names carried in the intent. onCreate loads the children and the main fragment,
 * and adds that fragment only on a fresh start. onResume registers the profile-deleted receiver
 * and restores the history extra, and onPause undoes the registration. A profile-deleted broadcast
 * clears the stored CID data and restarts at the home screen.
 */
package com.lanrevo.mealplanner;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.generic.android.utils.DateUtils;
import com.lanrevo.mealplanner.cid.backend.CIDManager;
import com.lanrevo.mealplanner.cid.ui.CIDActivity;
import com.lanrevo.mealplanner.content.ImageLoader;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.backend.bean.Country;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.fragment_control_interfaces.FragmentController;
import com.lanrevo.mealplanner.fragment_control_interfaces.OnKeyEventListener;
import com.lanrevo.mealplanner.gcm.NestleScreenDispatcher;
import com.lanrevo.mealplanner.home.HomeScreenPagerFragment;
import com.lanrevo.mealplanner.home.TermsConditionsFragment;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.profile.child.ChildProfileFragment;
import com.lanrevo.mealplanner.tracking.Ad4ScreenHelper;
import com.lanrevo.mealplanner.tracking.VSGAITracker;
import com.lanrevo.mealplanner.utils.FragmentInstantiateMethodInvoker;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

public class NestleActivity extends BaseActivity implements FragmentController {

  public static final String EXTRA_FRAGMENT_CLASS = "Nestle.FRAGMENT_CLASS";
  public static final String ACTION_OPEN_PUSH_NOTIFICATION_SCREEN = "com.lanrevo.mealplanner.ACTION_OPEN_PUSH_NOTIFICATION_SCREEN";
  public static final String ACTION_OPEN_TERMS_CONDITIONS = "com.lanrevo.mealplanner.ACTION_OPEN_TERMS_CONDITIONS";
  public static final String ACTION_OPEN_HOME_SCREEN = "com.lanrevo.mealplanner.ACTION_OPEN_HOME_SCREEN";
  public static final String ACTION_OPEN_CHILD_PROFILE = "com.lanrevo.mealplanner.ACTION_OPEN_CHILD_PROFILE";
  
  private static final String TAG = "Nestle.ActivityParent";

  private Ad4ScreenHelper ad4ScreenHelper;

  private VSGAITracker gaTracker;

  /**
   * Last history array read from the intent in onResume. It persists across resumes, so it can be
   * written back when a later intent has no extras.
   */
  private String[] tempStack = null;

  private OnKeyEventListener onKeyEventListener;

  /**
   * Stays null for any action other than the four handled ones, and then no main fragment is
   * added.
   */
  private NestleBaseFragment mainFragment;
  
  protected List<Child> children;

  protected int currentChild;

  protected ProfilePreferences preferences;

  /**
   * Subclasses can set this before onResume to keep the banner hidden.
   */
  protected boolean disableAdvertisement = false;
  
  protected TextView title;

  private NestleApplication.ApplicationLifecycleCallbacks applicationCallbacks;

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    System.out.println("### NestleActivity onCreate");
    setContentView(R.layout.main);
    preferences = ProfilePreferences.getPreferences(this);
    children = NestleDAO.getChildren();
    // currentChild is an index into the children list just loaded.
    currentChild = preferences.getCurrentChildIndex(children);
    
    initMainFragment();
    
    // After recreation the fragment manager restores the fragments it held, so adding the main
    // fragment again would show a second copy.
    if (savedInstanceState == null) {
      showMainFragment();
    }
    ad4ScreenHelper = new Ad4ScreenHelper(this);
    gaTracker = VSGAITracker.getInstance(this);
    adImage = (ImageView)findViewById(R.id.advertisement);
    if (getApplication() instanceof NestleApplication) {
      final NestleApplication application = (NestleApplication) getApplication();
      // Registered on every onCreate and removed in onDestroy. Each application resume bumps the
      // launch count and opens the CID screen unless it is already shown.
      application.addApplicationLifecycleCallbacks(applicationCallbacks = new NestleApplication.ApplicationLifecycleCallbacks() {
        @Override
        public void onApplicationPause() {
        }

        @Override
        public void onApplicationResume() {
          application.updateNbLaunch();
          if (NestleApplication.shouldShowCIDProcess() && !CIDActivity.isShowed) {
            CIDActivity.show(NestleActivity.this);
          }
        }
      });
    }
  }

  private void initMainFragment() {
    // Push-notification intents carry the fragment class as a serializable extra. Anything that is
    // not a NestleBaseFragment subclass is only logged, and no screen is opened.
    if (ACTION_OPEN_PUSH_NOTIFICATION_SCREEN.equals(getIntent().getAction())) {
      final Class<? extends NestleBaseFragment> fragmentClass = asFragmentClass(getIntent().getSerializableExtra(EXTRA_FRAGMENT_CLASS));
      if (fragmentClass != null) {
        mainFragment = (NestleBaseFragment) FragmentInstantiateMethodInvoker.invoke(fragmentClass, getIntent().getExtras());
      } else {
        Log.w(TAG, "Unsupported fragment class in intent");
      }
    } else if (ACTION_OPEN_TERMS_CONDITIONS.equals(getIntent().getAction())) {
      mainFragment = new TermsConditionsFragment();
    } else if (ACTION_OPEN_HOME_SCREEN.equals(getIntent().getAction())) {
      mainFragment = new HomeScreenPagerFragment();
    } else if (ACTION_OPEN_CHILD_PROFILE.equals(getIntent().getAction())) {
      // The child taken from the intent goes into the argument bundle, together with the up-button
      // flag and the action marker the profile fragment reads.
      Bundle arguments = Child.put(null, Child.get(getIntent()));
      arguments.putBoolean(ChildProfileFragment.EXTRA_ENABLED_UP_BUTTON, true);
      arguments.putString(ChildProfileFragment.ACTION, ChildProfileFragment.ACTION);
      mainFragment = ChildProfileFragment.instantiate(arguments);
    }
  }

  /**
   * Returns the class only when the value is a Class assignable to NestleBaseFragment. A null
   * value, a String or an unrelated class yields null.
   */
  private static Class<? extends NestleBaseFragment> asFragmentClass(Object value) {
    if (value instanceof Class && NestleBaseFragment.class.isAssignableFrom((Class<?>) value)) {
      return ((Class<?>) value).asSubclass(NestleBaseFragment.class);
    }
    return null;
  }

  private void showMainFragment() {
    if (mainFragment != null) {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      // Whatever its real class, the main fragment is tagged with the home pager's tag, so lookups
      // by that tag find it.
      transaction.add(R.id.fragment_container, mainFragment, HomeScreenPagerFragment.TAG);
      transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
      transaction.show(mainFragment);
      transaction.commit();
    }
  }

  private ImageView adImage;

  /**
   * Returns true only when the banner was made visible. That needs both disable flags off, an
   * advertisement in the country data, today inside the date range, and both URLs valid. A null
   * begin or end date leaves that side of the range open. Example: begin null and end yesterday,
   * so today.after(end) holds and the result is false.
   */
  private boolean setAdvertisement() {
    boolean adImageVisible = false;
    if (!getResources().getBoolean(R.bool.disable_advertisements) && !disableAdvertisement) {
      Country.Advertisement advertisement = BackendData.getData().getCountry()
          .getAdvertisement();
      if (advertisement != null) {
        GregorianCalendar today = new GregorianCalendar();
        GregorianCalendar dateBegin = DateUtils
            .parseIso8601DateTime(advertisement.getDateBegin());
        GregorianCalendar dateEnd = DateUtils
            .parseIso8601DateTime(advertisement.getDateEnd());
        String adIconUrl, adUrl;
        // This branch does nothing, so the method returns false and onResume hides the banner.
        if ((dateBegin != null && today.before(dateBegin))
            || (dateEnd != null && today.after(dateEnd))) {
          // Outside advertisement date range
        } else if (URLUtil.isValidUrl(adIconUrl = advertisement
            .getImageUrl())
            && URLUtil.isValidUrl(adUrl = advertisement.getUrl())) {
          ImageLoader.getLoader().displayImage(adImage, adIconUrl);
          adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Intent intent = new Intent(Intent.ACTION_VIEW);
              intent.setData(Uri.parse(adUrl));
              startActivity(intent);
            }
          });
          adImage.setVisibility(View.VISIBLE);
          adImageVisible = true;
        }
      }
    }
    return adImageVisible;
  }
  
  protected void onResume() {
    super.onResume();
    System.out.println("### NestleActivity onResume");
    LocalBroadcastManager.getInstance(this).registerReceiver(deleteProfileReceiver, deleteProfileFilter);
    // Only an intent with extras overwrites tempStack; otherwise the previously seen history is
    // kept.
    if (getIntent() != null && getIntent().getExtras() != null) {
      tempStack = getIntent().getStringArrayExtra(NestleScreenDispatcher.EXTRA_STACK_HISTORY_SCREEN);
    }
    
    ad4ScreenHelper.onResume();
    System.out.println("####ad4ScreenHelper.setPushNotificationLocked(false);");
    ad4ScreenHelper.setPushNotificationLocked(false);
    // Writing the history back means an intent set by onNewIntent without that extra still gives
    // goBack a stack to walk.
    getIntent().putExtra(NestleScreenDispatcher.EXTRA_STACK_HISTORY_SCREEN, tempStack);
    if (!setAdvertisement()) {
      adImage.setVisibility(View.GONE);
    }
  }
  
  protected void onPause() {
    super.onPause();
    System.out.println("### NestleActivity onPause");
    // Pairs with the registration in onResume, so deletions are only handled while this activity
    // is in front.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(deleteProfileReceiver);
    ad4ScreenHelper.onPause();
  }

  protected void onDestroy() {
    super.onDestroy();
    // Removes the callback added in onCreate, so the application no longer refers to this
    // destroyed activity.
    if (applicationCallbacks != null) {
      ((NestleApplication) getApplication()).removeApplicationLifecycleCallbacks(applicationCallbacks);
    }
  }

  protected void onNewIntent(Intent intend) {
    super.onNewIntent(intend);
    // Later getIntent calls in onResume, initMainFragment paths and goBack read this newest
    // intent.
    setIntent(intend);
  }

  public Ad4ScreenHelper getAnalyticsHelper() {
    return ad4ScreenHelper;
  }

  public VSGAITracker getGaTracker() {
    return gaTracker;
  }

  @Override
  public void setOnKeyEventListener(OnKeyEventListener onKeyEventListener) {
    this.onKeyEventListener = onKeyEventListener;
  }

  @Override
  public void addFragment(Fragment fragment) {
    FragmentTransaction transaction = getSupportFragmentManager()
        .beginTransaction();
    // No back-stack entry is recorded, so Back does not undo this add.
    transaction.add(R.id.fragment_container, fragment);
    transaction.commit();
  }

  public void addFragmentToStack(Fragment fragment, String key) {
    FragmentTransaction transaction = getSupportFragmentManager()
        .beginTransaction();
    transaction.replace(R.id.fragment_container,
        fragment);
    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    // Back reverses this replace and restores the previous fragment.
    transaction.addToBackStack(key);
    transaction.commit();
  }

  public void removeFragment(Fragment fragment) {
    FragmentTransaction transaction = getSupportFragmentManager()
        .beginTransaction();
    transaction.remove(fragment);
    transaction.commit();
  }

  public boolean popBackStackImmediate() {
    return getSupportFragmentManager().popBackStackImmediate();
  }

  public void popBackStack() {
    getSupportFragmentManager().popBackStack();
  }

  public void popBackStackAll() {
    // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry.
    getSupportFragmentManager().popBackStack(null,
        FragmentManager.POP_BACK_STACK_INCLUSIVE);
  }

  public ViewGroup getRootView() {
    return (ViewGroup) findViewById(R.id.fragment_container);
  }

  // ------------------------- Dispatch
  // ---------------------------------------------------------------
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The listener set by the current fragment gets the key first. Only when it returns false does
    // the activity's own handling run.
    boolean result = false;
    if (onKeyEventListener != null) {
      result = onKeyEventListener.onKeyDown(keyCode, event);
    }
    return result || handleOnKeyDown(keyCode, event);
  }
  
  private boolean handleOnKeyDown(int keyCode, KeyEvent event) {
    // Back first tries the screen history; only when goBack returns false does the default
    // handling run.
    return ((KeyEvent.KEYCODE_BACK == keyCode) && goBack()) || super.onKeyDown(
        keyCode, event);
  }
  
  /**
   * Opens the last class in the history array and stores the shortened array in a new intent.
   * Example: history [A, B, C] opens C and leaves [A, B]. History [A] opens A and leaves null, so
   * the next Back falls through to default handling. An unloadable class or a non-fragment class
   * is logged and returns false.
   */
  protected boolean goBack() {
    final Intent intent = getIntent();
    if (intent == null) {
      return false;
    }
    final String[] nestleScreenDispatcherScreens = intent
        .getStringArrayExtra(NestleScreenDispatcher.EXTRA_STACK_HISTORY_SCREEN);
    boolean processed = false;
    if (nestleScreenDispatcherScreens != null
        && nestleScreenDispatcherScreens.length >= 1) {
      final String className = nestleScreenDispatcherScreens[nestleScreenDispatcherScreens.length - 1];
      try {
        final Class<? extends NestleBaseFragment> fragmentToOpen = asFragmentClass(
            Class.forName(className, false, NestleActivity.class.getClassLoader()));
        if (fragmentToOpen == null) {
          // A class that is not a fragment subclass takes the same logging path as a missing
          // class.
          throw new ClassNotFoundException(className);
        }
        
        String[] newNestleScreenDispatcherScreens = null;
        if (nestleScreenDispatcherScreens.length > 1) {
          newNestleScreenDispatcherScreens = Arrays.copyOfRange(nestleScreenDispatcherScreens, 0, nestleScreenDispatcherScreens.length - 1);
        }
        Intent newIntent= new Intent();
        newIntent.putExtra(NestleScreenDispatcher.EXTRA_STACK_HISTORY_SCREEN, newNestleScreenDispatcherScreens);
        newIntent.putExtra(EXTRA_FRAGMENT_CLASS, fragmentToOpen);
        // The next goBack then reads the shortened history from this intent.
        setIntent(newIntent);

        
        // Pops the current entry, then pushes the restored fragment, which gets the history and
        // class extras as its arguments.
        popBackStack();
        addFragmentToStack((NestleBaseFragment) FragmentInstantiateMethodInvoker.invoke(fragmentToOpen, newIntent.getExtras()), null);
        
        processed = true;
      } catch (ClassNotFoundException e) {
        Log.w(TAG, "Activity stack is broken", e);
      }
    }
    return processed;
  }

  private final IntentFilter deleteProfileFilter = new IntentFilter(CIDManager.ACTION_CID_PROFILE_DELETED);
  private final BroadcastReceiver deleteProfileReceiver = new BroadcastReceiver() {
    
    @Override
    public void onReceive(Context context, Intent intent) {
      processCIDProfileDeleted();
    }
  };

  /**
   * Clears the stored CID data, refreshes navigation and tells the user
   * that the profile was deleted before going back to the home screen.
   */
  private void processCIDProfileDeleted() {
    // The stored CID id and old-user flag are cleared before the navigation mode is recomputed and
    // the dispatcher refreshed, so both see the deleted state.
    NestleApplication.removeCIDId();
    NestleApplication.removeIsOldUser();
    NestleApplication.updateNavigationMode();
    NestleApplication.getScreenDispatcher().refresh(NestleApplication.getContext());
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.cid_warning_title)
    .setMessage(R.string.cid_profile_has_been_deleted_description)
    .setPositiveButton(R.string.cid_ok_button, new DialogInterface.OnClickListener() {
      
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Intent newIntent = new Intent(NestleActivity.this, NestleActivity.class);
        newIntent.setAction(ACTION_OPEN_HOME_SCREEN);
        // CLEAR_TOP with NEW_TASK reopens this activity at the home action, and finish removes the
        // current instance.
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(newIntent);
        finish();
      }
    })
    .show();
  }
}
