/*
 * Stand-in for Google Analytics v2 for Android (a tracking service), not served by any registry:
 * hands out one Tracker per tracking id; the trackers write their hits to android.util.Log.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {

    static final String TAG = "GoogleAnalytics";

    private static GoogleAnalytics instance;

    private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();

    private boolean debug;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public synchronized Tracker getTracker(String trackingId) {
        Tracker tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new Tracker(trackingId, this);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }

    /**
     * In debug mode each hit is logged with the custom dimensions it carries.
     */
    public synchronized void setDebug(boolean debug) {
        this.debug = debug;
    }

    synchronized boolean isDebug() {
        return debug;
    }
}
