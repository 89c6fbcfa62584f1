/*
 * Shows the loaded country's privacy text with an OK button. Pressing OK adds a child profile
 * screen with its up button disabled, then removes this fragment. The options menu is off, the up
 * button is always disabled, and the stage background is fixed at index 0.
 */
package com.lanrevo.mealplanner.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrevo.mealplanner.NestleBaseFragment;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.profile.child.ChildProfileFragment;

public class TermsConditionsFragment extends NestleBaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	  final View mainView = super.onCreateView(inflater, container, savedInstanceState);

	  // Needs country data to be loaded. The splash screen only starts the app when the country is
	  // non-null.
	  String terms = BackendData.getData().getCountry().getPrivacyText();
    ((TextView) mainView.findViewById(R.id.text)).setText(terms);

    View button = mainView.findViewById(R.id.button_ok);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Bundle extraBundle = new Bundle();
        extraBundle.putBoolean(ChildProfileFragment.EXTRA_ENABLED_UP_BUTTON, false);
        // The child profile is added before this fragment is removed, so the controller always
        // holds a fragment during the swap.
        fragmentController.addFragment(ChildProfileFragment.instantiate(extraBundle));
        fragmentController.removeFragment(TermsConditionsFragment.this);
      }
    });
    
		setHasOptionsMenu(false);
		return mainView;
	}

  @Override
  protected void initActionBar(boolean enabledUpButton) {
    super.initActionBar(false);
  }

  @Override
  public int getLayoutId() {
    return R.layout.main_terms;
  }
  
	@Override
	public String getTitleString() {
	  return getString(R.string.terms_and_conditions_title);
	}
	
	@Override
	protected void initStageColorBackground(View view) {
	  // Always uses stage 0 instead of the current stage.
	  initStageColorBackground(view, 0);
	}
}
