/*
 * Forgot-password screen with three buttons. One opens the forgot-password web page outside the
 * app, one goes to the login screen, and one cancels back to the start of the flow. The login
 * screen is prefilled with the local profile's email when that email is not empty.
 */
package com.lanrevo.mealplanner.cid.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanrevo.mealplanner.cid.backend.CIDManager;
import com.lanrevo.mealplanner.cid.backend.bean.CIDConsumer;
import com.lanrevo.mealplanner.library.R;

public class CIDForgotPasswordFragment extends CIDBaseFragment {

	private static final String TAG = "CIDForgotPasswordFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.cid_forgot_password, container, false);

		Button button = (Button) result.findViewById(R.id.cid_forgot_password_login_button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				didTapLoginButton(v);
			}
		});

		button = (Button) result.findViewById(R.id.cid_forgot_password_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				didTapForgotPasswordButton(v);
			}
		});

		button = (Button) result.findViewById(R.id.cid_forgot_password_back_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				didTapCancelButton(v);
			}
		});

		return result;
	}

	@Override
	public void onFragmentResult(int requestId, Bundle result) {

	}

	private void didTapLoginButton(View v) {
		// A blank consumer is filled from the local profile only so its email can be read.
		CIDConsumer cidProfile = new CIDConsumer();
		
		CIDManager.getInstance().mapLocalProfileToCIDProfile(cidProfile);
		
		String email = cidProfile.getEmail();
		
		CIDLoginFragment f;
		
		// Only a non-empty email is passed on; initWithEmail also makes that login screen's back
		// button pop just itself instead of the whole stack.
		if (email != null && email.length() > 0) {
			f = CIDLoginFragment.initWithEmail(email);
		} else {
			f = new CIDLoginFragment();
		}

		// Pushed on the back stack, so Back returns to this screen.
		fragementController.addFragmentToStack(f, null);
	}

	private void didTapForgotPasswordButton(View v) {
		String urlString = getString(R.string.cid_forgot_password_url);
		// ACTION_VIEW lets the system pick an app for the URL; if no app can handle it,
		// startActivity throws ActivityNotFoundException.
		Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
		startActivity(viewIntent);
	}

}
