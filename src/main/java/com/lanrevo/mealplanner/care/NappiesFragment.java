/*
 * Shows the current child's nappy log: how many nappies were recorded today, the time of the
 * latest one, and a form to add a new entry. A picture can be attached from the camera or the
 * gallery. The fragment holds the resulting small image path until the enter button saves it.
 * Enter then stores the path as a bump and links the new nappy to that bump's id. `cacheFolder` is
 * set in `onCreate` and `captureUri` is set when the picture view is tapped. Both must exist
 * before `onActivityResult` and the decoder callback use them. After every save and resume,
 * `loadValues` rereads the database and refreshes the text fields.
 */
package com.lanrevo.mealplanner.care;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.backend.bean.Country;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.bean.Bump;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.content.local.bean.Nappy;
import com.lanrevo.mealplanner.content.utils.CountryUtils;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.utils.BitmapUtils;
import com.lanrevo.mealplanner.utils.UIUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Nappies fragment.
 */
public class NappiesFragment extends ChildFragment {

    private static final String TAG = "Nestle.Nappies";
    private static final String CACHE_FOLDER = "nappies";

    /**
     * Request codes passed to the picture source chooser; `onActivityResult` tells the camera
     * result from the gallery result by these two values, so they must differ.
     */
    private static final int REQUEST_CAMERA = 135;
    private static final int REQUEST_GALLERY = 136;

    private TextView totalText;
    private TextView quantityText;
    private TextView lastNappieTime;
    private TextView newNappieTime;
    private ImageView bumpPicture;
    private TextView bumpPictureStub;

    /**
     * Folder for the capture file and decoded images, assigned in `onCreate` and read by both the
     * click handler and the decoder callback.
     */
    private File cacheFolder;
    private Uri captureUri;
    /**
     * Small decoded image waiting to be saved; null or empty means no picture is attached to the
     * next entry.
     */
    private String picturePath;

    /**
     * Receives the result of the decoder started in `onActivityResult` and feeds the picture into
     * the pending state shown on screen.
     */
    private final BitmapUtils.ImageDecoderCallback decoderCallback = new BitmapUtils.ImageDecoderCallback() {
        @Override
        public Activity getActivity() {
            return NappiesFragment.this.getActivity();
        }

        @Override
        public File getCacheFolder() {
            return cacheFolder;
        }

        @Override
        public void onFinish(boolean isCamera, String largeImagePath, String smallImagePath) {
            // Only camera captures have their large file deleted, since only the small image is
            // kept; for gallery picks the large path is left alone.
            if (isCamera) {
                File largeFile = new File(largeImagePath);
                if (largeFile.exists()) {
                    if (!largeFile.delete()) {
                        Log.w(TAG, "Error deleting camera picture: " + largeImagePath);
                    }
                }
            }
            getGaTracker().sendEvent("data", "add_picture", null, null);
            // Held until enter stores it with the next nappy.
            picturePath = smallImagePath;
            setBumpPicture(smallImagePath);
        }

        @Override
        public void onError(Exception error) {
            // On a decode failure only a toast is shown; any earlier pending picture and its
            // preview stay as they were.
            NotificationUtils.toast(R.string.photo_error);
        }
    };

    /**
     * Creates instance of the fragment.
     *
     * @param arguments fragment arguments
     * @return fragment instance
     */
    public static NappiesFragment instantiate(Bundle arguments) {
        final NappiesFragment fragment = new NappiesFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any picture is taken, because the capture file and the decoder both
        // depend on this folder.
        cacheFolder = getFolder(CACHE_FOLDER);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View content = super.onCreateView(inflater, container, savedInstanceState);

        // The child's stage, found from the country's stage list, picks the colour set used for
        // the buttons and the quantity icon below.
        final List<Country.Stage> stages = BackendData.getData().getCountry().getStages();
        final Country.Stage stage = CountryUtils.getStageDescription(stages, child);
        final int stageIndex = CountryUtils.getStageIndex(stage);


        totalText = (TextView) content.findViewById(R.id.care_total_value_field);
        final ImageView quantityIcon = (ImageView) content.findViewById(R.id.quantity_icon);
        quantityText = (TextView) content.findViewById(R.id.quantity);
        lastNappieTime = (TextView) content.findViewById(R.id.care_last_time_field);
        newNappieTime = (TextView) content.findViewById(R.id.care_new_time);

        bumpPicture = (ImageView) content.findViewById(R.id.photo_view);
        bumpPictureStub = (TextView) content.findViewById(R.id.photo_stub);

        final Button enterButton = (Button) content.findViewById(R.id.button_enter);
        final Button archiveButton = (Button) content.findViewById(R.id.button_archive);

        UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, (TextView) content.findViewById(R.id.care_last_time_label));
        UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, (TextView) content.findViewById(R.id.care_new_time_label));
        UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, (TextView) content.findViewById(R.id.care_total_value_label));
        UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, (TextView) content.findViewById(R.id.photo_stub));


        final View.OnClickListener pictureHandler = new View.OnClickListener() {
            public void onClick(View view) {
                // A fixed file name means each new camera capture overwrites the previous one; the
                // URI is kept so the camera result can be decoded from it later.
                captureUri = Uri.fromFile(new File(cacheFolder, "latest_bump.jpg"));
                UIUtils.showPictureSourceChooser(NappiesFragment.this, REQUEST_CAMERA, REQUEST_GALLERY, captureUri);
            }
        };

        bumpPicture.setOnClickListener(pictureHandler);
        bumpPictureStub.setOnClickListener(pictureHandler);

        UIUtils.setStagedButtonColors(getActivity(), stageIndex, enterButton);
        UIUtils.setStagedButtonColors(getActivity(), stageIndex, archiveButton);
        int baseColor = UIUtils.getStagedIntenseColor(getActivity(), stageIndex);
        // `SRC_ATOP` tints the icon's visible pixels with the stage colour and leaves its
        // transparent areas transparent.
        ColorFilter filter = new PorterDuffColorFilter(baseColor, PorterDuff.Mode.SRC_ATOP);
        quantityIcon.setColorFilter(filter);

        enterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getGaTracker().sendEvent("data", "add_entry", null, null);
                // A picture is stored as a bump of the child, which the nappy links to.
                long bumpId = -1L;
                // With no pending picture, `bumpId` stays -1 and the nappy is stored without a
                // bump link.
                if (!TextUtils.isEmpty(picturePath)) {
                    Bump bump = new Bump(child.getId());
                    bump.setPicturePath(picturePath);
                    // The value returned by `addBump` becomes the id stored on the nappy.
                    bumpId = NestleDAO.addBump(bump);
                    // Clearing the path and preview keeps the same picture from being attached to
                    // the following entry as well.
                    picturePath = null;
                    setBumpPicture(null);
                }
                // The entry is timestamped with the moment enter is pressed.
                NestleDAO.addNappy(new Nappy(child.getId(), new Date(), bumpId));
                loadValues();
                view.invalidate();
                getAnalyticsHelper().trackCareNappiesAdd();
            }
        });

        archiveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getAnalyticsHelper().trackPoopsCarnet();

                Bundle args = Child.put(null, child);
                // The archive type travels as an enum ordinal, so it relies on `ArchiveType`
                // having the same order on the reading side.
                args.putInt(ArchiveType.EXTRA_ARCHIVE_TYPE, ArchiveType.TYPE_NAPPIE.ordinal());
                final ArchiveFragment history = ArchiveFragment.instantiate(args);
                fragmentController.addFragmentToStack(history, ArchiveFragment.FRAGMENT_NAME);
            }
        });

        return content;
    }

    public void onResume() {
        super.onResume();

        getGaTracker().tagScreen("/monitoring/poop/add");

        // Reloading on resume refreshes the counts and the displayed new-entry time each time the
        // screen comes back.
        loadValues();
    }

    /**
     * Loads data from the database.
     */
    private void loadValues() {
        // Counts today's nappies and finds the most recent one in a single pass over every stored
        // nappy for the child.
        final List<Nappy> nappies = NestleDAO.getNappies(child);
        // Display today values

        final DateFormat formatTime = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
        final DateFormat formatDate = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);

        // Days are compared as short-date strings in the same format, so a nappy at 23:50
        // yesterday formats to a different string than today and is not counted.
        String today = formatDate.format(new Date());

        int count = 0;
        Nappy lastNappy = null;
        for (Nappy nappy : nappies) {
            String date = formatDate.format(nappy.getTime());
            if (today.equals(date)) {
                count++;
            }

            // A later time replaces the current candidate; on equal times the first one in the
            // list is kept.
            if (lastNappy == null || nappy.getTime().after(lastNappy.getTime())) {
                lastNappy = nappy;
            }
        }

        // With no nappies at all, the placeholder string is shown instead of a time.
        if (lastNappy != null) {
            lastNappieTime.setText(formatTime.format(lastNappy.getTime()));
        } else {
            lastNappieTime.setText(getString(R.string.care_empty_field));
        }
        // Both fields show the same today count, one with a label and one as a bare number; for
        // three entries today they read "3 " plus the counter text, and "3".
        totalText.setText(count + " " + getString(R.string.care_nappies_counter));
        quantityText.setText(String.valueOf(count));


        DateFormat format = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
        // The time of the entry about to be added is the current time, which only updates when
        // this method runs.
        newNappieTime.setText(format.format(new Date()));
    }

    @Override
    public int getLayoutId() {
        return R.layout.care_nappies;
    }

    @Override
    public String getTitleString() {
        return getString(R.string.care_nappies_title);
    }


    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picks are ignored, so any pending picture stays unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // The picture view's pixel size is passed to the decoder as the target size for the image.
        final int width = getResources().getDimensionPixelSize(R.dimen.care_bump_picture_width);
        final int height = getResources().getDimensionPixelSize(R.dimen.care_bump_picture_height);

        // The camera result is read from `captureUri`, where the capture was written; a gallery
        // result is read from the returned intent and skipped if that intent is null.
        if (requestCode == REQUEST_CAMERA) {
            BitmapUtils.startImageDecoder(decoderCallback, captureUri, true, width, height);
        } else if (data != null) {
            BitmapUtils.startImageDecoder(decoderCallback, data.getData(), false, width, height);
        }

    }

    /**
     * Sets bump picture.
     *
     * @param picture picture path
     */
    private void setBumpPicture(String picture) {
        // A null or empty path shows the tappable stub in place of the image; otherwise the file
        // is decoded and shown and the stub is hidden.
        if (!TextUtils.isEmpty(picture)) {
            bumpPicture.setImageBitmap(BitmapFactory.decodeFile(picture));
            bumpPictureStub.setVisibility(View.GONE);
            bumpPicture.setVisibility(View.VISIBLE);
        } else {
            bumpPicture.setImageBitmap(null);
            bumpPictureStub.setVisibility(View.VISIBLE);
            bumpPicture.setVisibility(View.GONE);
        }
    }

}
