/*
 * Shows the parent profile form that DynamicFormGenerator builds from the backend's dynamic form,
 * followed by a button that opens HelpNotificationActivity and a save button. The ACTION argument,
 * read in onCreate, sets the State. In LAUNCHER state, back, up and a completed save all lead to
 * the home screen, the save by way of a privacy dialog. In other states, a save pops the back
 * stack. An options-menu purge removes the stored value of each form field and then leaves the
 * same way as a save.
 */
package com.lanrevo.mealplanner.profile.parent;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.generic.android.utils.NotificationUtils;
import com.lanrevo.mealplanner.NestleApplication;
import com.lanrevo.mealplanner.NestleBaseFragment;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.backend.bean.FormField;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.dialogs.AlertDialogFragment;
import com.lanrevo.mealplanner.fragment_control_interfaces.OnKeyEventListener;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.tracking.TrackingUtils;
import com.lanrevo.mealplanner.utils.DynamicFormGenerator;

import java.util.ArrayList;

public class ParentProfileFragment extends NestleBaseFragment {
    /**
     * Argument key whose value is ACTION_EDIT or ACTION_INSERT; any other value or none leaves the
     * state UNKNOWN.
     */
    public static final String ACTION = "Profile.Parent.ACTION";

    public static final String ACTION_EDIT = "Profile.Parent.ACTION_EDIT";

    public static final String ACTION_INSERT = "Profile.Parent.ACTION_INSERT";

    /**
     * Stays UNKNOWN until onCreate maps the action.
     */
    private State state = State.UNKNOWN;

    /**
     * Filled in onCreateView; the purge handler iterates over it, so the purge works only after
     * the view exists.
     */
    private ArrayList<FormField> fields = null;

    public static ParentProfileFragment instantiate(Bundle bundle) {
        ParentProfileFragment fragment = new ParentProfileFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    public String getAction() {
        Bundle args = getArguments();

        return (args == null) ? null : args.getString(ACTION);
    }

    @Override
    public int getLayoutId() {
        return R.layout.profile_parent_main;
    }

    @Override
    public String getTitleString() {
        return getString(R.string.profile_parent_title);
    }

    @Override
    public void onResume() {
        super.onResume();
        getGaTracker().tagScreen("/profile/mother");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String action = getAction();

        if (ACTION_EDIT.equals(action)) {
            state = State.EDIT;
        } else if (ACTION_INSERT.equals(action)) {
            // An insert without the has_profile resource goes straight to the home screen and
            // leaves the state UNKNOWN.
            if (!getResources().getBoolean(R.bool.has_profile)) {
                startHomeScreen();
            } else {
                state = State.LAUNCHER;
            }
        } else {
            state = State.UNKNOWN;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        // The same field list drives both the generated form and the purge.
        fields = BackendData.getData().getDynamicForm();

        LinearLayout rootLinearLayout = (LinearLayout) root.findViewById(R.id.rootLinearLayout);
        // Both branches build the same form; only the third argument differs, and it is set by
        // whether the country has CID.
        if (NestleApplication.countryHasCID()) {
            rootLinearLayout
                    .addView(DynamicFormGenerator
                            .createView(getActivity(), fields, true));
        } else {
            rootLinearLayout
                    .addView(DynamicFormGenerator
                            .createView(getActivity(), fields, false));
        }

        Button cidFormButton = DynamicFormGenerator.createSaveButton(getActivity());
        cidFormButton.setText(R.string.profile_push_notification_help_button_title);
        cidFormButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ParentProfileFragment.this.getActivity(),
                        HelpNotificationActivity.class);
                startActivity(intent);
            }
        });

        rootLinearLayout.addView(cidFormButton);

        // The button is always added; GONE also removes its space from the layout.
        if (getResources().getBoolean(R.bool.has_user_tracking)) {
            cidFormButton.setVisibility(View.VISIBLE);
        } else {
            cidFormButton.setVisibility(View.GONE);
        }

        Button save = DynamicFormGenerator.createSaveButton(getActivity());

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile(true);
                // These two calls run after saveProfile whatever its outcome, even when the form
                // did not save.
                TrackingUtils.setProfileUpdated(getActivity(), true);
                NestleApplication.synchronizeAll();

            }
        });

        rootLinearLayout.addView(save);

        // Consumes back only in LAUNCHER state while visible, sending the user home. Otherwise it
        // returns false and the host activity applies its own back handling.
        fragmentController.setOnKeyEventListener(new OnKeyEventListener() {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                boolean result = false;

                if (keyCode == KeyEvent.KEYCODE_BACK && state == State.LAUNCHER && isVisible()) {
                    result = true;

                    startHomeScreen();
                }

                return result;
            }
        });

        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);

        return root;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void initStageColorBackground(View view) {
        // init color schema
        initStageColorBackground(view, 0);
    }

    /**
     * keep saves the form; if saveUserProfile fails, nothing happens and the screen stays open.
     * Without keep the form's stored values were already cleared. keep also chooses the toast
     * text, and the toast appears only when purging is allowed.
     */
    private void saveProfile(boolean keep) {
        if (!keep || DynamicFormGenerator.saveUserProfile(getActivity())) {
            if (getResources().getBoolean(R.bool.allow_parent_profile_purging)) {
                NotificationUtils.toast(keep ? R.string.profile_parent_saved : R.string.profile_parent_purged);
            }

            // In LAUNCHER state the country's privacy text is shown first, and only its OK button
            // leads to the home screen.
            if (State.LAUNCHER == state) {
                AlertDialogFragment alert = AlertDialogFragment.newInstance(
                        getString(R.string.profile_parent_title),
                        BackendData.getData().getCountry().getPrivacyText(), R.string.button_ok, 0);

                alert
                        .setOnPositiveClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startHomeScreen();
                            }
                        });

                alert.show(getChildFragmentManager(), AlertDialogFragment.TAG);
            } else if (!fragmentController.popBackStackImmediate()) {
                startHomeScreen();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.profile_parent, menu);

        // LAUNCHER hides purge; debug_mode shows it; otherwise the item keeps the visibility
        // defined in the menu resource.
        if (State.LAUNCHER == state) {
            menu.findItem(R.id.button_purge).setEnabled(false).setVisible(false);
        } else if (getResources().getBoolean(R.bool.debug_mode)) {
            menu.findItem(R.id.button_purge).setEnabled(true).setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.button_purge == item.getItemId()) {
            // Asks for confirmation first; the cancel button leaves the stored values untouched.
            AlertDialogFragment alert = AlertDialogFragment.newInstance(
                    getString(R.string.profile_parent_purge),
                    getString(R.string.profile_parent_purge_dialog), R.string.button_ok,
                    R.string.button_cancel);

            alert
                    .setOnPositiveClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removes the value stored under each of the form's fields, then leaves
                            // as a save does, with the purged message.
                            ProfilePreferences preferences = ProfilePreferences.getPreferences(getActivity());
                            for (FormField field : fields) {
                                preferences.updateString(null, field.getFieldId());
                            }
                            saveProfile(false);
                        }
                    });
            alert.show(getChildFragmentManager(), AlertDialogFragment.TAG);
        } else if (android.R.id.home == item.getItemId() && state == State.LAUNCHER && isVisible()) {
            startHomeScreen();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * UNKNOWN: no or unrecognised action. LAUNCHER: insert with a profile. EDIT: edit.
     */
    private enum State { UNKNOWN, LAUNCHER, EDIT }
}
