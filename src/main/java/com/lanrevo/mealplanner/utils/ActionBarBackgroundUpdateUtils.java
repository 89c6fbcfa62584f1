/*
 * Forces the action bar's container view to lay itself out again by reaching its fields through
 * reflection. Below Ice Cream Sandwich the container field is read straight from the given
 * ActionBar. On newer versions it is read from the object held in that ActionBar's mActionBar
 * field. The four checked reflection exceptions are logged and swallowed, while unchecked ones,
 * such as a null field value, propagate to the caller.
 */
package com.lanrevo.mealplanner.utils;

import android.os.Build;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Workaround for the ActionBar not redrawing its background.
 */
public final class ActionBarBackgroundUpdateUtils {

    private static final String TAG = "Nestle.ActionBarBackgroundUpdateUtils";

    private static final String ACTION_BAR_FIELD_NAME = "mActionBar";
    private static final String CONTAINER_VIEW_FIELD_NAME = "mContainerView";
    private static final String ACTION_BAR_REQUEST_LAYOUT_METHOD_NAME = "requestLayout";

    private ActionBarBackgroundUpdateUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * Tries to update the ActionBar background by calling the requestLayout method of <code>mContainerView</code>
     * through reflection.
     * @param actionBar Instance of {@link com.actionbarsherlock.app.ActionBar}
     */
    public static void requestActionBarLayout(ActionBar actionBar) {
        try {
            Field containerViewField;
            Object actionBarObject;

            // getDeclaredField searches only the exact runtime class, so the field must be
            // declared there and not in a superclass.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                //noinspection JavaReflectionMemberAccess
                containerViewField = actionBar.getClass().getDeclaredField(CONTAINER_VIEW_FIELD_NAME);
                actionBarObject = actionBar;
            } else {
                //noinspection JavaReflectionMemberAccess
                Field actionBarField = actionBar.getClass().getDeclaredField(ACTION_BAR_FIELD_NAME);
                // Without setAccessible, a non-public field makes get() throw
                // IllegalAccessException.
                actionBarField.setAccessible(true);

                actionBarObject = actionBarField.get(actionBar); // Use this object if Ice Cream Sandwich or newer
                // The field is read again here, and the mContainerView field is looked up on the
                // wrapped object's runtime class.
                containerViewField = actionBarField.get(actionBar).getClass().getDeclaredField(CONTAINER_VIEW_FIELD_NAME);
            }

            containerViewField.setAccessible(true);

            View mContainerView = (View) containerViewField.get(actionBarObject);
            // getMethod finds public methods, including inherited ones, so View's requestLayout is
            // found for any View subclass.
            Method method = mContainerView.getClass().getMethod(ACTION_BAR_REQUEST_LAYOUT_METHOD_NAME);
            method.invoke(mContainerView);
        } catch (NoSuchFieldException e) {
            Log.e(TAG, e.getLocalizedMessage());
        } catch (NoSuchMethodException e) {
            Log.e(TAG, e.getLocalizedMessage());
        } catch (InvocationTargetException e) {
            Log.e(TAG, e.getLocalizedMessage());
        } catch (IllegalAccessException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }
}
