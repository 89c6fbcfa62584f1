/*
 * Common base for the CID fragments. On creation it takes the hosting activity as its fragment
 * controller and builds one loading dialog, which subclasses show and hide around server requests.
 * It also offers an OK-only alert dialog, a cancel action that pops the whole back stack, and a
 * way to leave the CID activity for the app's main screens.
 */
package com.lanrevo.mealplanner.cid.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragment;
import com.lanrevo.mealplanner.NestleActivity;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.dialogs.AlertDialogFragment;
import com.lanrevo.mealplanner.fragment_control_interfaces.FragmentController;
import com.lanrevo.mealplanner.fragment_control_interfaces.FragmentResultCallback;
import com.lanrevo.mealplanner.library.R;

public class CIDBaseFragment extends SherlockFragment implements FragmentResultCallback {

	protected FragmentController fragementController = null;
	private ProgressDialog loadingDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast ties these fragments to CIDActivity; under any other host it throws
		// ClassCastException here.
		fragementController = (CIDActivity) getActivity();
		loadingDialog = new ProgressDialog(getActivity());
		loadingDialog.setMessage(getString(R.string.loading));
		// The user cannot dismiss it, so every showLoadingLayout needs a matching
		// hideLoadingLayout.
		loadingDialog.setCancelable(false);
	}

	@Override
	public void onFragmentResult(int requestId, Bundle result) {
	}

	protected void showLoadingLayout() {
		loadingDialog.show();
	}

	protected void hideLoadingLayout() {
		loadingDialog.dismiss();
	}

	protected void showErrorDialog(String title, String errorLabel) {
		AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(title, errorLabel, android.R.string.ok, 0);
		alertDialogFragment.show(getFragmentManager(), AlertDialogFragment.TAG);
	}

	protected void showInfosDialog(String title, String errorLabel) {
		// Uses the same dialog as errors: a title, a message and a single OK button.
		showErrorDialog(title, errorLabel);
	}

	protected void didTapCancelButton(View v) {
		fragementController.popBackStackAll();
	}
	
	protected void showHome(View v){
		Intent intent = new Intent(getActivity(), NestleActivity.class);
		// With at least one child stored in the DAO the user goes to the home screen; with none,
		// the user goes to terms and conditions first.
		if (NestleDAO.getChildrenCount() > 0){
			intent.setAction(NestleActivity.ACTION_OPEN_HOME_SCREEN);
		} else {
			intent.setAction(NestleActivity.ACTION_OPEN_TERMS_CONDITIONS);
		}
		// CLEAR_TOP removes activities stacked above an existing instance of the target, and
		// finish then closes this CID activity too.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		getActivity().startActivity(intent);
		getActivity().finish();
	}
}
