/*
 * Shows a breastfeeding log screen for the current child, with a timer for a new feeding, the last
 * recorded feeding, and how many feedings fall on today's date. The timer button starts a
 * java.util.Timer that raises the shared duration field once a second on a background thread and
 * posts the new text to the UI thread. Stopping the timer unlocks the side choice and the add
 * button again. The add button stores a record with the current duration and chosen side, then
 * resets the display and calls loadValues. onResume also calls loadValues to rebuild the summary
 * from the stored records.
 */
package com.lanrevo.mealplanner.care;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.generic.android.utils.DateUtils;
import com.lanrevo.mealplanner.ChildFragment;
import com.lanrevo.mealplanner.care.archive.ArchiveFragment;
import com.lanrevo.mealplanner.care.archive.ArchiveType;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.backend.bean.Country;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.bean.BreastFeeding;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.content.utils.CountryUtils;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.utils.UIUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BreastFragment extends ChildFragment {

    /**
     * Length of the feeding being entered. It starts from a resource default, goes back to 0 on
     * start and after saving, and grows by one per timer tick, so a timed feeding holds elapsed
     * seconds.
     */
    private int duration;
    private TextView newFeedingDuration;
    /**
     * True between a start press and a stop press; the timer listener reads it to choose which
     * branch a press takes.
     */
    private boolean isCounting;
    private TextView lastTime;
    private TextView lastDuration;
    private TextView lastBreastChoice;
    private TextView quantityText;
    private TextView newFeedingTime;
    private TextView totalText;

    public static BreastFragment instantiate(Bundle arguments) {
        BreastFragment f = new BreastFragment();
        f.setArguments(arguments);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here rather than in onCreateView, so a view rebuilt from the back stack keeps the
        // entered or running duration instead of the default.
        duration = getResources().getInteger(R.integer.default_duration);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The child's stage index comes from the backend country stages and only picks the accent
        // colours for the icon and the buttons below.
        List<Country.Stage> stages = BackendData.getData().getCountry().getStages();
        Country.Stage stage = CountryUtils.getStageDescription(stages, child);
        int stageIndex = CountryUtils.getStageIndex(stage);


        totalText = (TextView) view.findViewById(R.id.care_total_value_field);
        ImageView image = (ImageView) view.findViewById(R.id.quantity_icon);
        quantityText = (TextView) view.findViewById(R.id.quantity);
        lastTime = (TextView) view.findViewById(R.id.care_last_time_field);
        lastDuration = (TextView) view.findViewById(R.id.care_last_duration_field);
        lastBreastChoice = (TextView) view.findViewById(R.id.care_last_breast_choice);
        newFeedingDuration = (TextView) view.findViewById(R.id.care_new_duration);
        newFeedingTime = (TextView) view.findViewById(R.id.care_new_time);

        final RadioGroup radios = (RadioGroup) view.findViewById(R.id.care_breast_radio);
        final RadioButton radioLeft = (RadioButton) radios.findViewById(R.id.button_left);
        final RadioButton radioRight = (RadioButton) radios.findViewById(R.id.button_right);

        // Both buttons are in one RadioGroup, so checking either side also flips the left button;
        // this one listener therefore fires on every side switch, not only when left is chosen.
        radioLeft.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton v, boolean checked) {
                getGaTracker().sendEvent("data", "switch_breast", null, null);
            }
        });

        final Button addButton = (Button) view.findViewById(R.id.button_enter);
        final Button timerButton = (Button) view.findViewById(R.id.button_timer);
        final Button archiveButton = (Button) view.findViewById(R.id.button_archive);

        UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, (TextView) view.findViewById(R.id.care_duration));
        UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, (TextView) view.findViewById(R.id.care_new_time_label));
        UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, (TextView) view.findViewById(R.id.care_last_time_label));
        UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, (TextView) view.findViewById(R.id.care_last_duration_label));
        UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, (TextView) view.findViewById(R.id.care_total_value_label));

        // Shows the kept duration at once, so a rebuilt view is correct before any tick.
        newFeedingDuration.setText(DateUtils.formatDuration(duration));

        int iconColor = UIUtils.getStagedIntenseColor(getActivity(), stageIndex);
        PorterDuffColorFilter cf = new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);
        image.setColorFilter(cf);

        UIUtils.setStagedButtonColors(getActivity(), stageIndex, addButton);
        UIUtils.setStagedButtonColors(getActivity(), stageIndex, archiveButton);
        UIUtils.setStagedButtonColors(getActivity(), stageIndex, timerButton);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving can only happen while the timer is stopped, because the start branch
                // disables this button.
                getGaTracker().sendEvent("data", "add",
                        null, (long) duration);
                // The side is left when its radio is checked and right otherwise, so a group with
                // nothing checked saves as right.
                BreastFeeding.Choice choice = radioLeft.isChecked() ? BreastFeeding.LEFT : BreastFeeding.RIGHT;
                NestleDAO.addBreastFeeding(new BreastFeeding(child.getId(), new Date(),
                        duration, choice));
                // Clearing the duration readies the form for the next feeding; loadValues then
                // shows the new record in the last-feeding fields and in today's count.
                duration = 0;
                newFeedingDuration.setText(DateUtils.formatDuration(duration));
                timerButton.setText(R.string.button_feeding_start);
                loadValues();
                v.invalidate();
            }
        });

        timerButton.setOnClickListener(new View.OnClickListener() {
            // Kept per listener so the stop branch can cancel the timer that the start branch
            // created.
            private Timer timer;

            @Override
            public void onClick(View v) {
                // Stop: cancelling the timer ends its thread, and the side choice and saving are
                // unlocked; the elapsed duration stays on screen for the add button.
                if (isCounting) {
                    getGaTracker().sendEvent("data", "stop", null, null);
                    isCounting = false;

                    timer.cancel();
                    timerButton.setText(R.string.button_feeding_start);
                    radioLeft.setEnabled(true);
                    radioRight.setEnabled(true);
                    addButton.setEnabled(true);
                    getAnalyticsHelper().trackCareFeedingBreastsNewRecord();
                } else {
                    getGaTracker().sendEvent("data", "start", null, null);
                    isCounting = true;

                    // Start: the duration restarts from 0, and the controls that could change or
                    // save the record are locked while counting.
                    duration = 0;
                    timerButton.setText(R.string.button_feeding_stop);
                    newFeedingDuration.setText(DateUtils.formatDuration(duration));
                    radioLeft.setEnabled(false);
                    radioRight.setEnabled(false);
                    addButton.setEnabled(false);
                    timer = new Timer();
                    // The first tick comes after one second and then one per second, so after 90
                    // seconds duration is 90.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the timer's own thread, not the UI thread.
                            duration++;
                            Activity activity = getActivity();
                            // the fragment may have been detached while the timer was running
                            if (activity == null) {
                                // Cancels the timer, so no further ticks try to reach a missing
                                // activity and its thread ends.
                                timer.cancel();
                                return;
                            }
                            // Views may only be touched on the UI thread, so the label update is
                            // posted there.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    newFeedingDuration.setText(DateUtils.formatDuration(duration));
                                }
                            });
                        }
                    }, 1000, 1000);
                    getAnalyticsHelper().trackCareFeedingBreastsNewTiming();
                }
            }
        });

        archiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAnalyticsHelper().trackFeedingCarnet();

                // The archive screen gets the child plus the breast archive type as an ordinal
                // int, so it must map that int back with the same enum order.
                Bundle arguments = Child.put(null, child);
                arguments.putInt(ArchiveType.EXTRA_ARCHIVE_TYPE, ArchiveType.TYPE_BREAST.ordinal());

                // Pushed on the stack so that back returns here, where onResume reloads the
                // summary.
                fragmentController.addFragmentToStack(
                        ArchiveFragment.instantiate(arguments),
                        ArchiveFragment.FRAGMENT_NAME);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getGaTracker().tagScreen("/monitoring/breast/add");

        // Reloading on every resume keeps the summary current after coming back from the archive
        // or another screen.
        loadValues();
    }

    private void loadValues() {
        // Walks the child's stored feedings once, counting today's records and tracking the latest
        // one.
        List<BreastFeeding> list = NestleDAO.getBreastFeedings(child);

        BreastFeeding lastFeeding = null;
        DateFormat timeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
        DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);

        int total = 0;

        // Dates are compared as short-format strings, so a feeding counts as today when its local
        // calendar date matches now, whatever its time.
        String today = dateFormat.format(new Date());
        for (BreastFeeding feeding : list) {
            if (today.equals(dateFormat.format(feeding.getTime()))) {
                total++;
            }
            // A feeding replaces the current latest only if it is strictly later. With one record
            // at 9:00 and two at 11:00, the first 11:00 record read stays the latest.
            if (lastFeeding != null && !lastFeeding.getTime().before(feeding.getTime())) {
                continue;
            }

            lastFeeding = feeding;
        }

        // With no records, all three last-feeding fields show the empty placeholder.
        if (lastFeeding != null) {
            lastTime.setText(timeFormat.format(lastFeeding.getTime()));
            lastDuration.setText(DateUtils.formatDuration(lastFeeding.getDuration()));
            lastBreastChoice.setText(lastFeeding.getChoice().getStringID());
        } else {
            lastTime.setText(getString(R.string.care_empty_field));
            lastDuration.setText(getString(R.string.care_empty_field));
            lastBreastChoice.setText(getString(R.string.care_empty_field));
        }
        // The same today count feeds both the icon badge and the labelled total.
        quantityText.setText(String.valueOf(total));
        totalText.setText(total + " " + getString(R.string.care_breasts_counter));
        // Shows the time the summary was loaded; the saved record takes its time from the moment
        // add is pressed.
        newFeedingTime.setText(timeFormat.format(new Date()));
    }

    @Override
    public int getLayoutId() {
        return R.layout.care_feeding_breast;
    }

    @Override
    public String getTitleString() {
        return getString(R.string.care_breasts_title);
    }
}
