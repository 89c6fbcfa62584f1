/*
 * Hosts a HelpNotificationFragment in the fragment_container view and implements
 * FragmentController, so inner fragments can add, replace and pop fragments there and register a
 * key listener. While the activity exists, it hooks application resume callbacks that count
 * launches and may open the CID screen. Between onResume and onPause it listens for a local
 * broadcast announcing that the CID profile was deleted; it then resets the CID state and sends
 * the user to the home screen. Key presses go first to the registered listener, and an unhandled
 * back key finishes the activity.
 */
package com.lanrevo.mealplanner.profile.parent;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrevo.mealplanner.NestleActivity;
import com.lanrevo.mealplanner.NestleApplication;
import com.lanrevo.mealplanner.NestleBaseFragment;
import com.lanrevo.mealplanner.cid.backend.CIDManager;
import com.lanrevo.mealplanner.cid.ui.CIDActivity;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.fragment_control_interfaces.FragmentController;
import com.lanrevo.mealplanner.fragment_control_interfaces.OnKeyEventListener;
import com.lanrevo.mealplanner.gcm.NestleScreenDispatcher;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.tracking.Ad4ScreenHelper;
import com.lanrevo.mealplanner.tracking.VSGAITracker;

import java.util.List;

public class HelpNotificationActivity extends NestleActivity implements FragmentController {

    @SuppressWarnings("unused")
    private static final String TAG = "Nestle.ActivityParent";

    public static final String EXTRA_FRAGMENT_CLASS = "Nestle.FRAGMENT_CLASS";

    /**
     * Created in every onCreate, but added to the container only on a fresh start.
     */
    private NestleBaseFragment mainFragment;

    /**
     * Loaded from NestleDAO in onCreate; currentChild is the index that the preferences choose
     * within this list.
     */
    protected List<Child> children;

    protected int currentChild;

    protected ProfilePreferences preferences;

    private Ad4ScreenHelper ad4ScreenHelper;

    private ImageView adImage;

    protected TextView title;

    /**
     * Stack-history extra of the current intent, read on each resume and written back onto the
     * intent.
     */
    private String[] tempStack = null;

    protected boolean disableAdvertisement = false;

    private VSGAITracker gaTracker;

    private OnKeyEventListener onKeyEventListener;

    /**
     * Kept so that onDestroy can unregister the same instance. It stays null when the application
     * is not a NestleApplication.
     */
    private NestleApplication.ApplicationLifecycleCallbacks lifecycleCallbacks;

    public static final String ACTION_OPEN_HOME_SCREEN = "com.lanrevo.mealplanner"
            + ".ACTION_OPEN_HOME_SCREEN";

    public static final String ACTION_OPEN_TERMS_CONDITIONS = "com.lanrevo.mealplanner"
            + ".ACTION_OPEN_TERMS_CONDITIONS";

    public static final String ACTION_OPEN_PUSH_NOTIFICATION_SCREEN = "com.lanrevo.mealplanner"
            + ".ACTION_OPEN_PUSH_NOTIFICATION_SCREEN";

    public static final String ACTION_OPEN_CHILD_PROFILE = "com.lanrevo.mealplanner"
            + ".ACTION_OPEN_CHILD_PROFILE";

    private final IntentFilter deleteProfileFilter = new IntentFilter(
            CIDManager.ACTION_CID_PROFILE_DELETED);

    /**
     * Reacts to the CID_PROFILE_DELETED local broadcast by resetting the CID state and showing the
     * deletion dialog.
     */
    private final BroadcastReceiver deleteProfileReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            processCIDProfileDeleted();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("### NestleActivity onCreate");

        // init view
        setContentView(R.layout.main);

        // init preferences
        preferences = ProfilePreferences.getPreferences(this);

        children = NestleDAO.getChildren();

        // init first child from preferences
        currentChild = preferences.getCurrentChildIndex(children);

        // init main fragment
        initMainFragment();

        // show first fragment using animation
        if (savedInstanceState == null) {
            // On recreation the fragment manager restores the fragment added earlier, so adding
            // mainFragment again would put a second copy in the container.
            showMainFragment();
        }

        // init analytics
        ad4ScreenHelper = new Ad4ScreenHelper(this);

        // init google analytics
        gaTracker = VSGAITracker.getInstance(this);

        // init advertisement
        adImage = (ImageView) findViewById(R.id.advertisement);

        if (getApplication() instanceof NestleApplication) {
            final NestleApplication application = (NestleApplication) getApplication();

            // On every application resume this bumps the launch count and opens the CID screen
            // when required. Removed again in onDestroy.
            application.addApplicationLifecycleCallbacks(lifecycleCallbacks = new NestleApplication.ApplicationLifecycleCallbacks() {

                @Override
                public void onApplicationResume() {
                    application.updateNbLaunch();

                    if (NestleApplication.shouldShowCIDProcess() && !CIDActivity.isShowed) {
                        CIDActivity.show(HelpNotificationActivity.this);
                    }
                }

                @Override
                public void onApplicationPause() {
                }
            });
        }
    }

    private void initMainFragment() {
        // create fragment
        mainFragment = new HelpNotificationFragment();
    }

    private void showMainFragment() {
        // create transaction
        if (mainFragment != null) {
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

            // add fragment
            trans.add(R.id.fragment_container, mainFragment, "Nestle.Home.Pager");
            trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

            // show fragment
            trans.show(mainFragment);

            // commit changes
            trans.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("### NestleActivity onResume");

        // Registered only while resumed, so deletion broadcasts arriving while the activity is
        // paused or stopped are not handled here. LocalBroadcastManager delivers only broadcasts
        // sent within this process.
        LocalBroadcastManager.getInstance(this).registerReceiver(deleteProfileReceiver,
                deleteProfileFilter);

        // If the current intent has no extras, tempStack keeps the value read on an earlier
        // resume, and that value is put back onto the intent below.
        if (getIntent() != null && getIntent().getExtras() != null) {
            tempStack = getIntent().getStringArrayExtra(NestleScreenDispatcher.EXTRA_STACK_HISTORY_SCREEN);
        }

        ad4ScreenHelper.onResume();

        // unlock push notification screen
        System.out.println("####ad4ScreenHelper.setPushNotificationLocked(false);");
        ad4ScreenHelper.setPushNotificationLocked(false);

        getIntent().putExtra(NestleScreenDispatcher.EXTRA_STACK_HISTORY_SCREEN, tempStack);
    }

    @Override
    protected void onPause() {
        super.onPause();
        System.out.println("### NestleActivity onPause");

        LocalBroadcastManager.getInstance(this).unregisterReceiver(deleteProfileReceiver);

        // Pairs with ad4ScreenHelper.onResume, called in onResume.
        ad4ScreenHelper.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The null check covers the case where the application was not a NestleApplication and no
        // callbacks were registered.
        if (lifecycleCallbacks != null) {
            ((NestleApplication) getApplication()).removeApplicationLifecycleCallbacks(lifecycleCallbacks);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // save intent internal
        setIntent(intent);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // analytics/google analytics tracking
    // ////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public Ad4ScreenHelper getAnalyticsHelper() {
        // Null until onCreate has run, as is gaTracker.
        return ad4ScreenHelper;
    }

    @Override
    public VSGAITracker getGaTracker() {
        return gaTracker;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // controller for fragment from inner fragment
    // ////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void setOnKeyEventListener(OnKeyEventListener onKeyEventListener) {
        // A single slot: each call replaces the previous listener, and passing null removes it.
        this.onKeyEventListener = onKeyEventListener;
    }

    /**
     * Add fragment to the fragment container
     */
    @Override
    public void addFragment(Fragment fragment) {
        // create transaction
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

        // add fragment
        trans.add(R.id.fragment_container, fragment);

        // commit changes
        trans.commit();
    }

    /**
     * Replaces the container's content and records the change under name, so popping it restores
     * the replaced fragment.
     */
    @Override
    public void addFragmentToStack(Fragment fragment, String name) {
        // create transaction
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

        // add fragment
        trans.replace(R.id.fragment_container, fragment);

        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        // add to back stack
        trans.addToBackStack(name);

        // commit changes
        trans.commit();
    }

    @Override
    public void removeFragment(Fragment fragment) {
        // create transaction
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

        // remove fragment
        trans.remove(fragment);

        // commit changes
        trans.commit();
    }

    @Override
    public boolean popBackStackImmediate() {
        // Returns false when the back stack is empty. EditFieldsFragment relies on this to finish
        // the activity instead.
        return getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public void popBackStack() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void popBackStackAll() {
        // A null name together with POP_BACK_STACK_INCLUSIVE pops every back-stack entry.
        getSupportFragmentManager().popBackStack(null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public ViewGroup getRootView() {
        return (ViewGroup) findViewById(R.id.fragment_container);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // processed key event
    // ////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The registered listener gets first chance at the key. If it returns true, the
        // short-circuit skips the default handling.
        boolean result = false;

        if (onKeyEventListener != null) {
            result = onKeyEventListener.onKeyDown(keyCode, event);
        }

        return result || handleOnKeyDown(keyCode, event);
    }

    /**
     * Process back button pressed
     */
    private boolean handleOnKeyDown(int keyCode, KeyEvent event) {
        // The back key goes to goBack, which always returns true, so the superclass never sees it.
        // Other keys fall through to super.onKeyDown.
        return KeyEvent.KEYCODE_BACK == keyCode && goBack() || super.onKeyDown(keyCode, event);
    }

    @Override
    protected boolean goBack() {
        // Finishes instead of popping fragments, so back leaves the whole activity even when
        // back-stack entries exist.
        finish();

        return true;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // ///////////////////////////////// CID PROFILE REMOVING/////////////////////////////////
    // ////////////////////////////////////////////////////////////////////////////////////////

    private void processCIDProfileDeleted() {
        // The stored CID id and old-user flag are cleared, the navigation mode is recomputed and
        // the dispatcher refreshed before the dialog is shown. This resets the state even if the
        // dialog is never confirmed.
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
                        Intent intent = new Intent(HelpNotificationActivity.this,
                                NestleActivity.class);

                        // CLEAR_TOP removes any activities above an existing NestleActivity in the
                        // task so that it receives the home-screen action. This activity then
                        // finishes itself.
                        intent.setAction(ACTION_OPEN_HOME_SCREEN);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);

                        finish();
                    }
                }).show();

    }
}
