package com.lanrevo.mealplanner.fragment_control_interfaces;

import android.view.KeyEvent;

/**
 * Listener for key events, which can interrupt the normal behavior
 */
public interface OnKeyEventListener {
    /**
     * Called when key was pressed
     * @param keyCode key code
     * @param event key event
     * @return true if event was processed and doesn't need any additional handling
     */
    boolean onKeyDown(int keyCode, KeyEvent event);
}
