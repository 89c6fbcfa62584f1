/*
 * Single-method contract for handing a result code and Bundle back to a listener.
 */
package com.lanrevo.mealplanner.fragment_control_interfaces;

import android.os.Bundle;

public interface FragmentResultCallback {
    void onFragmentResult(int resultCode, Bundle data);
}
