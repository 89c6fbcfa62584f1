/*
 * Creates or edits a bump entry made of a title, a description and a picture, then either writes
 * it to the local store or hands it back to a caller. onCreate finds the bump in this order: a
 * parcelled bump from the arguments, else a stored bump looked up by id (which marks the screen as
 * opened from the archive), else a new one. Tapping the picture area offers the camera or the
 * gallery. onActivityResult passes the result to an asynchronous decoder, whose callback records
 * the small copy's path in newImagePath and shows it. OK swaps the picture file, trims the texts
 * and saves; history drops an unsaved picture and opens the bump archive.
 */
package com.lanrevo.mealplanner.care;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.generic.android.utils.NotificationUtils;
import com.lanrevo.mealplanner.ChildFragment;
import com.lanrevo.mealplanner.care.archive.ArchiveFragment;
import com.lanrevo.mealplanner.care.archive.ArchiveType;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.bean.Bump;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.fragment_control_interfaces.FragmentResultCallback;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.utils.BitmapUtils;
import com.lanrevo.mealplanner.utils.UIUtils;

import java.io.File;

public class BumpEditFragment extends ChildFragment {

    private static final String TAG = "Nestle.Bumps";
    private static final String CACHE_FOLDER = "bumps";
    /**
     * onActivityResult uses these codes to tell a camera capture, read from captureUri, from a
     * gallery pick, read from the returned intent.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;

    /**
     * The bump being edited. It is never null after onCreate, and an id below zero marks one not
     * yet stored.
     */
    private Bump bump;
    private FragmentResultCallback callback;

    /**
     * Where the camera is asked to write. It is set on each picture tap and read back when the
     * camera result arrives.
     */
    private Uri captureUri;
    private ImageView bumpPicture;
    private TextView bumpPictureStub;
    private File cacheFolder;
    /**
     * Path of the small copy made during this visit. It stays empty until a picture is decoded and
     * is cleared when the history button deletes that copy.
     */
    private String newImagePath;
    /**
     * Set only when the bump was loaded by id; the OK button needs it to update the store
     * directly.
     */
    private boolean isLaunchedFromArchive;
    /**
     * Copied from the arguments while reading the parcelled bump; it stays 0 when no child id was
     * passed.
     */
    private long childId;

    /**
     * Bridge for BitmapUtils: it supplies the activity and the cache folder, and receives the
     * result paths or an error.
     */
    private final BitmapUtils.ImageDecoderCallback decoderCallback = new BitmapUtils.ImageDecoderCallback() {
        @Override
        public Activity getActivity() {
            return BumpEditFragment.this.getActivity();
        }

        @Override
        public File getCacheFolder() {
            return cacheFolder;
        }

        @Override
        public void onFinish(boolean isCamera, String largeImagePath, String smallImagePath) {
            // A camera capture writes a full-size image to captureUri, which is not needed once
            // the small copy exists; a gallery source is not touched.
            if (isCamera) {
                // if this is camera picture - delete the original
                File file = new File(largeImagePath);
                if (file.exists() && !file.delete()) {
                    Log.w(TAG, "Error deleting camera picture: " + largeImagePath);
                }
            }
            getGaTracker().sendEvent("data", "add_picture", null, null);

            // Only the path is kept here. The bump itself changes when OK is pressed, so leaving
            // any other way leaves the stored picture path as it was.
            newImagePath = smallImagePath;
            setBumpPicture(smallImagePath);
        }

        @Override
        public void onError(Exception e) {
            // A failed decode leaves newImagePath and the preview unchanged.
            NotificationUtils.toast(R.string.photo_error);
        }
    };

    public static BumpEditFragment instantiate(Bundle arguments) {
        BumpEditFragment f = new BumpEditFragment();
        f.setArguments(arguments);
        return f;
    }

    /**
     * The Bundle overloads below do the work; these two only read this fragment's arguments.
     */
    private Bump getBump(BumpEditFragment f) {
        return getBump(f.getArguments());
    }

    private long getBumpId(BumpEditFragment f) {
        return getBumpId(f.getArguments());
    }

    /**
     * One key carries either a parcelled bump or a long id. Bundle's typed getters return the
     * default on a type mismatch, so here an id yields null, and in getBumpId a parcel yields -1.
     */
    private Bump getBump(Bundle arguments) {
        Bump b = null;

        if (arguments == null) {
            return b;
        }

        // childId is captured only on this path, which runs whenever arguments exist.
        childId = arguments.getLong(Bump.EXTRA_CHILD_ID);
        b = arguments.getParcelable(Bump.EXTRA_ID);
        return b;
    }

    private long getBumpId(Bundle arguments) {
        if (arguments != null) {
            return arguments.getLong(Bump.EXTRA_ID, -1);
        }
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cache folder is set before any picture flow, because both the capture file and the
        // decoder output go there.
        cacheFolder = getFolder(CACHE_FOLDER);

        // Order matters: a parcelled bump comes first, then a stored one by id, then a new empty
        // bump, so later code can assume bump is set.
        bump = getBump(this);
        if (bump == null) {
            long bumpId = getBumpId(this);
            if (bumpId != -1) {
                bump = NestleDAO.getBump(bumpId);
                isLaunchedFromArchive = true;
            }
        }

        if (bump == null) {
            bump = new Bump();
        }

        // A negative id means a new, unsaved bump and gives the add title; any other id gives the
        // edit title.
        if (bump.getId() < 0) {
            setTitleText(getString(R.string.care_bumps_add_title));
        } else {
            setTitleText(getString(R.string.care_bumps_edit_title));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        getGaTracker().tagScreen("/monitoring/bumps/edit");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        bumpPicture = (ImageView) view.findViewById(R.id.photo_view);
        bumpPictureStub = (TextView) view.findViewById(R.id.photo_stub);
        TextView timeText = (TextView) view.findViewById(R.id.input_time_label);
        final TextView titleText = (TextView) view.findViewById(R.id.title);
        final TextView descriptionText = (TextView) view.findViewById(R.id.description);

        titleText.setText(bump.getTitle());
        descriptionText.setText(bump.getDescription());

        // Shows the stored picture, or the stub when the bump has none.
        setBumpPicture(bump.getPicturePath());

        // Only the time of day is shown, following the device's 12- or 24-hour setting.
        java.text.DateFormat df = DateFormat.getTimeFormat(getActivity());
        String date = df.format(bump.getTime());
        timeText.setText(date);

        final Button buttonOk = (Button) view.findViewById(R.id.button_ok);
        final Button buttonHistory = (Button) view.findViewById(R.id.button_history);

        final View.OnClickListener pictureListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap reuses the same capture file name in the cache folder, so a new
                // capture overwrites the last one.
                captureUri = Uri.fromFile(new File(cacheFolder, "latest_bump.jpg"));
                UIUtils.showPictureSourceChooser(BumpEditFragment.this, REQUEST_CAMERA, REQUEST_GALLERY, captureUri);
            }
        };
        bumpPicture.setOnClickListener(pictureListener);
        bumpPictureStub.setOnClickListener(pictureListener);

        UIUtils.setStagedButtonColors(getActivity(), stageIndex, buttonOk);
        UIUtils.setStagedButtonColors(getActivity(), stageIndex, buttonHistory);

        UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, (TextView) view.findViewById(R.id.new_bobo_label));
        UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, (TextView) view.findViewById(R.id.photo_stub));

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String previousImagePath = bump.getPicturePath(); // obtain previous path
                // if we have newly created picture path AND it new path != previous path - either self-changed path or created a new one.
                if (!TextUtils.isEmpty(newImagePath) && !TextUtils.isEmpty(previousImagePath) && !newImagePath.equals(previousImagePath)) {

                    // Example: with previous a.jpg and new b.jpg, a.jpg is deleted; when the two
                    // paths are equal the file is kept, since it is the one being saved.
                    File file = new File(previousImagePath);
                    if (file.exists() && !file.delete()) {
                        Log.w(TAG, "Error deleting previous picture file: " + previousImagePath);
                    }
                }
                // keep the existing picture when no new one was taken
                if (!TextUtils.isEmpty(newImagePath)) {
                    bump.setPicturePath(newImagePath);
                }
                // Both texts are trimmed, so leading and trailing spaces never reach the saved
                // bump.
                bump.setTitle(titleText.getText().toString().trim());
                bump.setDescription(descriptionText.getText().toString().trim());

                // Only a stored bump opened by id is written here, after its child id is set from
                // the arguments. Otherwise the bump goes back to the caller in a bundle under the
                // same key the arguments use; with no callback set, this screen does not save it.
                if (isLaunchedFromArchive && bump.getId() >= 0) {
                    bump.setChildId(childId);
                    NestleDAO.updateBump(bump);
                } else {
                    Bundle b = new Bundle();
                    b.putParcelable(Bump.EXTRA_ID, bump);
                    if (callback != null) {
                        callback.onFragmentResult(Activity.RESULT_OK, b);
                    }
                }

                getAnalyticsHelper().trackCareScrapesAdd();

                // Hiding the keyboard before leaving keeps it from staying over the previous
                // screen.
                hideKeyboard();
                fragmentController.popBackStack();
            }
        });

        buttonHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(newImagePath)) { // if we have a new photo - remove it
                    File file = new File(newImagePath);
                    if (file.exists() && !file.delete()) {
                        Log.w(TAG, "Error deleting previous picture file: " + newImagePath);
                    }
                    // Cleared so that a later OK keeps the stored picture.
                    newImagePath = null;
                }
                getAnalyticsHelper().trackBumpCarnet();

                Bundle arguments = Child.put(null, child);
                // The archive reads the type as an ordinal of ArchiveType.
                arguments.putInt(ArchiveType.EXTRA_ARCHIVE_TYPE, ArchiveType.TYPE_BUMP.ordinal());

                fragmentController.addFragmentToStack(
                        ArchiveFragment.instantiate(arguments),
                        ArchiveFragment.FRAGMENT_NAME);
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored and leave the current picture in place.
        if (resultCode == Activity.RESULT_OK) {
            // The decoder's target size comes from the bump picture dimensions.
            int width = getResources().getDimensionPixelSize(R.dimen.care_bump_picture_width);
            int height = getResources().getDimensionPixelSize(R.dimen.care_bump_picture_height);
            if (requestCode == REQUEST_CAMERA) { // the picture was captured by camera
                BitmapUtils.startImageDecoder(decoderCallback, captureUri, true, width, height);
            } else { // the picture was selected by user - process
                if (data == null) { // sometimes it happens
                    return;
                }
                // A gallery pick is read from the returned URI and passed with isCamera false, so
                // onFinish keeps the source file.
                BitmapUtils.startImageDecoder(decoderCallback, data.getData(), false, width, height);
            }
        }
    }

    /**
     * Decodes the file on the calling thread and switches between the picture and the stub; a null
     * or empty path shows the stub.
     */
    private void setBumpPicture(final String picturePath) {
        if (!TextUtils.isEmpty(picturePath)) {
            bumpPicture.setImageBitmap(BitmapFactory.decodeFile(picturePath));
            bumpPictureStub.setVisibility(View.GONE);
            bumpPicture.setVisibility(View.VISIBLE);
        } else {
            bumpPicture.setImageBitmap(null);
            bumpPictureStub.setVisibility(View.VISIBLE);
            bumpPicture.setVisibility(View.GONE);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.care_bumps_add;
    }

    @Override
    public String getTitleString() {
        // Same rule as onCreate: a negative id gives the add title.
        return getString(bump.getId() < 0 ? R.string.care_bumps_add_title : R.string.care_bumps_edit_title);
    }

    /**
     * This callback receives the edited bump on OK unless the screen was opened by id from the
     * archive, and it must be set before OK is pressed.
     */
    public void setCallback(FragmentResultCallback callback) {
        this.callback = callback;
    }
}
