/*
 * Stand-in for the Ad4Screen SDK's log (the SDK is an ad, push and tracking service, not served by
 * any registry): the messages the app hands it go to android.util.Log under the tag "A4S".
 */
package com.ad4screen.sdk;

public final class Log {

    static final String TAG = "A4S";

    private Log() {
    }

    public static void debug(String message) {
        android.util.Log.d(TAG, message);
    }

    public static void info(String message) {
        android.util.Log.i(TAG, message);
    }
}
