/*
 * Login screen. The connect button stays disabled and dimmed until both email and password have
 * text. Submitting runs a local format check, asks CIDManager to authenticate, and on success asks
 * it to fetch the profile. That profile and the user id are saved locally, and the register
 * fragment is pushed in update mode. Failures show an inline error, a forgot-password area or a
 * no-network dialog. Arguments set by initWithEmail prefill the email and make the back button pop
 * only this screen.
 */
package com.lanrevo.mealplanner.cid.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrevo.mealplanner.NestleApplication;
import com.lanrevo.mealplanner.cid.backend.CIDManager;
import com.lanrevo.mealplanner.cid.backend.bean.CIDConsumer;
import com.lanrevo.mealplanner.cid.backend.callback.AuthenticateCallback;
import com.lanrevo.mealplanner.cid.backend.callback.GetProfileCallback;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.library.R;

public class CIDLoginFragment extends CIDBaseFragment {

	private static final String TAG = "CIDLoginFragment";

	/**
	 * Argument key for the email that onCreateView writes into the email field.
	 */
	public static final String EMAIL_KEY = "EMAIL_KEY";

	/**
	 * Argument flag read into shouldPop; only initWithEmail sets it, and always to true.
	 */
	private static final String POP_ON_CANCEL_BUTTON = "POP_ON_CANCEL_BUTTON";

	private EditText emailEditText = null;
	private EditText passwordEditText = null;
	private String prefilledEmail = null;
	private TextView errorTextView = null;
	private LinearLayout forgotPasswordContainer = null;
	private Button connectButton = null;
	
	/**
	 * When true the back button pops only this fragment; otherwise it pops the whole back stack
	 * through didTapCancelButton.
	 */
	private boolean shouldPop = false;

	/**
	 * Used when an email is already known; the plain constructor gives an empty field and the
	 * pop-all back behaviour.
	 */
	public static CIDLoginFragment initWithEmail(String email) {
		CIDLoginFragment f = new CIDLoginFragment();
		Bundle bundle = new Bundle();
		bundle.putString(EMAIL_KEY, email);
		bundle.putBoolean(POP_ON_CANCEL_BUTTON, true);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The arguments are read again each time the view is created, so a fragment coming back
		// from the back stack keeps its prefill and its back behaviour.
		prefilledEmail = getExtraEmail();
		shouldPop = getExtraShouldPopOnBackButton();
		
		View result = inflater.inflate(R.layout.cid_login, container, false);

		emailEditText = (EditText) result.findViewById(R.id.cid_login_email_edit_text);
		if (prefilledEmail != null && prefilledEmail.length() > 0) {
			emailEditText.setText(prefilledEmail);
		}

		passwordEditText = (EditText) result.findViewById(R.id.cid_login_password_edit_text);
		passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's Done key hides the keyboard and submits even while the button is
				// disabled; didTapConnectButton runs its own empty-field check.
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					InputMethodManager imm = (InputMethodManager) v.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					CIDLoginFragment.this.didTapConnectButton(passwordEditText);

					return true;
				}
				return false;
			}
		});

		connectButton = (Button) result.findViewById(R.id.cid_login_connect_button);
		// Starts disabled. A prefilled email alone does not enable it, because the watcher is
		// attached after setText and needs both fields to be non-empty.
		toogleButton(connectButton, false);
		connectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				didTapConnectButton(v);
			}
		});

		Button button = (Button) result.findViewById(R.id.cid_login_back_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (shouldPop){
					fragementController.popBackStack();
				} else {
					didTapCancelButton(v);
				}
			}
		});

		button = (Button) result.findViewById(R.id.cid_login_forgot_password_button);
		SpannableString content = new SpannableString(getString(R.string.cid_login_forgot_password));
		// The underline across the whole label makes the button look like a link.
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		button.setText(content);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				didTapForgotPasswordButton(v);
			}
		});

		forgotPasswordContainer = (LinearLayout) result.findViewById(R.id.cid_login_forgot_password_container);
		errorTextView = (TextView) result.findViewById(R.id.cid_login_error_textview);
		
		// One watcher serves both fields, so an edit to either one re-checks both lengths.
		TextWatcher connectButonTextWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				if (passwordEditText.getText().length() > 0 && emailEditText.getText().length() > 0){
					toogleButton(connectButton, true);
				} else {
					toogleButton(connectButton, false);
				}
			}
		};
		
		passwordEditText.addTextChangedListener(connectButonTextWatcher);
		emailEditText.addTextChangedListener(connectButonTextWatcher);

		return result;
	}

	@Override
	public void onFragmentResult(int requestId, Bundle result) {

	}

	private void didTapForgotPasswordButton(View v) {
		String urlString = getString(R.string.cid_forgot_password_url);
		Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
		startActivity(viewIntent);
	}

	private void didTapConnectButton(View v) {
		// Empty fields show the mandatory-field error and stop before any request is sent.
		if (emailEditText.getText().toString() == null || emailEditText.getText().length() <= 0
				|| passwordEditText.getText().toString() == null || passwordEditText.getText().length() <= 0) {

			showErrorContainer(R.string.cid_register_error_empty_mandatory_field);
			return;
		}
		
		String email = emailEditText.getText().toString();
		String password = passwordEditText.getText().toString();
		
		// Check email form
		int atPos = email.indexOf('@');
		int dotPos = email.indexOf('.');
		if (atPos == -1 || dotPos == -1) {
			showErrorContainer(R.string.cid_error_wrong_format_email);
			return;
		}
		
		// Every path through the callbacks below ends by hiding this dialog again.
		showLoadingLayout();
		
		CIDManager.getInstance().authenticate(email, password, new AuthenticateCallback() {

			@Override
			public void onResult(final String idUser) {
				Log.d(TAG, "-- Success id : " + idUser);
				// Authentication yields only the user id; a second request fetches the profile
				// before anything is stored.
				CIDManager.getInstance().getProfile(idUser, new GetProfileCallback() {
					
					@Override
					public void onResult(CIDConsumer profile) {
						hideLoadingLayout();
						// save ID
						ProfilePreferences p = ProfilePreferences.getPreferences(getActivity());
						p.updateString(idUser, ProfilePreferences.CID_USER_ID);
						
						CIDManager.getInstance().updateLocalProfileFromCIDProfile(profile);
						p.updateLastLocallyUpdate();
						
						NestleApplication.updateNavigationMode();
						
						// Continues to the register screen in update mode, pushed so that Back
						// returns to this login.
						CIDRegisterFragment f = CIDRegisterFragment.initForUpdate();
						fragementController.addFragmentToStack(f, null);
					}
					
					@Override
					public void onError(int responseCode, String responseError) {
						hideLoadingLayout();
						showErrorContainer(R.string.cid_error_unknow);
					}
				});
			}

			@Override
			public void onError(int responseCode, String responseError) {
				hideLoadingLayout();
				// Response code 0 shows the no-network dialog; any other code shows the
				// forgot-password area in place of the error text.
				if (responseCode == 0){
					showNetworkError();
				} else {
					showForgotPasswordContainer();
				}
			}
		});
	}

	/**
	 * Returns null when there are no arguments or when they hold no email.
	 */
	private String getExtraEmail() {
		return (getArguments() != null) ? (getArguments().getString(EMAIL_KEY) != null) ? getArguments().getString(
				EMAIL_KEY) : null : null;
	}
	
	private boolean getExtraShouldPopOnBackButton(){
		return (getArguments() != null) ? getArguments().getBoolean(POP_ON_CANCEL_BUTTON, false) : false;
    }

	/**
	 * The error text and the forgot-password area exclude each other: showing one hides the other.
	 */
	private void showForgotPasswordContainer() {
		errorTextView.setVisibility(View.GONE);
		forgotPasswordContainer.setVisibility(View.VISIBLE);
	}

	private void showErrorContainer(int stringRessource) {
		errorTextView.setVisibility(View.VISIBLE);
		errorTextView.setText(stringRessource);
		forgotPasswordContainer.setVisibility(View.GONE);
	}
	
	private void toogleButton(Button button, boolean enable){
    	// Acts only on a real change, so repeated calls with the same state do not restart the
    	// animation. A zero-length AlphaAnimation with fillAfter holds the button at half or full
    	// opacity.
    	if (button.isEnabled() != enable){
    		AlphaAnimation aa = null;
    		if (enable){
    			aa = new AlphaAnimation(0.5f, 1.0f);
    		}else {
    			aa = new AlphaAnimation(1.0f, 0.5f);
    		}
    		aa.setFillAfter(true);
			aa.setDuration(0);
			button.startAnimation(aa);
			
			button.setEnabled(enable);
    	}
    }

	private void showNetworkError(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.cid_register_error_title)
		.setMessage(R.string.cid_error_no_network)
		.setPositiveButton(R.string.cid_register_confirm_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});
		builder.show();    	
    }
}
