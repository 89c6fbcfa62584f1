/*
 * Screen for logging bottle feedings for the current child. onCreate reads the volume limits from
 * resources. onCreateView wires three controls: a SeekBar whose progress is snapped to the volume
 * step and mirrored in a label and a filling bottle, an add button that stores the chosen amount
 * with the current time, and an archive button that opens the bottle history. loadValues reads all
 * of the child's bottles to show today's count and total and the latest feeding. It runs on each
 * resume and after each addition, and the slider is reset to the minimum volume at both points.
 */
package com.lanrevo.mealplanner.care;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanrevo.mealplanner.ChildFragment;
import com.lanrevo.mealplanner.care.archive.ArchiveFragment;
import com.lanrevo.mealplanner.care.archive.ArchiveType;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.backend.bean.Country;
import com.lanrevo.mealplanner.content.local.NestleDAO;
import com.lanrevo.mealplanner.content.local.bean.Bottle;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.content.utils.CountryUtils;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.utils.UIUtils;
import com.lanrevo.mealplanner.widget.FillingBottleView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class BottlesFragment extends ChildFragment {
	/**
	 * Last volume snapped by setBottleProgress; the add button records this value.
	 */
	private int amount;
	private int volumeMin;
	private int volumeMax;
	private int volumeStep;

	private TextView quantityText;
	private TextView totalText;
	private TextView lastFeedingTime;
	private TextView lastFeedingAmount;
	private TextView newFeedingTime;
	private TextView newAmount;
	private SeekBar sliderProgress;
	private FillingBottleView bottleProgress;

	public static BottlesFragment instantiate(Bundle arguments) {
		BottlesFragment fragment = new BottlesFragment();

		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These bound and quantize the slider; volumeStep must be positive because it divides the
		// progress, and volumeMax must exceed volumeMin for the bottle fill fraction.
		this.volumeMin = getResources().getInteger(R.integer.volume_min);
		this.volumeMax = getResources().getInteger(R.integer.volume_max);
		this.volumeStep = getResources().getInteger(R.integer.volume_step);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate base
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Retrive data
		List<Country.Stage> stages = BackendData.getData().getCountry().getStages();
		Country.Stage stage = CountryUtils.getStageDescription(stages, child);
		// The stage index derived from the child drives the background, icon tint and button
		// colors below.
		int stageIndex = CountryUtils.getStageIndex(stage);

		// Find fields
		totalText = (TextView) view.findViewById(R.id.care_total_value_field);

		ImageView quantityIcon = (ImageView) view.findViewById(R.id.quantity_icon);
		quantityText = (TextView) view.findViewById(R.id.quantity);

		lastFeedingTime = (TextView) view.findViewById(R.id.care_last_time_field);
		lastFeedingAmount = (TextView) view.findViewById(R.id.care_last_amount_field);
		newFeedingTime = (TextView) view.findViewById(R.id.care_new_time);
		newAmount = (TextView) view.findViewById(R.id.input_amount_field);
		bottleProgress = (FillingBottleView) view.findViewById(R.id.input_amount_bottle);
		sliderProgress = (SeekBar) view.findViewById(R.id.input_amount_slider);

		Button addButton = (Button) view.findViewById(R.id.button_enter);
		Button archiveButton = (Button) view.findViewById(R.id.button_archive);

		// Apply font
		UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, (TextView) view.findViewById(R.id.input_amount_label));
		UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, (TextView) view.findViewById(R.id.care_last_time_label));
		UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, (TextView) view.findViewById(R.id.care_last_amount_label));
		UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, (TextView) view.findViewById(R.id.care_total_value_label));

		// Theme
		int baseColor = UIUtils.getStagedIntenseColor(getActivity(), stageIndex);

		view.setBackgroundDrawable(UIUtils.getStagedBackground(getActivity(), stageIndex));

		// Modify "milk bottle" image color
		quantityIcon.setColorFilter(new PorterDuffColorFilter(baseColor, PorterDuff.Mode.SRC_ATOP));

		// Button color
		UIUtils.setStagedButtonColors(getActivity(), stageIndex, addButton);
		UIUtils.setStagedButtonColors(getActivity(), stageIndex, archiveButton);

		// Define the AMOUNT selector behavior
		sliderProgress.setMax(volumeMax - volumeMin);
		// The SeekBar runs from 0 to volumeMax - volumeMin, so its progress is an offset above
		// volumeMin.
		sliderProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Nothing to do
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Nothing to do
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// When snapping changes the value, setProgress inside setBottleProgress calls back
				// here once; the snapped value snaps to itself, so the repeat stops.
				setBottleProgress(progress);
			}
		});

		// Define the behavior of control buttons
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// GA
				getGaTracker().sendEvent("data", "add", null, new Long(amount));
				getAnalyticsHelper().trackCareFeedingBottlesNewVolume(amount);
				// add current to DB
				Bottle bottle = new Bottle(child.getId(), new Date(), amount);
				// The record uses the moment of the click as its time, together with the current
				// snapped amount.
				NestleDAO.addBottle(bottle);
				// Update visual controls
				setBottleProgress(0);
				// Resetting first leaves the slider at the minimum, then the reload brings the new
				// bottle into today's count, the total and the last feeding.
				loadValues();
				v.invalidate();
				
				getAnalyticsHelper().trackCareFeedingBottlesNewRecord();
			}
		});

		archiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getAnalyticsHelper().trackFeedingCarnet();
				// Build bundle for arguments
				Bundle arg = Child.put(null, child);
				// The archive screen receives the child plus the archive type passed as its enum
				// ordinal.
				arg.putInt(ArchiveType.EXTRA_ARCHIVE_TYPE, ArchiveType.TYPE_BOTTLE.ordinal());
				// Setup fragment
				fragmentController.addFragmentToStack(ArchiveFragment.instantiate(arg), ArchiveFragment.FRAGMENT_NAME);
			}
		});
		return view;
	}

	/**
	 * Clamps the raw progress to the slider range and rounds it down to a multiple of volumeStep
	 * above volumeMin. It then moves the slider, label and bottle to that amount. For instance,
	 * with a minimum of 30, a maximum of 300 and a step of 10, progress 47 gives 30 + (47 / 10) *
	 * 10 = 70. The slider is set to 40, and the bottle fills to 40 / 270, about 0.15.
	 */
	private void setBottleProgress(int progress) {
		// Fix progress
		if (progress < 0) {
			progress = 0;
		} else if (progress > volumeMax - volumeMin) {
			progress = volumeMax - volumeMin;
		}
		// Update progress
		amount = volumeMin + (progress / volumeStep) * volumeStep;
		sliderProgress.setProgress(amount - volumeMin);
		// Update control labels
		newAmount.setText(getString(R.string.care_bottles_new_amount_fmt, amount));
		bottleProgress.setProgress((float) (amount - volumeMin) / (volumeMax - volumeMin));
	}

	@Override
	public void onResume() {
		super.onResume();
		// GA
		getGaTracker().tagScreen("/monitoring/bottle/add");
		// Set current DateTime and last values
		loadValues();
		// Post a runnable to initialize the SeekBar to a position after it's displayed.
		sliderProgress.post(new Runnable() {
			@Override
			public void run() {
				// Posted so it runs after the view is laid out; the visibility check skips the
				// reset if the fragment is no longer shown by then.
				if (isVisible()) {
					setBottleProgress(0);
				}
			}
		});
	}

	/**
	 * Scans every bottle of the child once. Bottles whose short-format date equals today's are
	 * summed and counted, while the latest bottle from any day becomes the last feeding. With no
	 * bottles, both last-feeding fields show the empty placeholder and the total and count are 0.
	 */
	private void loadValues() {
		// Read data from DB
		List<Bottle> bottles = NestleDAO.getBottles(child);
		DateFormat timeFormat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
		DateFormat dateFormat = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);

		// Write statistics and last step data
		Bottle last = null;
		String today = dateFormat.format(new Date());
		int total = 0;
		int count = 0;

		for (Bottle bottle : bottles) {
			// Comparing formatted date strings matches bottles by calendar day in the default
			// locale and time zone.
			if (today.equals(dateFormat.format(bottle.getTime()))) {
				total += bottle.getAmount();
				count++;
			}
			// The strict before test keeps the first of several bottles that share the same time.
			if (last == null || last.getTime().before(bottle.getTime())) {
				last = bottle;
			}
		}

		if (last != null) {
			lastFeedingTime.setText(timeFormat.format(last.getTime()));
			lastFeedingAmount.setText(getString(R.string.care_bottles_new_amount_fmt, last.getAmount()));
		} else {
			lastFeedingTime.setText(getString(R.string.care_empty_field));
			lastFeedingAmount.setText(getString(R.string.care_empty_field));
		}

		this.totalText.setText(getString(R.string.care_bottles_new_amount_fmt, total));
		quantityText.setText(String.valueOf(count));
		// Shows the time the values were loaded, not the time the add button is later pressed.
		newFeedingTime.setText(timeFormat.format(new Date()));
	}

	@Override
	public int getLayoutId() {
		return R.layout.care_feeding_bottles;
	}

	@Override
	public String getTitleString() {
		return getString(R.string.care_bottles_title);
	}
}
