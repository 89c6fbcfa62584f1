/*
 * Finds a public static method named instantiate on the given class, choosing the overload by the
 * runtime classes of the arguments, calls it and returns its result. Every reflection failure is
 * logged and yields null.
 */
package com.lanrevo.mealplanner.utils;

import android.content.ComponentCallbacks;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class FragmentInstantiateMethodInvoker {
    private final static String TAG = "Nestle.ChildFragmentInstantiateMethodInvoker";

    private static final String METHOD_NAME = "instantiate";

    /**
     * Throwing here blocks instances; only the static method is meant to be used.
     */
    private FragmentInstantiateMethodInvoker() {
        throw new UnsupportedOperationException();
    }

    public static Object invoke(Class<? extends ComponentCallbacks> cls, Object... args) {
            Object childFragment = null;

            // getMethod needs exact parameter types, so an overload declared with a supertype or a
            // primitive is not found. A null argument adds no type but is still passed to invoke.
            List<Class> typesList = new ArrayList<Class>();
            for (Object arg: args) {
                if (arg != null) {
                    typesList.add(arg.getClass());
                }
            }

            try {
                Method instantiate = cls.getMethod(METHOD_NAME, typesList.toArray(new Class[typesList.size()]));
                // The null receiver makes this a static call.
                childFragment = instantiate.invoke(null, args);
            } catch (NoSuchMethodException e) {
                Log.e(TAG, e.getLocalizedMessage());
            } catch (IllegalAccessException e) {
                Log.e(TAG, e.getLocalizedMessage());
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getLocalizedMessage());
            } catch (InvocationTargetException e) {
                // Logs the exception thrown inside instantiate rather than its wrapper.
                Log.e(TAG, String.valueOf(e.getCause()));
            }
        return childFragment;
    }
}
