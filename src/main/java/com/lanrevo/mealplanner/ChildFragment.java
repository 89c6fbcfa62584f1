/*
 * Gives subclasses a child chosen from the fragment arguments, falling back to the current child
 * from local storage.
 */
package com.lanrevo.mealplanner;

import android.os.Bundle;

import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.bean.Child;

/**
 * Base Fragment class which has state associated with Child
 */
public abstract class ChildFragment extends NestleBaseFragment {

  protected Child child;
  
  public Child getChild() {
    return Child.get(getArguments());
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The child is set before super.onCreate so subclass setup run from there already sees it.
    child = getChild();
    if (child == null) {
      child = NestleDAO.getCurrentChild();
    }
    
    super.onCreate(savedInstanceState);
  }
  
  @Override
  public void onFragmentResult(int resultCode, Bundle args) {
    child = Child.get(args);
  }

}
