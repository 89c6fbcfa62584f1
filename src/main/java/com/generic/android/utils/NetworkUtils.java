/*
 * Reports whether the device has a connected active network, after confirming once per process
 * that the app holds the network-state and internet permissions. The first successful check sets a
 * static flag so later calls skip the package-manager lookups. A missing permission throws
 * SecurityException and leaves the flag clear, so the next call checks again.
 */
package com.generic.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    private static boolean isChecked = false;

    private NetworkUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * Gets whether the device is connected to the network.
     *
     * @param context the application's context.
     */
    public static boolean isConnected(Context context) {
        checkPermissions(context);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, and that counts as
        // disconnected.
        return network != null && network.isConnected();
    }

    private static void checkPermissions(Context context) {
        if (isChecked) {
            return;
        }
        checkPermission(context, android.Manifest.permission.ACCESS_NETWORK_STATE);
        checkPermission(context, android.Manifest.permission.INTERNET);
        isChecked = true;
    }

    private static void checkPermission(Context context, String permission) {
        if (context.getPackageManager().checkPermission(permission, context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException(ExtraTextUtils.format("Application doesn't declare <uses-permission android:name=\"%s\" />", permission));
        }
    }
}
