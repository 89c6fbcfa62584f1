/*
 * Builds a form for adding one archive entry of the type named in the fragment arguments. The form
 * has a date, a time and an amount, and it returns the entry to a caller before removing itself
 * from the back stack. The picker and text listeners write into the shared fields userDate and
 * amount, and the OK handler reads both to build the matching entity. The arguments must be
 * supplied through instantiate, because onCreate reads the type from them; the callback set
 * through setCallback receives either RESULT_OK with the entity or RESULT_CANCELED with no data.
 */
package com.lanrevo.mealplanner.care.archive;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;

import com.lanrevo.mealplanner.NestleBaseFragment;
import com.lanrevo.mealplanner.care.archive.adapters.BottleFeedingEntity;
import com.lanrevo.mealplanner.care.archive.adapters.BreastFeedingEntity;
import com.lanrevo.mealplanner.care.archive.adapters.BumpEntity;
import com.lanrevo.mealplanner.care.archive.adapters.ListEntity;
import com.lanrevo.mealplanner.care.archive.adapters.NappieEntity;
import com.lanrevo.mealplanner.content.local.bean.BreastFeeding;
import com.lanrevo.mealplanner.fragment_control_interfaces.FragmentResultCallback;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.utils.UIUtils;
import com.lanrevo.mealplanner.widget.FillingBottleView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class ArchiveAddEntryFragment extends NestleBaseFragment {
  /**
   * Maps each of the four archive types to the title string that getTitleString shows.
   */
  private static final HashMap<ArchiveType, Integer> TITLE_TEXT_IDS = new HashMap<ArchiveType, Integer>(ArchiveType.values().length);
  static {
    TITLE_TEXT_IDS.put(ArchiveType.TYPE_BOTTLE, R.string.archive_add_bottle);
    TITLE_TEXT_IDS.put(ArchiveType.TYPE_BREAST, R.string.archive_add_breast);
    TITLE_TEXT_IDS.put(ArchiveType.TYPE_NAPPIE, R.string.archive_add_nappie);
    TITLE_TEXT_IDS.put(ArchiveType.TYPE_BUMP, R.string.archive_add_bump);
  }

  /**
   * Arguments must carry the archive type, which getArchiveType decodes every time it is called.
   */
  public static ArchiveAddEntryFragment instantiate(final Bundle arguments) {
    final ArchiveAddEntryFragment fragment = new ArchiveAddEntryFragment();
    fragment.setArguments(arguments);
    return fragment;
  }

  public ArchiveType getArchiveType() {
    return ArchiveType.getType(getArguments());
  }

  /**
   * Callback to the caller that started the form; it may stay null, and then results are dropped
   * but the fragment still leaves the back stack.
   */
  private FragmentResultCallback callback;
  /**
   * Starts at the moment the fragment is constructed; the date and time pickers overwrite its
   * fields, and OK reads it as the entry timestamp.
   */
  private final Calendar userDate = new GregorianCalendar();
  /**
   * Amount in the unit of the current type: a snapped volume for bottles, sixty times the typed
   * value for breast feeds, and a plain count for nappies and bumps.
   */
  private int amount = 0;
  private ArchiveType type;
  private int volumeMin, volumeMax, volumeStep;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Set before super.onCreate so that type is already available if anything during the
    // superclass's onCreate calls getTitleString, which looks it up.
    type = getArchiveType();
    super.onCreate(savedInstanceState);
    volumeMin = getResources().getInteger(R.integer.volume_min);
    volumeMax = getResources().getInteger(R.integer.volume_max);
    volumeStep = getResources().getInteger(R.integer.volume_step);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    final TextView dateInputLabel = (TextView) view.findViewById(R.id.input_date_label);
    final DatePicker datePicker = (DatePicker) view.findViewById(R.id.input_date_picker);
    final EditText dateInput = (EditText) view.findViewById(R.id.input_date_field);
    UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, dateInputLabel);
    dateInput.setText(makeDateString(userDate.get(Calendar.YEAR), userDate.get(Calendar.MONTH), userDate.get(Calendar.DAY_OF_MONTH)));
    // TYPE_NULL stops typing into the field, so the date can only change through the picker.
    dateInput.setInputType(InputType.TYPE_NULL);
    dateInput.setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean focus) {
        if (focus) {
          UIUtils.hideKeyboard(dateInput);
          datePicker.setVisibility(View.VISIBLE);
        } else {
          datePicker.setVisibility(View.GONE);
        }
      }
    });
    // Picker changes are the only path that edits the date part of userDate, and they mirror the
    // new value into the read-only field.
    datePicker.init(userDate.get(Calendar.YEAR), userDate.get(Calendar.MONTH), userDate.get(Calendar.DAY_OF_MONTH), new OnDateChangedListener() {
      @Override
      public void onDateChanged(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        userDate.set(Calendar.YEAR, year);
        userDate.set(Calendar.MONTH, monthOfYear);
        userDate.set(Calendar.DATE, dayOfMonth);
        final String text = makeDateString(year, monthOfYear, dayOfMonth);
        dateInput.setText(text);
      }
    });
    // Blocking descendant focus keeps the picker's inner widgets from taking focus, so focus stays
    // on the text fields that drive the OK step sequence.
    datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

    final TextView timeInputLabel = (TextView) view.findViewById(R.id.input_time_label);
    final TimePicker timePicker = (TimePicker) view.findViewById(R.id.input_time_picker);
    final EditText timeInput = (EditText) view.findViewById(R.id.input_time_field);
    UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, timeInputLabel);
    // Same pattern as the date: a read-only field, with a 24-hour picker shown only while the
    // field has focus.
    timeInput.setText(makeTimeString(userDate.get(Calendar.HOUR_OF_DAY), userDate.get(Calendar.MINUTE)));
    timeInput.setInputType(InputType.TYPE_NULL);
    timeInput.setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public void onFocusChange(View view, boolean focus) {
        if (focus) {
          UIUtils.hideKeyboard(timeInput);
          timePicker.setVisibility(View.VISIBLE);
        } else {
          timePicker.setVisibility(View.GONE);
        }
      }
    });
    timePicker.setIs24HourView(true);
    timePicker.setCurrentHour(userDate.get(Calendar.HOUR_OF_DAY));
    timePicker.setCurrentMinute(userDate.get(Calendar.MINUTE));
    timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
    timePicker.setOnTimeChangedListener(new OnTimeChangedListener() {
      @Override
      public void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
        userDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
        userDate.set(Calendar.MINUTE, minute);
        final String text = makeTimeString(hourOfDay, minute);
        timeInput.setText(text);
      }
    });

    final TextView amountInputLabel = (TextView) view.findViewById(R.id.input_amount_label);
    final EditText amountInput = (EditText) view.findViewById(R.id.input_amount_field);
    UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, amountInputLabel);
    switch (type) {
    case TYPE_BOTTLE:
      final FillingBottleView bottleView = (FillingBottleView) view.findViewById(R.id.input_amount_bottle);
      final RelativeLayout amountPicker = (RelativeLayout) view.findViewById(R.id.input_amount_picker);
      final SeekBar amountBar = (SeekBar) amountPicker.findViewById(R.id.input_amount_slider);

      amountInput.setInputType(InputType.TYPE_NULL);
      amountInput.setOnFocusChangeListener(new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean focus) {
          if (focus) {
            UIUtils.hideKeyboard(amountInput);
            amountPicker.setVisibility(View.VISIBLE);
          } else {
            amountPicker.setVisibility(View.GONE);
          }
        }
      });

      // Raises the bar's maximum by volumeMin, so progress values up to the old maximum plus the
      // minimum can be reached before the clamping below.
      amountBar.setMax(amountBar.getMax() + volumeMin);
      amountBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Clamp to the configured volume range and snap the amount to the step size
          if (progress < volumeMin) {
            progress = volumeMin;
          } else if (progress > volumeMax) {
            progress = volumeMax;
          }

          // Integer division rounds down to a multiple of the step. For example, with a step of 10
          // a clamped progress of 57 yields 50, while the bar itself keeps 57.
          amount = (progress / volumeStep) * volumeStep;
          amountInput.setText(String.valueOf(amount), BufferType.NORMAL);
          // The fill fraction uses the unsnapped progress over the span from volumeMin to the bar
          // maximum. Progress at volumeMin gives 0, and progress at the maximum gives 1.
          bottleView.setProgress((float) (progress - volumeMin) / (seekBar.getMax() - volumeMin));
          // Writes the clamped value back so the thumb cannot rest outside the allowed volume
          // range.
          amountBar.setProgress(progress);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });
      amount = volumeMin;
      // Setting the start progress runs the listener when the value changes, which fills the text
      // and bottle; the setText below covers the case where it does not.
      amountBar.setProgress(amount);

      dateInputLabel.setText(getString(R.string.archive_bottles_add_date_label));
      timeInputLabel.setText(getString(R.string.archive_bottles_add_time_label));
      amountInputLabel.setText(getString(R.string.archive_bottles_add_amount_label));
      amountInput.setText(String.valueOf(amount));
      break;
    case TYPE_BREAST:
      // The default comes from resources and is displayed divided by 60 at the setText further
      // down.
      amount = getResources().getInteger(R.integer.default_duration);
      amountInput.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
          try {
            if (!TextUtils.isEmpty(charSequence)) {
              // The typed value is scaled by 60 and truncated to an int; for example, "2.5" gives
              // 150. Empty text leaves the previous amount unchanged, while unparsable text resets
              // it to 0.
              amount = (int) (60 * Float.parseFloat(charSequence.toString()));
            }
          } catch (NumberFormatException ex) {
            amount = 0;
          }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
      });

      dateInputLabel.setText(getString(R.string.archive_breasts_add_date_label));
      timeInputLabel.setText(getString(R.string.archive_breasts_add_time_label));
      amountInputLabel.setText(getString(R.string.archive_breasts_add_amount_label));
      // The watcher is already attached, so this setText re-derives amount from its own displayed
      // value.
      amountInput.setText(String.valueOf(amount / 60f), BufferType.NORMAL);
      // The left or right choice is only shown for breast feeds; OK reads the left button's state.
      RadioGroup breastSelector = (RadioGroup) view.findViewById(R.id.care_breast_selector);
      breastSelector.setVisibility(View.VISIBLE);
      break;
    case TYPE_NAPPIE:
      amount = 1;
      // The watcher is added before the initial setText, so amount is re-read from the "1" shown.
      amountInput.addTextChangedListener(new NappieAndBumpAmountChangeListener());

      dateInputLabel.setText(getString(R.string.archive_nappies_add_date_label));
      timeInputLabel.setText(getString(R.string.archive_nappies_add_time_label));
      amountInputLabel.setText(getString(R.string.archive_nappies_add_amount_label));
      amountInput.setText(String.valueOf(amount), BufferType.NORMAL);
      break;
    case TYPE_BUMP:
      amount = 1;
      amountInput.addTextChangedListener(new NappieAndBumpAmountChangeListener());

      dateInputLabel.setText(getString(R.string.archive_bumps_add_date_label));
      timeInputLabel.setText(getString(R.string.archive_bumps_add_time_label));
      amountInputLabel.setText(getString(R.string.archive_bumps_add_amount_label));
      amountInput.setText(String.valueOf(amount), BufferType.NORMAL);
      break;
    }

    final Button cancelButton = (Button) view.findViewById(R.id.button_cancel);
    final Button okButton = (Button) view.findViewById(R.id.button_ok);
    // Both buttons are tinted with the same stage colours as the rest of the screen.
    UIUtils.setStagedButtonColors(getActivity(), stageIndex, cancelButton);
    UIUtils.setStagedButtonColors(getActivity(), stageIndex, okButton);

    cancelButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        // A cancel reports no data; the fragment is popped whether or not a callback is set.
        if (callback != null) {
          callback.onFragmentResult(Activity.RESULT_CANCELED, null);
        }
        fragmentController.popBackStackImmediate();
      }
    });

    okButton.setOnClickListener(new OnClickListener() {
      // Looked up once when the listener is built, from the inflated view of this form.
      private final RadioButton leftBreastButton = (RadioButton) view.findViewById(R.id.button_left);

      @Override
      public void onClick(View view) {
        // OK works as "next" until the amount field has focus. A press moves date to time, then
        // time to amount, and only a press while the amount field is focused saves. If none of the
        // three has focus, the press does nothing.
        if (dateInput.isFocused()) {
          timeInput.requestFocus();
        } else if (timeInput.isFocused()) {
          amountInput.requestFocus();
        } else if (amountInput.isFocused()) {
          ListEntity entity = null;
          switch (type) {
          case TYPE_BOTTLE:
            entity = new BottleFeedingEntity(-1, userDate.getTime(), amount);
            break;
          case TYPE_BREAST:
            // Any state other than the left button being checked, including neither button
            // checked, records the right side.
            final BreastFeeding.Choice choice = leftBreastButton.isChecked() ? BreastFeeding.LEFT : BreastFeeding.RIGHT;
            // The side is stored as the ordinal of the choice rather than the choice itself.
            entity = new BreastFeedingEntity(-1, userDate.getTime(), amount, choice.ordinal());
            break;
          case TYPE_NAPPIE:
            entity = new NappieEntity(fragmentController, -1, userDate.getTime(), amount);
            break;
          case TYPE_BUMP:
            entity = new BumpEntity(fragmentController, -1, userDate.getTime(), amount);
            break;
          }

          final Bundle data = new Bundle();
          // The entity is passed as a Serializable under the key the caller reads from
          // ArchiveType.
          data.putSerializable(ArchiveType.EXTRA_RESULT, entity);

          if (callback != null) {
            callback.onFragmentResult(Activity.RESULT_OK, data);
          }

          fragmentController.popBackStackImmediate();
        }
      }
    });

    // Starting with the date field focused shows the date picker first and begins the OK step
    // sequence at date.
    dateInput.requestFocus();

    return view;
  }

  /**
   * Only the hour and minute of the formatter's own calendar are set, and its short time style
   * follows the device locale.
   */
  private String makeTimeString(int hourOfDay, int minute) {
    final DateFormat formatter = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
    final Calendar cal = formatter.getCalendar();
    cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
    cal.set(Calendar.MINUTE, minute);
    return formatter.format(cal.getTime());
  }

  /**
   * A new short, locale-dependent date formatter is made on every call, and its calendar is set to
   * the given day. The month is zero-based, as Calendar expects.
   */
  private String makeDateString(int year, int monthOfYear, int dayOfMonth) {
    final DateFormat formatter = SimpleDateFormat.getDateInstance(SimpleDateFormat.SHORT);
    final Calendar cal = formatter.getCalendar();
    cal.set(Calendar.YEAR, year);
    cal.set(Calendar.MONTH, monthOfYear);
    cal.set(Calendar.DATE, dayOfMonth);
    return formatter.format(cal.getTime());
  }

  @Override
  public int getLayoutId() {
    return R.layout.archive_add_layout;
  }

  @Override
  public String getTitleString() {
    // Relies on type having been set in onCreate; every ArchiveType handled by the form has an
    // entry in TITLE_TEXT_IDS.
    return getString(TITLE_TEXT_IDS.get(type));
  }

  /**
   * Must be called before the user presses a button for the result to reach anyone.
   */
  public void setCallback(FragmentResultCallback callback) {
    this.callback = callback;
  }

  /**
   * Shared by nappie and bump entries: whole-number parsing with the same rules as the breast
   * watcher, where empty text keeps the old amount and bad text sets it to 0.
   */
  private class NappieAndBumpAmountChangeListener implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
      try {
        if (!TextUtils.isEmpty(charSequence)) {
          amount = Integer.parseInt(charSequence.toString());
        }
      } catch (NumberFormatException ex) {
        amount = 0;
      }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
  }
}
