/*
 * Stand-in for the Ad4Screen SDK (ad, push and tracking service), not served by any registry: it
 * sends nothing anywhere. What the app hands it (activity start/stop, events, user preferences,
 * locks, do-not-track) is written to android.util.Log under the tag "A4S"; events and user
 * preferences are dropped, and logged as dropped, while do-not-track is on.
 */
package com.ad4screen.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.Arrays;

public class A4S {

    private static A4S instance;

    private static boolean doNotTrack;

    private final Context context;

    private boolean pushNotificationLocked;

    private boolean inAppDisplayLocked;

    private A4S(Context context) {
        this.context = context;
    }

    public static synchronized A4S get(Context context) {
        if (instance == null) {
            instance = new A4S(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The stand-in runs no service of its own, so no process is ever dedicated to it.
     */
    public static boolean isInA4SProcess(Context context) {
        return false;
    }

    public static synchronized void setDoNotTrackEnabled(Context context, boolean enabled) {
        doNotTrack = enabled;
        Log.info("Do not track " + (enabled ? "enabled" : "disabled") + " for " + context.getPackageName());
    }

    public void setPushNotificationLocked(boolean locked) {
        pushNotificationLocked = locked;
        Log.debug("Push notifications " + (locked ? "locked" : "unlocked"));
    }

    public void setInAppDisplayLocked(boolean locked) {
        inAppDisplayLocked = locked;
        Log.debug("In-app display " + (locked ? "locked" : "unlocked"));
    }

    public void startActivity(Activity activity) {
        Log.info("Start activity " + activity.getClass().getName() + describeLocks());
    }

    public void stopActivity(Activity activity) {
        Log.info("Stop activity " + activity.getClass().getName());
    }

    public void trackEvent(long eventId, String... values) {
        String event = "event " + eventId + " " + Arrays.toString(values);
        if (isDoNotTrack()) {
            Log.info("Do not track: dropped " + event);
        } else {
            Log.info("Track " + event);
        }
    }

    @SuppressWarnings("deprecation")
    public void updateUserPreferences(Bundle preferences) {
        StringBuilder sb = new StringBuilder("{");
        for (String key : preferences.keySet()) {
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(key).append('=').append(preferences.get(key));
        }
        sb.append('}');
        if (isDoNotTrack()) {
            Log.info("Do not track: dropped user preferences " + sb);
        } else {
            Log.info("Update user preferences of " + context.getPackageName() + " " + sb);
        }
    }

    private static synchronized boolean isDoNotTrack() {
        return doNotTrack;
    }

    private String describeLocks() {
        return (pushNotificationLocked ? " (push locked" : " (push unlocked")
                + (inAppDisplayLocked ? ", in-app locked)" : ", in-app unlocked)");
    }
}
