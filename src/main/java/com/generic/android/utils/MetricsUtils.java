package com.generic.android.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.Display;

import java.lang.reflect.Method;

/**
 * Class <code>MetricsUtils</code> is a helper methods for getting screen size and other
 * related information.
 */
public final class MetricsUtils {

    /**
     * Tag for logging errors associated with the {@link MetricsUtils}.
     */
    private static final String TAG = MetricsUtils.class.getSimpleName();

    /**
     * Name of the private method for getting real size of a display.
     */
    private static final String DISPLAY_METHOD_GET_REAL_SIZE = "getRealSize";

    /**
     * Prohibit instantiation.
     */
	private MetricsUtils() {
		// Throws so that even reflective construction fails; the class holds only static helpers.
		throw new UnsupportedOperationException();
	}

    /**
     * Retrieves size of the display and pushes it into the {@link Point} instances.
     * 
     * @param activity
     *            Source of the {@link Display}.
     * @param getTrueSize
     *            Logic key for accessing method {@link #DISPLAY_METHOD_GET_REAL_SIZE}.
     * @return Instance of a {@link Point} with filled <code>(x, y)</code> values.
     */
    @SuppressLint("NewApi")
	private static Point getDisplaySize(Activity activity, boolean getTrueSize) {
        // A null activity gives a null result.
        Point size = null;

        if (activity != null) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            size = new Point();

            // Below API 13 only getWidth and getHeight exist, so both modes return the same size
            // there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                size.set(display.getWidth(), display.getHeight());
            } else if (getTrueSize) {
                try {
                    // getRealSize is found by reflection. If lookup or invocation fails, the error
                    // is logged and the point stays at (0, 0) rather than null.
                    Method getRealSize = Display.class.getMethod(DISPLAY_METHOD_GET_REAL_SIZE,
                            Point.class);
                    getRealSize.invoke(display, size);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to acquire screen size through private API", e);
                }
            } else {
                // getSize excludes system decorations such as the navigation bar.
                display.getSize(size);
            }
        }

        return size;
    }

    /**
     * Gets the size of the display, in pixels. The value returned by this method should be used
     * by the programs to arrange the user interface (e.g. to place widgets, lay out views, etc).
     * 
     * @param activity
     *            Source of the {@link Display}.
     * @return Instance of a {@link Point} with filled values, which designate <b>usable</b> width
     *         and height of the device in pixels. It doesn't include notification bar, soft buttons
     *         or system graphics which are showed to the user.
     */
    public static Point getAvailableDisplaySize(Activity activity) {
        return getDisplaySize(activity, false);
    }

    /**
     * Retrieves size of the real display size as a physical metric.
     * 
     * @param activity
     *            Source of the {@link Display}.
     * @return Instance of a {@link Point} with filled <code>(x, y)</code> values.
     * @see #getAvailableDisplaySize(Activity)
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static Point getFullDisplaySize(Activity activity) {
        // TargetApi only silences lint. On older devices this quietly returns the same size as
        // getAvailableDisplaySize.
        return getDisplaySize(activity, true);
    }

	/**
     * Ensures that <code>(x, y)</code> values, which represent the size of the
     * display, define the landscape orientation: <code>x</code> gets the greater
     * value and <code>y</code> the lesser one. Method does nothing if instance of
     * the {@link Point} is null reference.
     * 
     * @param sizes
     *            Point, which should be set to landscape.
     * @return The same point in landscape orientation, or null.
     */
    public static Point setLandscape(Point sizes) {
        Point result = null;

        if (sizes != null) {
        	int x = sizes.x;
        	int y = sizes.y;
            // The passed point is changed in place and returned, so (720, 1280) becomes (1280,
            // 720).
            sizes.x = Math.max(x, y);
            sizes.y = Math.min(x, y);
            result = sizes;
        }
        
        return result;
	}
    

}
