/*
 * Acts as the process-wide Application that sets up shared services at start and exposes them
 * through static accessors, so any class can reach the context, file cache and screen dispatcher.
 * onCreate must run before the static helpers are used, because it stores the application context
 * they read. It also initializes the image, UI, notification and tracking utilities, and starts a
 * background task that loads backend and local data. Profile preferences drive the CID decisions:
 * whether to show the CID process, which navigation mode applies, and whether and in which
 * direction to sync. A connectivity receiver resends the profile and wakes registered listeners,
 * and activities report pause and resume so the class can tell when the app leaves or returns to
 * the foreground.
 */
package com.lanrevo.mealplanner;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.ad4screen.sdk.A4S;
import com.ad4screen.sdk.Log;
import com.generic.android.utils.ContextProvider;
import com.generic.android.utils.NetworkUtils;
import com.generic.android.utils.NotificationUtils;
import com.lanrevo.mealplanner.cid.backend.CIDManager;
import com.lanrevo.mealplanner.cid.backend.bean.CIDConsumer;
import com.lanrevo.mealplanner.cid.backend.callback.GetLastUpdateTimeCallback;
import com.lanrevo.mealplanner.cid.backend.callback.GetProfileCallback;
import com.lanrevo.mealplanner.cid.backend.callback.UpdateElseCreateCallback;
import com.lanrevo.mealplanner.content.FileCache;
import com.lanrevo.mealplanner.content.ImageLoader;
import com.lanrevo.mealplanner.content.MemoryCache;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.gcm.NestleScreenDispatcher;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.tracking.TrackingUtils;
import com.lanrevo.mealplanner.utils.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NestleApplication extends Application {
    private static final String TAG = "NestleApplication";

    /**
     * onNetworkOn runs on every connectivity broadcast received while connected, for example a
     * switch between two networks, and not only on a change from offline to online.
     */
    public static interface NetworkStateListener {
        public void onNetworkOn();
    }

    /**
     * Set once in onCreate and read by every static accessor below; it holds the application
     * context, not an activity.
     */
    private static Context context;
    /**
     * Lets UIUtils and NotificationUtils fetch the static context when they need it, so they get
     * the value current at call time, including one set after init.
     */
    private ContextProvider contextProvider = new ContextProvider() {

        @Override
        public Context getContext() {
            return context;
        }
    };

    private static FileCache fileCache;
    private static NestleScreenDispatcher dispatcher;
    /**
     * Static, so a listener stays referenced for the life of the process until
     * removeOnNetworkChangedListener is called.
     */
    private static List<NetworkStateListener> networkListenerList = new ArrayList<NetworkStateListener>();

    // Current Navigation mode
    public static NavigationMode navigationMode = NavigationMode.Standard;

    // Static members to synchronize CID
    private static boolean isUpdating = false;

    public static Context getContext() {
        return context;
    }

    public static FileCache getFileCache() {
        return fileCache;
    }

    public static NestleScreenDispatcher getScreenDispatcher() {
        return dispatcher;
    }

    public static boolean countryHasCID() {
        Log.debug("Country has CID : " + getContext().getResources().getBoolean(R.bool.country_has_cid));
        return getContext().getResources().getBoolean(R.bool.country_has_cid);
    }

    /**
     * A user counts as a CID user only when a non-null CID user id is stored in the profile
     * preferences.
     */
    public static boolean isCIDUser() {
        ProfilePreferences profilePreferences = ProfilePreferences.getPreferences(getContext());
        String cidId = profilePreferences.getString(ProfilePreferences.CID_USER_ID, null);
        return cidId != null;
    }

    public static void removeCIDId() {
        ProfilePreferences profilePreferences = ProfilePreferences.getPreferences(getContext());
        // commit writes synchronously, so a following isCIDUser call already returns false and
        // updateNavigationMode would then leave Standard mode.
        profilePreferences.edit().remove(ProfilePreferences.CID_USER_ID).commit();
    }

    public static boolean isOldUser() {
        ProfilePreferences profilePreferences = ProfilePreferences.getPreferences(getContext());
        boolean isOldUser = profilePreferences.getBoolean(ProfilePreferences.IS_OLD_USER);
        Log.debug("isOldUser : " + isOldUser);
        return isOldUser;
    }

    public static void removeIsOldUser() {
        ProfilePreferences profilePreferences = ProfilePreferences.getPreferences(getContext());
        profilePreferences.edit().remove(ProfilePreferences.IS_OLD_USER).commit();
    }

    /**
     * Since updateNbLaunch cycles the counter 0,1,2,0, a non-CID user meets the launch condition
     * on the first launch and every third one after. Launches 1 to 5 store 0,1,2,0,1, so launches
     * 1 and 4 qualify.
     */
    public static boolean shouldShowCIDProcess() {
        boolean result = countryHasCID() && !isCIDUser();
        ProfilePreferences profilePreferences = ProfilePreferences.getPreferences(getContext());
        int nbLaunch = profilePreferences.getInt(ProfilePreferences.NB_LAUNCH);
        result = result && nbLaunch == 0;
        return result;
    }

    /**
     * Update the current navigation mode
     */
    public static void updateNavigationMode() {
        // A stored CID id wins and gives Standard even for an old user; otherwise an old user gets
        // Compatibility and every other user Restricted.
        navigationMode = isCIDUser() ? NavigationMode.Standard
                : (isOldUser() ? NavigationMode.Compatibility : NavigationMode.Restricted);
        // The dispatcher's chains depend on the mode; it was built with the mode of the start.
        dispatcher.refresh(context);
        String debugString = null;
        // Only builds a label for the log line; the mode itself is already set above.
        switch (navigationMode) {
            case Standard:
                debugString = "Standard";
                break;
            case Compatibility:
                debugString = "Compatibility";
                break;
            case Restricted:
                debugString = "Restricted";
                break;
            default:
                break;
        }
        android.util.Log.d(TAG, "NavigationMode : " + debugString);
    }

    /**
     * Returns 0 if the package lookup throws NameNotFoundException.
     */
    public static int getVersionCode() {
        int v = 0;
        try {
            v = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return v;
    }

    /**
     * Set in onActivityPause and cleared in onActivityResume, both only while mListeners exists;
     * if no lifecycle callback was ever added it stays false.
     */
    private boolean mInBackground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println("### " + TAG + " onCreate");

        // Must be assigned before the calls below, since countryHasCID, updateNbLaunch and
        // contextProvider all read this static field.
        context = getApplicationContext();
        fileCache = new FileCache(context);

        // The launch counter is only kept in CID countries, which matches shouldShowCIDProcess
        // also requiring countryHasCID.
        if (countryHasCID()) {
            updateNbLaunch();
        }

        ImageLoader.init(fileCache, new MemoryCache());
        UIUtils.init(contextProvider);
        NotificationUtils.init(contextProvider);
        TrackingUtils.initUUID(this);

        // broadcast receiver for tracking
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the application, so every connectivity change for the life of the process
        // reaches broadcastReceiver.
        registerReceiver(broadcastReceiver, intentFilter);

        final boolean isTrackingOn = getResources().getBoolean(R.bool.has_user_tracking);

        if (isTrackingOn) {
            Log.info(String.format("Application created in process %d%s", android.os.Process.myPid(),
                    A4S.isInA4SProcess(this) ? " (dedicated to A4SService)" : ""));
        }

        // Loads backend and local data off the main thread; execute returns at once, so onCreate
        // finishes before BackendData and NestleDAO are initialized.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... object) {
                BackendData.getData().init();
                NestleDAO.init();

                // The backend update starts here only if a connection exists at launch.
                if (NetworkUtils.isConnected(NestleApplication.this)) {

                    BackendData.startUpdate();
                }

                // When the tracking resource is off, the A4S SDK is put in do-not-track mode from
                // this background thread.
                if (!isTrackingOn) {
                    A4S.setDoNotTrackEnabled(context, true);
                }

                return null;
            }
        }.execute();

        // Created last, after the task is queued; getScreenDispatcher returns null until this line
        // has run.
        dispatcher = new NestleScreenDispatcher(context);
    }

    /**
     * Writes both the local DAO data and the backend data into the file cache's dump folder, so
     * fileCache must already be set by onCreate.
     */
    public static void dumpDBtoSD() {
        File sdLocation = getFolder("dump");
        NestleDAO.dump(sdLocation);
        BackendData.dump(sdLocation);
    }

    private static File getFolder(String... path) {
        return getFileCache().getFolder(path);
    }

    /**
     * Duplicates are kept, so a listener added twice is called twice per broadcast; remove deletes
     * only the first occurrence.
     */
    public static void addOnNetworkChangedListener(NetworkStateListener listener) {
        networkListenerList.add(listener);
    }

    public static void removeOnNetworkChangedListener(NetworkStateListener listener) {
        networkListenerList.remove(listener);
    }

    /**
     * Acts only when a connection is present. It then resends the profile and notifies every
     * listener still added.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("### " + TAG + " onReceive");
            // Losing the connection is never reported to listeners; each broadcast received while
            // connected resends the profile and calls every listener again.
            if (NetworkUtils.isConnected(context)) {

                TrackingUtils.sendNewProfile(context);

                for (NetworkStateListener networkListener : networkListenerList) {
                    networkListener.onNetworkOn();
                }
            }

        }
    };

    /**
     * Keeps a launch counter from 0 to 2. The first call stores 0, then each call adds one modulo
     * 3, so a stored 2 becomes 0.
     */
    public void updateNbLaunch() {
        System.out.println("### " + TAG + " updateNbLaunch");
        ProfilePreferences p = ProfilePreferences.getPreferences(context);

        if (!p.contains(ProfilePreferences.NB_LAUNCH)) {
            p.edit().putInt(ProfilePreferences.NB_LAUNCH, 0).commit();
        } else {
            int nbLaunch = p.getInt(ProfilePreferences.NB_LAUNCH);
            nbLaunch = (nbLaunch + 1) % 3;
            p.edit().putInt(ProfilePreferences.NB_LAUNCH, nbLaunch).commit();
        }
    }

    public static void synchronizeDataWithCID() {
        // The check and set of isUpdating happen under the class lock so two callers cannot both
        // start a sync. Every exit path below clears the flag, each callback branch included.
        synchronized (NestleApplication.class) {
            if (isUpdating) {
                android.util.Log.d("synchronizeDataWithCID", "Already updating, skipping...");
                return;
            } else {
                isUpdating = true;
            }
        }

        // Only continue if a CID user exists
        if (!NestleApplication.isCIDUser()) {
            // No remote call is made, so the flag is released right away.
            isUpdating = false;
            android.util.Log.d("synchronizeDataWithCID", "Not a CID user");
        } else {

            final ProfilePreferences p = ProfilePreferences.getPreferences(getContext());
            // The local timestamp decides the direction: older than the remote one pulls the
            // remote profile, newer pushes the local one, equal does nothing.
            final Date lastLocallyModified = p.getLastLocallyUpdate();
            final String cidId = p.getString(ProfilePreferences.CID_USER_ID);

            android.util.Log.d("synchronizeDataWithCID", "Started");

            CIDManager.getInstance().getLastUpdateTime(cidId, new GetLastUpdateTimeCallback() {

                @Override
                public void onResult(final Date lastUpdateTime) {
                    // Synchronize local data if the backoffice has newer data
                    if (lastLocallyModified.before(lastUpdateTime)) {
                        CIDManager.getInstance().getProfile(cidId, new GetProfileCallback() {

                            @Override
                            public void onResult(CIDConsumer cidProfile) {
                                CIDManager.getInstance().updateLocalProfileFromCIDProfile(cidProfile);
                                // Stamping with the remote time instead of now makes the two times
                                // equal. With local T1 earlier than remote T2, local becomes T2,
                                // and the next sync takes the equal branch and makes no further
                                // call.
                                p.updateLastLocallyUpdate(lastUpdateTime);
                                TrackingUtils.sendNewProfile(NestleApplication.getContext());

                                android.util.Log.d("synchronizeDataWithCID", "Ended");
                                isUpdating = false;
                            }

                            @Override
                            public void onError(int errorCode, String errorLabel) {
                                android.util.Log.d("synchronizeDataWithCID", "GetProfile error : " + errorLabel);
                                android.util.Log.d("synchronizeDataWithCID", "Ended");
                                isUpdating = false;
                            }
                        });
                    }
                    // Push local data if the backoffice has an older one
                    else if (lastLocallyModified.after(lastUpdateTime)) {
                        // The remote profile is fetched first, so mapLocalProfileToCIDProfile
                        // writes local values onto it before updateElseCreate sends it back under
                        // the same id.
                        CIDManager.getInstance().getProfile(cidId, new GetProfileCallback() {

                            @Override
                            public void onResult(CIDConsumer cidProfile) {
                                CIDManager.getInstance().mapLocalProfileToCIDProfile(cidProfile);
                                CIDManager.getInstance().updateElseCreate(cidProfile, cidId, new UpdateElseCreateCallback() {

                                    @Override
                                    public void onResult(String cidId) {
                                        android.util.Log.d("synchronizeDataWithCID", "Ended");
                                        isUpdating = false;
                                    }

                                    @Override
                                    public void onError(int errorCode, String errorLabel) {
                                        android.util.Log.d("synchronizeDataWithCID", "UpdateElseCreate error : " + errorLabel);
                                        android.util.Log.d("synchronizeDataWithCID", "Ended");
                                        isUpdating = false;
                                    }
                                });
                            }

                            @Override
                            public void onError(int errorCode, String errorLabel) {
                                android.util.Log.d("synchronizeDataWithCID", "GetProfile error : " + errorLabel);
                                android.util.Log.d("synchronizeDataWithCID", "Ended");
                                isUpdating = false;
                            }
                        });
                    } else {
                        // Times are equal, so there is nothing to sync and only the flag is
                        // released.
                        android.util.Log.d("synchronizeDataWithCID", "Ended");
                        isUpdating = false;
                    }
                }

                @Override
                public void onError(int errorCode, String errorLabel) {
                    android.util.Log.d("synchronizeDataWithCID", "GetLastUpdateTime error : " + errorLabel);
                    android.util.Log.d("synchronizeDataWithCID", "Ended");

                    // Error codes 201 and 303 are turned into an in-process
                    // ACTION_CID_PROFILE_DELETED broadcast; any other code only ends the sync.
                    switch (errorCode) {
                        case 201:
                        case 303:
                            Intent intent = new Intent(CIDManager.ACTION_CID_PROFILE_DELETED);
                            LocalBroadcastManager.getInstance(NestleApplication.getContext()).sendBroadcast(intent);
                            break;
                        default:
                            break;
                    }

                    isUpdating = false;
                }
            });
        }
    }

    public static void synchronizeAll() {

        // The profile goes to tracking on every call. The CID sync below runs only in CID
        // countries, and synchronizeDataWithCID further stops unless a CID id is stored.
        TrackingUtils.sendNewProfile(getContext());

        // Synchronize with the CID Backoffice if needed
        if (NestleApplication.countryHasCID()) {
            NestleApplication.synchronizeDataWithCID();
        }
    }

    /**
     * Listeners Management of Lifecycle Callbacks
     */
    private ArrayList<ApplicationLifecycleCallbacks> mListeners;

    /**
     * Fired only when onActivityPause and onActivityResume detect a move between background and
     * foreground, not on every activity change.
     */
    public interface ApplicationLifecycleCallbacks {
        public void onApplicationResume();

        public void onApplicationPause();
    }

    /**
     * Creates the list on the first add. Its existence, not its size, is what lets the pause and
     * resume handlers track mInBackground.
     */
    public void addApplicationLifecycleCallbacks(ApplicationLifecycleCallbacks callback) {
        if (mListeners == null) {
            mListeners = new ArrayList<ApplicationLifecycleCallbacks>();
        }
        mListeners.add(callback);
    }

    public void removeApplicationLifecycleCallbacks(ApplicationLifecycleCallbacks callback) {
        if (mListeners != null) {
            mListeners.remove(callback);
        }
    }

    /**
     * Call this method in onPause() of <u>every</u> activities.
     *
     * @param activity the activity use
     */
    public void onActivityPause(BaseActivity activity) {
        System.out.println("### " + TAG + " onActivityPause");
        // Listeners hear of a pause and mInBackground is set only when isAppActivityOpened returns
        // false; otherwise nothing fires.
        if (!activity.isAppActivityOpened()) {
            if (mListeners != null) {
                mInBackground = true;
                for (ApplicationLifecycleCallbacks listener : mListeners) {
                    listener.onApplicationPause();
                }
            }
        }
    }

    /**
     * Call this method in onResume() of <u>every</u> activities.
     *
     * @param activity the activity used
     */
    public void onActivityResume(BaseActivity activity) {
        // Only a return from the background passes the resumed activity's extras to the screen
        // dispatcher, which may return an intent for a screen to open.
        if (mInBackground) {
            System.out.println("### " + TAG + " onActivityResume Background");
            Bundle a4sBundle = activity.getIntent().getExtras();
            if (a4sBundle != null) {
                System.out.println("### " + TAG + " onActivityResume a4sBundle");
                Intent newIntent = getScreenDispatcher().getStartingIntent(a4sBundle);
                if (newIntent != null) {
                    System.out.println("### " + TAG + " onActivityResume newIntent" + newIntent);
                    // startActivity is called on the Application, not an activity, and Android
                    // requires FLAG_ACTIVITY_NEW_TASK when starting from a non-activity context.
                    newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(newIntent);
                }
            }
        } else {
            System.out.println("### " + TAG + " onActivityResume New");
        }
        // Listeners are told of the resume before mInBackground is cleared, so a listener calling
        // isApplicationInBackground still gets true.
        if (!activity.isAppActivityOpened()) {
            if (mListeners != null) {
                for (ApplicationLifecycleCallbacks listener : mListeners) {
                    listener.onApplicationResume();
                }
                mInBackground = false;
            }
        }
    }

    /**
     * Returns true if these activities are in the background and false otherwise.
     *
     * @return the value of mInBackground
     */
    public boolean isApplicationInBackground() {
        return mInBackground;
    }
}
