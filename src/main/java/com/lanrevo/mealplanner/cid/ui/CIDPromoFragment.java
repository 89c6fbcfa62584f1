/*
 * First CID screen. It shows an online block with register, login and skip buttons, or an offline
 * block with skip and learn-more buttons, chosen from the active network each time the fragment
 * resumes. Register and login push their fragments onto the back stack. Skip shows a warning whose
 * text depends on the application's navigation mode, and on OK it leaves through showHome.
 */
package com.lanrevo.mealplanner.cid.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanrevo.mealplanner.NestleApplication;
import com.lanrevo.mealplanner.library.R;

public class CIDPromoFragment extends CIDBaseFragment {

	private static final String TAG = "CIDPromoFragment";
	
	private LinearLayout networkOnContainer = null;
	private LinearLayout networkOffContainer = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.cid_promo, container, false);
		
		networkOnContainer = (LinearLayout) result.findViewById(R.id.cid_promo_network_on_container);
		networkOffContainer = (LinearLayout) result.findViewById(R.id.cid_promo_network_off_container);

		Button button = (Button) result.findViewById(R.id.cid_promo_register_button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				didTapRegisterButton(v);
			}
		});

		button = (Button) result.findViewById(R.id.cid_promo_login_button);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				didTapLoginButton(v);
			}
		});

		button = (Button) result.findViewById(R.id.cid_promo_exit_button);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				didTapSkipButton(v);
			}
		});
		
		button = (Button) result.findViewById(R.id.cid_promo_exit_button_offline);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				didTapSkipButton(v);
			}
		});
		
		button = (Button) result.findViewById(R.id.cid_promo_learn_more_offline);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the page outside the app and leaves this fragment as it is.
				String urlString = getString(R.string.cid_discover_more_url);
				Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
				startActivity(viewIntent);
			}
		});

		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Checked on every resume, so returning after the network comes up switches to the online
		// block.
		networkOnContainer.setVisibility(isConnected() ? View.VISIBLE : View.GONE);
		networkOffContainer.setVisibility(isConnected() ? View.GONE : View.VISIBLE);
	}
	
	@Override
	public void onFragmentResult(int requestId, Bundle result) {

	}

	private void didTapLoginButton(View v) {
		CIDLoginFragment fragment = new CIDLoginFragment();
		fragementController.addFragmentToStack(fragment, null);
	}

	private void didTapRegisterButton(View v) {
		// Opens registration in create mode, whereas the login path leads to update mode after a
		// profile has been fetched.
		CIDRegisterFragment fragment = CIDRegisterFragment.initForCreate();
		fragementController.addFragmentToStack(fragment, null);
	}

	private void didTapSkipButton(final View v) {
		int message = 0;
		// Compatibility and Restricted each pick their own description for the warning.
		switch (NestleApplication.navigationMode) {
		case Compatibility:
			message = R.string.cid_compatibility_mode_description;
			break;
		case Restricted:
			message = R.string.cid_restricted_mode_description;
			break;
		default:
			break;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.cid_warning_title).setMessage(message)
				.setPositiveButton(R.string.cid_ok_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The user leaves only on OK; closing the dialog any other way keeps them
						// on this screen.
						showHome(v);
					}
				});
		builder.show();
	}
	
	private boolean isConnected(){
	      ConnectivityManager cm =
	              (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	      NetworkInfo ni = cm.getActiveNetworkInfo();
	      // A null network info means no active network and counts as offline; otherwise the
	      // network must be connected, not only connecting.
	      return (ni == null) ? false : ni.isConnected();
	}
}
