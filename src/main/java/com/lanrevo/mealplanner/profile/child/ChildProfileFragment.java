/*
 * Creates or edits one child's profile: name, birth date, sex, feeding choice and photo. These are
 * kept in a Child model that the setter helpers keep in step with the views. onCreate picks a
 * State from the argument action and the stored child count, and it may move straight on to the
 * parent profile; onCreateView then binds the views and fills them from the model. Birth date and
 * feeding are chosen in pushed sub-fragments whose callbacks write back through the same setters,
 * and photos arrive via an activity result and an asynchronous decoder callback. Saving inserts or
 * updates through the DAO, then offers another child, moves to the parent or home screen, or
 * reports to the caller's callback.
 */
package com.lanrevo.mealplanner.profile.child;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.generic.android.utils.DateUtils;
import com.generic.android.utils.NotificationUtils;
import com.lanrevo.mealplanner.NestleApplication;
import com.lanrevo.mealplanner.NestleBaseFragment;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.ProfilePreferences;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.dialogs.AlertDialogFragment;
import com.lanrevo.mealplanner.fragment_control_interfaces.FragmentResultCallback;
import com.lanrevo.mealplanner.fragment_control_interfaces.OnKeyEventListener;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.profile.parent.ParentProfileFragment;
import com.lanrevo.mealplanner.tracking.TrackingUtils;
import com.lanrevo.mealplanner.utils.BitmapUtils;
import com.lanrevo.mealplanner.utils.UIUtils;

import java.io.File;
import java.util.Date;

public class ChildProfileFragment extends NestleBaseFragment {

    public static final String ACTION_EDIT = "Profile.Child.ACTION_EDIT";

    public static final String ACTION_INSERT = "Profile.Child.ACTION_INSERT";

    /**
     * Argument key whose string value, ACTION_INSERT or ACTION_EDIT, selects insert or edit mode
     * in onCreate; any other value, or none, leads to the launcher or container path.
     */
    public static final String ACTION = "Profile.Child.ACTION";

    /**
     * Argument flag read once in onCreate; initActionBar applies it in place of whatever value the
     * base class passes.
     */
    public static final String EXTRA_ENABLED_UP_BUTTON = "Profile.Child.EXTRA_ENABLED_UP_BUTTON";

    /**
     * Back-stack tag for the extra insert screen opened from the add menu item.
     */
    public static final String FRAGMENT_TAG_SECOND_CHILD = "Profile.SecondChild";

    /**
     * Sub-folder name given to getFolder; both the camera capture file and the decoder output go
     * there.
     */
    private static final String CACHE_FOLDER = "profile";

    private static final String TAG = "Nestle.Profile.Child";

    /**
     * Request codes 1 and 2 come back through onActivityResult from the picture source chooser,
     * while 4 and 6 only select a case in callForData and are never activity results.
     */
    private static final int REQUEST_PICTURE_CAMERA = 1;

    private static final int REQUEST_PICTURE_GALLERY = 2;

    private static final int REQUEST_BIRTH_DATE = 4;

    private static final int REQUEST_FEEDING = 6;

    private TextView childPictureStub;

    private ImageView childPicture;

    private EditText childName;

    private TextView childBirthDate;

    private RadioGroup childSex;

    private TextView childFeeding;

    private RelativeLayout childFeedingLayout;

    private Button saveButton;

    /**
     * Working model the views edit in place; it is replaced by a fresh Child when the user starts
     * another one in the launcher flow.
     */
    private Child child;

    /**
     * Clone taken in onCreate; saveProfile compares the edited child against it to decide whether
     * to stamp a local update. It stays null when no child came in or cloning failed.
     */
    private Child savedChild;

    private File cacheFolder;

    /**
     * File Uri for the camera output, reset on every picture click and read back when a camera
     * result arrives.
     */
    private Uri captureUri;

    /**
     * Receiver of save and delete results; every use checks it for null because setCallback may
     * never be called.
     */
    private FragmentResultCallback callback;

    private String[] feedingChoices;

    /**
     * Set to Integer.MAX_VALUE on every path that can save, so in launcher mode the count check in
     * saveProfile effectively always offers another child.
     */
    private int maximumChildrenNumber;

    /**
     * Stored child count read once in onCreate and not refreshed after saves.
     */
    private int currentChildrenNumber;

    private boolean enabledUpButton;

    /**
     * Becomes true once the date picker has returned, so a rebuilt view shows the model date even
     * outside edit mode; reset when another child is started.
     */
    private boolean isDateSet;

    private State state;

    @Override
    public int getLayoutId() {
        return R.layout.profile_child_main;
    }

    @Override
    public String getTitleString() {
        return getString(R.string.child_profile_title);
    }

    /**
     * The arguments carry ACTION, EXTRA_ENABLED_UP_BUTTON and optionally a Child written with
     * Child.put.
     */
    public static ChildProfileFragment instantiate(Bundle arguments) {

        ChildProfileFragment fragment = new ChildProfileFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Yields false when the fragment has no arguments.
     */
    public boolean getEnabledUpButtonFlag() {
        Bundle arguments = getArguments();
        return arguments != null && arguments.getBoolean(EXTRA_ENABLED_UP_BUTTON);
    }

    /**
     * Reads from the given fragment's arguments rather than this one's, returning null when that
     * fragment has none.
     */
    public String getAction(ChildProfileFragment childProfileFragment) {
        return childProfileFragment.getArguments() == null ? null : childProfileFragment.getArguments().getString(
                ChildProfileFragment.ACTION);
    }

    /**
     * A null result here makes onCreate choose insert or launcher mode instead of edit.
     */
    public Child getChild(ChildProfileFragment childProfileFragment) {
        return Child.get(childProfileFragment.getArguments());
    }

    /**
     * State stays UNKNOWN until onCreate decides the mode.
     */
    public ChildProfileFragment() {
        super();
        state = State.UNKNOWN;
        isDateSet = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fields are set up on every creation, a re-creation from saved state included: the new
        // instance starts blank, and its arguments still hold the action and the child.
        String action = getAction(this);
        child = getChild(this);
        if (child != null) {
            try {
                // The clone is the baseline for change detection, since the working child is then
                // edited in place.
                savedChild = child.clone();
            } catch (CloneNotSupportedException e) {
                Log.e(TAG, "Cannot clone child object !!");
                savedChild = null;
            }
        } else {
            savedChild = null;
        }
        enabledUpButton = getEnabledUpButtonFlag();
        cacheFolder = getFolder(CACHE_FOLDER);

        // Zero stored children combined with no action is what selects the launcher flow below.
        currentChildrenNumber = NestleDAO.getChildrenCount();

        if (ACTION_INSERT.equals(action) || ACTION_EDIT.equals(action)) {
            if (child == null) {
                // insert (default values)
                state = State.INSERT;
                child = new Child();
            } else {
                // edit
                state = State.EDIT;
            }
        } else {
            // With no explicit action, an existing child means this screen is skipped for the
            // parent profile. state stays UNKNOWN, and a blank child fills the view this screen
            // still gets before it is replaced.
            if (currentChildrenNumber > 0) {
                // container screen
                child = new Child();
                this.startParentProfileScreen();
                return;
            } else {
                // launcher
                state = State.LAUNCHER;
                child = new Child();

                AlertDialogFragment alertFragment = AlertDialogFragment.newInstance(
                        getString(R.string.profile_child_insert), getString(R.string.profile_child_message),
                        R.string.button_ok, 0);
                // On re-creation the fragment manager brings the notice back by itself.
                if (savedInstanceState == null) {
                    alertFragment.show(getChildFragmentManager(), AlertDialogFragment.TAG);
                }
            }
        }
        // The container path returns before this line and leaves the field at zero, but in that
        // state saveProfile never reads it.
        maximumChildrenNumber = Integer.MAX_VALUE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view;

        // The base class inflates getLayoutId(); the name and picture views live inside the card
        // group, the rest directly in the root view.
        view = super.onCreateView(inflater, container, savedInstanceState);

        ViewGroup cardViewGroup;

        cardViewGroup = (ViewGroup) view.findViewById(R.id.card);
        childPictureStub = (TextView) cardViewGroup.findViewById(R.id.photo_stub);
        childPicture = (ImageView) cardViewGroup.findViewById(R.id.photo_view);
        childName = (EditText) cardViewGroup.findViewById(R.id.profile_name);
        childBirthDate = (TextView) view.findViewById(R.id.profile_date);
        childSex = (RadioGroup) view.findViewById(R.id.profile_sex);
        childFeeding = (TextView) view.findViewById(R.id.profile_feeding);
        childFeedingLayout = (RelativeLayout) view.findViewById(R.id.profile_feeding_layout);
        saveButton = (Button) view.findViewById(R.id.button_ok);

        setupListeners();

        // initialize feeding array
        this.feedingChoices = getResources().getStringArray(R.array.child_feeding);

        TextView topTextView = (TextView) view.findViewById(R.id.photo_stub);

        UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, topTextView);

        setChildName(child.getName());
        // Outside edit mode, 0 is passed until a date has been picked, which leaves the text blank
        // and the model date untouched; for a new child this shows an empty date field.
        setChildBirthDate((state == ChildProfileFragment.State.EDIT || isDateSet) ? child.getBirthDate().getTime() : 0);

        int choice = child.getSexChoice();
        String[] sexChoices = getResources().getStringArray(R.array.child_sex);

        for (int i = 0; i < sexChoices.length; i++) {

            // Each button is attached to the group as it is inflated, so on a freshly built empty
            // group the i-th inflated button is child i.
            inflater.inflate(R.layout.profile_child_radio_button, childSex, true);

            RadioButton button = (RadioButton) childSex.getChildAt(i); // get the button that was just inflated.

            button.setText(sexChoices[i]);
            // The tag holds the index that onCheckedChanged writes into the model.
            button.setTag(i); // use an int value to update the model portion.
            if (choice == i) {
                // The change listener is already attached, so checking here also writes the same
                // index back and refreshes the save button; a choice of -1 checks nothing.
                button.setChecked(true);
            }
        }

        setChildFeeding(child.getFeedingChoice());
        setChildPicture(child.getPicturePath());

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    protected void initActionBar(boolean isUpButtonEnabled) {
        // Ignores the passed flag and uses the one read from the arguments.
        super.initActionBar(this.enabledUpButton);
    }

    private void setupListeners() {
        View.OnClickListener pictureListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The same file name is reused on every click, so each new capture overwrites the
                // previous temporary file.
                captureUri = Uri.fromFile(new File(cacheFolder, "child.jpg"));
                UIUtils.showPictureSourceChooser(ChildProfileFragment.this, REQUEST_PICTURE_CAMERA,
                        REQUEST_PICTURE_GALLERY, captureUri);
            }
        };

        childPictureStub.setOnClickListener(pictureListener);
        childPicture.setOnClickListener(pictureListener);

        childName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Runs when focus is gained and when it is lost, copying the typed text into the
                // model and re-evaluating the save button.
                setChildName(String.valueOf(childName.getText()));
                checkInformation();
            }
        });

        childBirthDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                callForData(REQUEST_BIRTH_DATE);
            }
        });

        childFeedingLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                callForData(REQUEST_FEEDING);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideKeyboard();
                // The name is copied first because the field may still have focus, in which case
                // the focus listener has not yet run.
                setChildName(String.valueOf(childName.getText()));
                saveProfile();

                TrackingUtils.setProfileUpdated(getActivity(), true);
                TrackingUtils.sendNewProfile(getActivity());
            }
        });

        // Registered on the shared controller; Back is consumed only while this fragment is
        // visible, otherwise the event passes on.
        fragmentController.setOnKeyEventListener(new OnKeyEventListener() {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {

                boolean consumed = false;

                if (keyCode == KeyEvent.KEYCODE_BACK && isVisible()) {
                    consumed = true;
                    if (state == State.LAUNCHER && currentChildrenNumber > 0) {
                        startParentProfileScreen();
                    } else if (!fragmentController.popBackStackImmediate()) {
                        getActivity().finish();
                    }
                }
                return consumed;
            }
        });

        childSex.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View radioButton = group.findViewById(checkedId);
                if (radioButton != null) {
                    Object tag = radioButton.getTag();
                    // Only integer tags set in onCreateView reach the model; other views in the
                    // group are ignored.
                    if (tag != null && tag instanceof Integer) {
                        setChildSex((Integer) radioButton.getTag());
                        checkInformation();
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // In edit mode the screen is tagged by whether this child is the first stored one, giving
        // 1 for the first and 2 for any other.
        if (state == State.EDIT) {
            if (child.getId() == NestleDAO.getFirstChild().getId()) {
                this.getGaTracker().tagScreen("/profile/baby/1");
            } else {
                this.getGaTracker().tagScreen("/profile/baby/2");
            }
        }
        // Refreshes the save button, since sub-fragments may have changed fields while this screen
        // was away.
        checkInformation();
    }

    private void checkInformation() {
        saveButton.setEnabled(checkChildFieldsState());
    }

    /**
     * Besides answering, this copies the typed name into the model. It passes only with a
     * non-empty name, a birth time above 0, and sex and feeding indexes of 0 or more; for example
     * name "A", sex 0 and feeding -1 fails.
     */
    private boolean checkChildFieldsState() {
        if (this.childName.getText() != null) {
            child.setName(String.valueOf(this.childName.getText()));
        }
        return (!TextUtils.isEmpty(child.getName()) && child.getBirthDate().getTime() > 0 && child.getSexChoice() >= 0 && child
                .getFeedingChoice() >= 0);
    }

    private void saveProfile() {

        long id;
       
        // Launcher and insert add a row; edit and the unknown state update the existing one.
        if (State.LAUNCHER == state || State.INSERT == state ) {
            id = NestleDAO.addChild(child);
        } else {
            id = NestleDAO.updateChild(child);
        }

        // A positive id with a changed child stamps the profile's last-local-update time; an id of
        // exactly 0 neither stamps nor counts as an error, and continues into the success
        // branches.
        if (id > 0 && !child.equals(savedChild)) {
            ProfilePreferences p;

            p = ProfilePreferences.getPreferences(NestleApplication.getContext());
            p.updateLastLocallyUpdate();
        }

        if (id < 0) {
            Log.e(TAG, "Error updating db: row ID is " + id);
            if (callback != null) {
                callback.onFragmentResult(Activity.RESULT_CANCELED, null);
            }
        } else if (State.LAUNCHER == state) {
            // In the launcher flow the user is offered another child after each successful save.
            if (this.maximumChildrenNumber > NestleDAO.getChildrenCount()) {
                AlertDialogFragment alertFragment = AlertDialogFragment.newInstance(
                        getString(R.string.profile_child_insert), getString(R.string.profile_child_another_title),
                        R.string.button_ok, R.string.button_cancel);
                alertFragment.setOnPositiveClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Accepting resets the model and every field in place. state stays
                        // LAUNCHER, so the next save inserts again; clearCheck is needed because
                        // setChildSex touches only the model.
                        child = new Child();
                        isDateSet = false;
                        setChildPicture(null);
                        setChildName(null);
                        setChildBirthDate(0);
                        setChildSex(-1);
                        childSex.clearCheck();
                        setChildFeeding(-1);
                        checkInformation();
                    }
                });
                alertFragment.setOnNegativeClickListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining goes to the home screen only when both CID checks hold, and to
                        // the parent profile otherwise.
                        if(NestleApplication.countryHasCID()){
                        	if(NestleApplication.isCIDUser()){
                        		startHomeScreen();
                        	} else {
                        		startParentProfileScreen();
                        	}
                        } else {
                            startParentProfileScreen();
                        }
                    }
                });
                alertFragment.show(getChildFragmentManager(), AlertDialogFragment.TAG);
            } else {
                startParentProfileScreen();
            }
        } else {
            hideKeyboard();

            // The saved child is returned in a bundle. In insert mode, popping is left to the
            // caller's callback, as the add-menu callback in this class does with
            // popBackStackImmediate.
            if (callback != null) {
                Bundle data = Child.put(null, child);
                callback.onFragmentResult(Activity.RESULT_OK, data);
            }
            if (state != State.INSERT) {
                fragmentController.popBackStack();
            }
        }
    }

    private void callForData(int requestCode) {

        switch (requestCode) {
        case REQUEST_BIRTH_DATE:
            EditBirthDateFragment editFragment;

            // An existing date is handed over so the picker opens on it; otherwise it gets empty
            // arguments.
            if (child.getBirthDate().getTime() > 0) {
                Bundle arguments = new Bundle();
                arguments.putLong(EditBirthDateFragment.EXTRA_BIRTH_DATE, child.getBirthDate().getTime());
                editFragment = EditBirthDateFragment.instantiate(arguments);
            } else {
                editFragment = EditBirthDateFragment.instantiate(new Bundle());
            }

            editFragment.setCallback(new FragmentResultCallback() {
                @Override
                public void onFragmentResult(int resultCode, Bundle arguments) {
                    // The result code is ignored and the bundle must be non-null; a missing date
                    // falls back to the current time.
                    long date = arguments.getLong(EditBirthDateFragment.EXTRA_BIRTH_DATE, System.currentTimeMillis());
                    isDateSet = true;
                    setChildBirthDate(date);
                }
            });

            fragmentController.addFragmentToStack(editFragment, null);

            break;
        case REQUEST_FEEDING:
            Bundle arguments;

            arguments = new Bundle();
            // Counts as a new child in launcher, insert and unknown states alike.
            arguments.putBoolean(EditFeedingFragment.EXTRA_IS_NEW_CHILD, state != State.EDIT);
            arguments.putInt(EditFeedingFragment.EXTRA_FEEDING_CHOICE, child.getFeedingChoice());

            EditFeedingFragment editFeeding = EditFeedingFragment.instantiate(arguments);
            editFeeding.setCallback(new FragmentResultCallback() {

                @Override
                public void onFragmentResult(int resultCode, Bundle arguments) {
                    // A missing choice falls back to index 0.
                    int choice = arguments.getInt(EditFeedingFragment.EXTRA_FEEDING_CHOICE, 0);
                    setChildFeeding(choice);
                }
            });

            fragmentController.addFragmentToStack(editFeeding, null);
            break;
        default:
            break;
        }

        // Runs at push time, before any picked value has come back.
        checkInformation();
    }

    @Override
    protected void initStageColorBackground(View view) {
        // Passes 0 to the base overload.
        this.initStageColorBackground(view, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        int width;
        int height;

        // Cancelled or failed results are ignored, as are request codes other than the two picture
        // codes.
        if (resultCode == Activity.RESULT_OK) {

            switch (requestCode) {

            case REQUEST_PICTURE_CAMERA:
            case REQUEST_PICTURE_GALLERY:
                // Both sources are decoded to the home-screen picture size; the boolean marks
                // camera input and comes back as fromCamera in onFinish.
                width = getResources().getDimensionPixelSize(R.dimen.home_screen_child_picture_width);
                height = getResources().getDimensionPixelSize(R.dimen.home_screen_child_picture_height);
                if (REQUEST_PICTURE_CAMERA == requestCode) {
                    BitmapUtils.startImageDecoder(decoderCallback, captureUri, true, width, height);
                } else if (data != null) {
                    BitmapUtils.startImageDecoder(decoderCallback, data.getData(), false, width, height);
                }
                break;
            }
        }
    }

    private void setChildPicture(String path) {

        String previousPath = child.getPicturePath();
        // The previous file is deleted only when it is replaced by a different non-empty path. For
        // example, "a.jpg" then "b.jpg" deletes a.jpg, while "a.jpg" then null keeps the file.
        if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(previousPath) && !path.equals(previousPath)) {
            File previous;

            previous = new File(previousPath);
            if (previous.exists() && !previous.delete()) {
                Log.w(TAG, "Error deleting previous picture file: " + previousPath);
            }
        }

        child.setPicturePath(path);

        if (!TextUtils.isEmpty(path)) {
            // The file is decoded directly, and the stub and image view swap visibility depending
            // on whether a path is set.
            childPicture.setImageBitmap(BitmapFactory.decodeFile(path));
            childPictureStub.setVisibility(View.GONE);
            childPicture.setVisibility(View.VISIBLE);
        } else {
            childPicture.setImageBitmap(null);
            childPictureStub.setVisibility(View.VISIBLE);
            childPicture.setVisibility(View.GONE);
        }
    }

    /**
     * Created as a field initializer, so it exists before onCreate; it reads cacheFolder when the
     * decoder asks for it.
     */
    private final BitmapUtils.ImageDecoderCallback decoderCallback = new BitmapUtils.ImageDecoderCallback() {

            @Override
            public Activity getActivity() {
                return ChildProfileFragment.this.getActivity();
            }

            @Override
            public File getCacheFolder() {
                return cacheFolder;
            }

            @Override
            public void onFinish(boolean fromCamera, String largeFileName, String smallFileName) {
                // For camera input the large decoded file is a temporary and is removed; only the
                // small file is kept as the profile picture.
                if (fromCamera) {
                    File temp;

                    temp = new File(largeFileName);
                    if (temp.exists() && !temp.delete()) {
                        Log.w(TAG, "Error deleting camera picture: " + largeFileName);
                    }
                }

                getGaTracker().sendEvent("data", "add_picture", null, null);
                setChildPicture(smallFileName);
            }

            @Override
            public void onError(Exception e) {
                NotificationUtils.toast(R.string.photo_error);
            }
        };

    private void setChildName(String name) {
        // Updates both the model and the field; a null name clears both.
        child.setName(name);
        childName.setText(name);
    }

    private void setChildBirthDate(long temps) {

        // A non-positive time blanks the text but leaves the model date as it was, so a reset also
        // needs a new Child to clear the date.
        if (temps > 0) {
            child.setBirthDate(temps);
            childBirthDate.setText(DateUtils.getShortFormat().format(new Date(temps)));
        } else {
            childBirthDate.setText(null);
        }
    }

    private void setChildSex(int choice) {
        // Touches only the model; the radio buttons must be updated separately.
        child.setSexChoice(choice);
    }

    private void setChildFeeding(int choice) {
        // Any index is stored, but an out-of-range one shows blank text; -1 means none and keeps
        // the save button disabled.
        if (choice > -1 && choice < feedingChoices.length) {
            childFeeding.setText(feedingChoices[choice]);
        } else {
            childFeeding.setText(null);
        }
        child.setFeedingChoice(choice);
    }

    private void startParentProfileScreen() {
        ParentProfileFragment parentFragment;
        Bundle arguments;

        arguments = new Bundle();
        arguments.putString(ParentProfileFragment.ACTION, ParentProfileFragment.ACTION_INSERT);
        parentFragment = ParentProfileFragment.instantiate(arguments);

        // This screen is popped first, so the parent profile replaces it in insert mode rather
        // than stacking above it.
        fragmentController.popBackStack();
        fragmentController.addFragmentToStack(parentFragment, null);
    }

    private enum State {

        /**
         * UNKNOWN remains only on the path that moves straight on to the parent profile.
         */
        UNKNOWN, LAUNCHER, INSERT, EDIT;

    }

    // Menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Adding replaces this screen with a new insert screen that has the up button enabled; its
        // result is forwarded to this fragment's callback, and its own screen is then popped.
        if (R.id.button_add == item.getItemId()) {

            Bundle bundle = new Bundle();
            bundle.putBoolean(EXTRA_ENABLED_UP_BUTTON, true);
            bundle.putString(ChildProfileFragment.ACTION, ChildProfileFragment.ACTION_INSERT);

            ChildProfileFragment newChildProfileFragment = instantiate(bundle);
            newChildProfileFragment.setCallback(new FragmentResultCallback() {
                
                @Override
                public void onFragmentResult(int resultCode, Bundle data) {
                    if (callback != null) {
                        callback.onFragmentResult(resultCode, data);
                    }
                    fragmentController.popBackStackImmediate();
                }
            });

            fragmentController.popBackStack();
            fragmentController.addFragmentToStack(newChildProfileFragment, FRAGMENT_TAG_SECOND_CHILD);
        } else if (R.id.button_delete == item.getItemId() && child != null && child.getId() > -1) {

            AlertDialogFragment alert = AlertDialogFragment.newInstance(getString(R.string.profile_child_delete),
                    getString(R.string.profile_child_delete_message), R.string.button_ok, R.string.button_cancel);
            alert.setOnPositiveClickListener(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteChild(child);
                }
            });
            alert.show(getChildFragmentManager(), AlertDialogFragment.TAG);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void deleteChild(Child child) {

        // delete from the dataBase
        NestleDAO.deleteChild(child);

        if (callback != null) {
            // Reports success with no data, then leaves this screen.
            callback.onFragmentResult(Activity.RESULT_OK, null);
        }
        fragmentController.popBackStack();
    }

    /**
     * The callback is held only in this instance's field and is not written to any saved state.
     */
    public void setCallback(FragmentResultCallback callback) {
        this.callback = callback;
    }
}
