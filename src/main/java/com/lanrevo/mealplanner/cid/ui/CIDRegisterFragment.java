/*
 * Builds a registration screen whose form fields come from backend data. On a valid save it either
 * confirms at once (update) or maps the local profile to a consumer record and sends it through
 * the CID manager (create or unknown action). The action is read from the fragment arguments that
 * the two factory methods set, and it decides whether the privacy dialog and the cancel button
 * appear. The save button first lets the form generator validate and store the input, and only
 * then sends the request. A loading layout stays visible until the callback's error or result
 * handler hides it.
 */
package com.lanrevo.mealplanner.cid.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanrevo.mealplanner.NestleApplication;
import com.lanrevo.mealplanner.cid.backend.CIDManager;
import com.lanrevo.mealplanner.cid.backend.bean.CIDConsumer;
import com.lanrevo.mealplanner.cid.backend.callback.UpdateElseCreateCallback;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.backend.bean.FormField;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.utils.DynamicFormGenerator;

import java.util.ArrayList;
import java.util.List;

public class CIDRegisterFragment extends CIDBaseFragment {
	
	private final static String TAG = "CIDRegisterFragment";
	
	public final static String ACTION_KEY = "ActionKey";
	
	private ArrayList<FormField> fields = null;
	
	/**
	 * Holds UNKNOW until onCreateView reads the arguments; sendCIDRequest and its callback read it
	 * later.
	 */
	private CIDRegisterAction action = CIDRegisterAction.UNKNOW;
	
	/**
	 * Maps each action to the int stored in the fragment arguments, so the choice survives as a
	 * plain Bundle value.
	 */
	public enum CIDRegisterAction {
		UNKNOW (0), CREATE (1), UPDATE(2);
		
		private int id;
		
		private CIDRegisterAction(int id) {
			this.id = id;
		}
		
		public int getId() {
			return id;
		}
		
		/**
		 * Linear search over the constants by id; an unmatched id falls back to UNKNOW instead of
		 * failing, so create(2) gives UPDATE and create(5) gives UNKNOW.
		 */
		public static CIDRegisterAction create(int id) {
			CIDRegisterAction[] actions = values();
			for(CIDRegisterAction action : actions) {
				if(action.getId() == id) return action;
			}
			return CIDRegisterAction.UNKNOW;
		}
	}

	/**
	 * Stores id 1, so onCreateView shows the privacy dialog and adds a cancel button.
	 */
	public static CIDRegisterFragment initForCreate()
	{
		CIDRegisterFragment f = new CIDRegisterFragment();
				
		Bundle b = new Bundle();
		b.putInt(ACTION_KEY, CIDRegisterAction.CREATE.getId());
		f.setArguments(b);
				
		return f;
	}
	
	/**
	 * Stores id 2, which makes save skip the server call and show success directly.
	 */
	public static CIDRegisterFragment initForUpdate()
	{
		CIDRegisterFragment f = new CIDRegisterFragment();
		
		Bundle b = new Bundle();
		b.putInt(ACTION_KEY, CIDRegisterAction.UPDATE.getId());
				
		f.setArguments(b);
		
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The field list is fetched on each view creation, so the form reflects the backend data
		// current at that moment.
		fields = BackendData.getData().getDynamicForm();
				
		action = getExtraAction();
		
		switch (action) {
		case CREATE:
			// Only a new registration shows the country's privacy text, before the form is laid
			// out.
			String privacyText = BackendData.getData().getCountry().getPrivacyText();
			showInfosDialog(null, privacyText);
			break;

		default :
			break;
		} 
		
		View result = inflater.inflate(R.layout.cid_register, container, false);
		
		LinearLayout l = (LinearLayout)result.findViewById(R.id.form_container_linear_layout);
		
		// The generated form is added first and the buttons are appended after it, so they sit
		// below the fields.
		l.addView(DynamicFormGenerator.createView(getActivity(), fields, true));
		
		Button saveButton = createButton(getActivity());
		saveButton.setText(R.string.cid_register_confirm_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				// Test if the user input validation is success
				if (DynamicFormGenerator.saveUserProfile(getActivity())) {
					// saveUserProfile both validates and stores the input, so the request works
					// from the freshly saved local profile; on false nothing is sent.
					sendCIDRequest();
				} else {
					showErrorDialog("", getString(R.string.cid_register_error_empty_mandatory_field));
				}
				
			}
		});
		
		l.addView(saveButton);
		
		// Cancel is offered only for creation; an update or unknown action gets just the save
		// button.
		if(action == CIDRegisterAction.CREATE)
		{
			Button backButton = createButton(getActivity());
			backButton.setText(getString(R.string.cid_cancel_button));
			backButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					didTapCancelButton(v);
				}
			});
			l.addView(backButton);
		}
		
		return result;
	}
	
	private void sendCIDRequest() {	

		// An update makes no server call here: the form generator has already saved the local
		// profile, so success is shown at once.
		if(action == CIDRegisterAction.UPDATE)
		{
			showRegisterSuccess();
		}
		else
		{	
			CIDConsumer cidProfile = new CIDConsumer();
			// Fills the consumer bean from the locally saved profile before it is sent.
			CIDManager.getInstance().mapLocalProfileToCIDProfile(cidProfile);
			
			String cidId = null;
			
			// The loading layout stays until one of the callback methods hides it, whichever
			// outcome arrives.
			showLoadingLayout();
			
			CIDManager.getInstance().updateElseCreate(cidProfile, cidId, new UpdateElseCreateCallback() {
				
				/*
		            	- 0: network unreachable
		            	- 302: user is active, but is not validated by user (forgotten password)
				 */
				public void onError(int errorCode, String errorLabel) {
					
					hideLoadingLayout();
					
					// Code 0 shows the network dialog, 302 pushes the forgot-password screen onto
					// the fragment stack, and any other code shows a check-your-information
					// dialog.
					switch (errorCode) {
					
					case 0 :
						showNetworkError();
						break;
						
					case 302 :
						
						CIDForgotPasswordFragment forgotPasswordFragment = new CIDForgotPasswordFragment();
						fragementController.addFragmentToStack(forgotPasswordFragment, null);
						
						break;
						
					default :
						showCIDError();
						break;
					}
				}
				
				public void onResult(String cidId) {
					
					hideLoadingLayout();
					
					// The returned id is stored only for CREATE; with UNKNOW the request still
					// runs but the id is not kept.
					if(action == CIDRegisterAction.CREATE)
						ProfilePreferences.getPreferences(getActivity()).updateString(cidId, ProfilePreferences.CID_USER_ID);
					
					showRegisterSuccess();
				}
			});
		}
	}
	
	private void showRegisterSuccess()
	{		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setTitle(R.string.cid_register_success_title).setMessage(R.string.cid_register_success_description).setPositiveButton(R.string.cid_register_confirm_button, new DialogInterface.OnClickListener() {
			// Runs only when the user confirms the success dialog; it refreshes the navigation
			// mode and then opens the home screen.
			public void onClick(DialogInterface dialog, int which) {
				
				NestleApplication.updateNavigationMode();
				
				boolean hasBaby = false;
				
				List<Child> children = NestleDAO.getChildren(2);
				
				for (Child child : children) {
					
					if (!hasBaby && !child.isValid()) {
						hasBaby = false;
						continue;
					}
					hasBaby = true;
				}

				showHome(null);
			}
		});
		
		builder.show();
	}
	
	/**
	 * The dialog's button only dismisses it, leaving the user on the form to retry.
	 */
	private void showNetworkError()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setTitle(R.string.cid_register_error_title).setMessage(R.string.cid_error_no_network).setPositiveButton(R.string.cid_register_confirm_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		});
		
		builder.show();
	}
	
	private void showCIDError()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setTitle(R.string.cid_register_error_title).setMessage(R.string.cid_register_error_check_info).setPositiveButton(R.string.cid_register_confirm_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Do nothing
			}
		});
		
		builder.show();
	}
	
	/**
	 * A missing arguments Bundle and a missing key (read as 0) both yield UNKNOW.
	 */
	private CIDRegisterAction getExtraAction() {
		
		Bundle bundle = getArguments();
		
		CIDRegisterAction action;
		
		if (null != bundle) {
			int actionId = bundle.getInt(ACTION_KEY, 0);
			action = CIDRegisterAction.create(actionId);
		}
		else {
			action = CIDRegisterAction.UNKNOW;
		}
		
		return action;
	}
	

	/**
	 * Builds a full-width, wrap-height button with 5dp side margins and 10dp top and bottom
	 * margins, converted to pixels for the device, with white text at size 14 on the blue
	 * background drawable.
	 */
	private Button createButton(Context c)
	{
		Button result = new Button(c);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(DynamicFormGenerator.dpToPixel(c, 5), DynamicFormGenerator.dpToPixel(c, 10), DynamicFormGenerator.dpToPixel(c, 5), DynamicFormGenerator.dpToPixel(c, 10));
		result.setLayoutParams(lp);
		result.setBackgroundResource(R.drawable.bouton_bleu);
		result.setTextColor(Color.WHITE);
		result.setTextSize(14);
		
		return result;
	}
	
	/**
	 * This screen handles no fragment results.
	 */
	@Override
	public void onFragmentResult(int resultCode, Bundle bundle) {
	}
	
}
