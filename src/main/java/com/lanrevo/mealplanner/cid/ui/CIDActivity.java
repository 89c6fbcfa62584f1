/*
 * Hosts the CID screens. It inflates a layout with one fragment container and places the promo
 * fragment there on first creation. Its fragments then add, replace, stack and pop one another
 * through the FragmentController methods, and all of these act on the support fragment manager and
 * that container. The static show helper starts it with the promo action. The static isShowed flag
 * is set true in onCreate and false in onStop.
 */
package com.lanrevo.mealplanner.cid.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.lanrevo.mealplanner.BaseActivity;
import com.lanrevo.mealplanner.fragment_control_interfaces.FragmentController;
import com.lanrevo.mealplanner.fragment_control_interfaces.OnKeyEventListener;
import com.lanrevo.mealplanner.library.R;

public class CIDActivity extends BaseActivity implements FragmentController {

	public static final String ACTION_OPEN_PROMO = "CIDActivity.ACTION_OPEN_PROMO";
	public static final String ACTION_OPEN_LOGIN = "CIDActivity.ACTION_OPEN_LOGIN";
	public static final String ACTION_OPEN_REGISTER = "CIDActivity.ACTION_OPEN_REGISTER";
	public static final String ACTION_OPEN_FORGOT_PASSWORD = "CIDActivity.ACTION_OPEN_FORGOT_PASSWORD";

	public static final String SHOW_AT_STARTUP_KEY = "SHOW_AT_STARTUP_KEY";

	private String action = null;

	/**
	 * Static, so it is shared by every instance; because it is cleared in onStop, it reads false
	 * once the activity stops, even if the activity is not destroyed.
	 */
	public static boolean isShowed = false;

	/**
	 * The action set here is what onCreate later copies into the action field.
	 */
	public static void show(Context c) {
		Intent intent = new Intent(c, CIDActivity.class);
		intent.setAction(ACTION_OPEN_PROMO);
		c.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cid_main);
		isShowed = true;
		
		// The action is stored, but the promo fragment is added whatever the action is; a recreated
		// activity gets its fragments back from the saved state.
		if (getIntent() != null) {
			action = getIntent().getAction();
			if (savedInstanceState == null) {
				CIDPromoFragment fragment = new CIDPromoFragment();
				addFragment(fragment);
			}
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		isShowed = false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void setOnKeyEventListener(OnKeyEventListener onKeyEventListener) {

	}

	/**
	 * No back stack entry is added, so Back cannot undo this; onCreate uses it for the first promo
	 * fragment.
	 */
	@Override
	public void addFragment(Fragment fragment) {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.cid_fragment_container, fragment);
		fragmentTransaction.commit();
	}

	/**
	 * Replaces whatever the container holds and records the step under tag, which may be null, so
	 * popBackStack brings the previous fragment back.
	 */
	@Override
	public void addFragmentToStack(Fragment fragment, String tag) {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.cid_fragment_container, fragment);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.addToBackStack(tag);
		fragmentTransaction.commit();
	}

	@Override
	public void removeFragment(Fragment fragment) {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.remove(fragment);
		fragmentTransaction.commit();
	}

	/**
	 * Pops at once instead of scheduling it, and returns false when the back stack is empty.
	 */
	@Override
	public boolean popBackStackImmediate() {
		return getSupportFragmentManager().popBackStackImmediate();
	}

	@Override
	public void popBackStack() {
		getSupportFragmentManager().popBackStack();
	}

	@Override
	public void popBackStackAll() {
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry, leaving only what was added
		// without the back stack, such as the promo fragment.
		getSupportFragmentManager().popBackStack(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	@Override
	public ViewGroup getRootView() {
		// Returns the fragment container, not the window's root view.
		return (ViewGroup) findViewById(R.id.cid_fragment_container);
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

}
