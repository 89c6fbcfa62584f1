/*
 * Stand-in for Google Analytics v2's Tracker (a tracking service), not served by any registry:
 * screen views and events are written to android.util.Log with the tracking id; the custom
 * dimensions set on the tracker go with the next hit (VSGlobalTracker sets them before each hit),
 * and in debug mode they are logged with it.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private final String trackingId;

    private final GoogleAnalytics analytics;

    private final Map<Integer, String> customDimensions = new TreeMap<Integer, String>();

    Tracker(String trackingId, GoogleAnalytics analytics) {
        this.trackingId = trackingId;
        this.analytics = analytics;
    }

    public synchronized void setCustomDimension(int index, String value) {
        customDimensions.put(index, value);
    }

    public void sendView(String screenName) {
        send("view " + screenName);
    }

    public void sendEvent(String category, String action, String label, Long value) {
        send("event " + category + "/" + action + "/" + label + "/" + value);
    }

    private synchronized void send(String hit) {
        String message = "[" + trackingId + "] " + hit;
        if (analytics.isDebug() && !customDimensions.isEmpty()) {
            message += " dimensions " + customDimensions;
        }
        Log.i(GoogleAnalytics.TAG, message);
        // custom dimensions apply to the next hit only
        customDimensions.clear();
    }
}
