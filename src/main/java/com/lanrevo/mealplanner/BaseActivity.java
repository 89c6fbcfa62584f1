/*
 * Reports this activity's resumes and pauses to the application object, so it can tell when the
 * app is in the background. It also records whether the last intent started here named a component
 * in the app's own package. The first onResume only marks the activity as started. Each later
 * onResume reports to the application and clears that flag.
 */
package com.lanrevo.mealplanner;

import android.content.ComponentName;
import android.content.Intent;

import com.actionbarsherlock.app.SherlockFragmentActivity;

public class BaseActivity extends SherlockFragmentActivity {
  
  private boolean hasStarted = false;
  private boolean appActivityOpened = false;

  protected void onResume() {
      super.onResume();
      if (hasStarted && getApplication() instanceof NestleApplication) {
        ((NestleApplication) getApplication()).onActivityResume(this);
        appActivityOpened = false;
      } else {
        hasStarted = true;
      }
  }
  
  @Override
  protected void onPause() {
      super.onPause();
      // A pause caused by finishing is not reported, so a closing activity does not count as the
      // app leaving the foreground.
      if (!isFinishing() && getApplication() instanceof NestleApplication) {
        ((NestleApplication) getApplication()).onActivityPause(this);
      }
  }
  
  @Override
  public void startActivity(Intent intend) {
    checkIfIsAppActivity(intend);
    super.startActivity(intend);
  }
  
  @Override
  public void startActivityForResult(Intent intend, int actionCode) {
    checkIfIsAppActivity(intend);
    super.startActivityForResult(intend, actionCode);
  }

  /**
   * Example: an explicit intent for another screen of this app sets the flag to true. An implicit
   * ACTION_VIEW intent has no component and leaves it false.
   */
  private void checkIfIsAppActivity(Intent intend) {
    final String PACKAGE_NAME = getApplicationContext().getPackageName();
    ComponentName componentName = intend.getComponent();
    appActivityOpened = false;
    if (componentName != null
        && componentName.getPackageName() != null
        && componentName.getPackageName().equals(PACKAGE_NAME)) {
      appActivityOpened = true;
    }
  }
  
  public boolean isAppActivityOpened() {
    return appActivityOpened;
  }
  
  public boolean isApplicationInBackground() {
    return ((NestleApplication) getApplication()).isApplicationInBackground();
  }
}
