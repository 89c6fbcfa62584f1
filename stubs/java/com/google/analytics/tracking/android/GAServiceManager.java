/*
 * Stand-in for Google Analytics v2's dispatcher (a tracking service), not served by any registry:
 * nothing is sent anywhere, so it only keeps and logs the dispatch period it is given.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class GAServiceManager {

    private static GAServiceManager instance;

    private int dispatchPeriod;

    private GAServiceManager() {
    }

    public static synchronized GAServiceManager getInstance() {
        if (instance == null) {
            instance = new GAServiceManager();
        }
        return instance;
    }

    public synchronized void setDispatchPeriod(int dispatchPeriodInSeconds) {
        if (dispatchPeriod != dispatchPeriodInSeconds) {
            dispatchPeriod = dispatchPeriodInSeconds;
            Log.d(GoogleAnalytics.TAG, "Dispatch period " + dispatchPeriodInSeconds + " s");
        }
    }
}
