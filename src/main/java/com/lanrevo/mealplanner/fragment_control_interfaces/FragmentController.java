package com.lanrevo.mealplanner.fragment_control_interfaces;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;

/**
 * Adds, removes and stacks {@link android.support.v4.app.Fragment}s
 * in the parent activity.
 */
public interface FragmentController {

    void addFragment(Fragment fragment);

    void removeFragment(Fragment fragment);

    void addFragmentToStack(Fragment fragment, String tag);

    ViewGroup getRootView();

    void popBackStack();

    boolean popBackStackImmediate();

    /**
     * Returns activity to it's initial state
     */
    void popBackStackAll();

    /**
     * Sets callback to process key events
     *
     * @param listener callback
     */
    void setOnKeyEventListener(OnKeyEventListener listener);
}
