/*
 * Lets the user pick a child's birth date with a date picker and returns it as epoch milliseconds
 * through a result callback. onCreate turns the date from the arguments into a calendar at local
 * midnight. onCreateView seeds the picker from that calendar and mirrors every change into it and
 * into a text preview. The confirm button hands the value back only when it lies before the
 * current time. The calendar is shared by all three steps, so onCreate must run before the view is
 * built, and the preview exists only after onCreateView.
 */
package com.lanrevo.mealplanner.profile.child;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.generic.android.utils.DateUtils;
import com.generic.android.utils.NotificationUtils;
import com.lanrevo.mealplanner.NestleBaseFragment;
import com.lanrevo.mealplanner.fragment_control_interfaces.FragmentResultCallback;
import com.lanrevo.mealplanner.library.R;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class EditBirthDateFragment extends NestleBaseFragment {

    /**
     * Used as both the argument key and the result key; the value is milliseconds since the epoch.
     */
    static final String EXTRA_BIRTH_DATE = "Profile.Child.BirthDate";

    private TextView preview;
    private GregorianCalendar birthDate;

    private FragmentResultCallback callback;

    public static EditBirthDateFragment instantiate(Bundle arguments) {
        EditBirthDateFragment editBirthDateFragment = new EditBirthDateFragment();
        editBirthDateFragment.setArguments(arguments);
        return editBirthDateFragment;
    }

    public long getDate() {
        Bundle arguments = getArguments();
        // With no arguments or no stored value the date is 0, the epoch instant.
        return arguments == null ? 0 : arguments.getLong(EXTRA_BIRTH_DATE);
    }

    @Override
    @SuppressWarnings({"ConstantConditions", "deprecation"})
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long date = getDate();

        birthDate = new GregorianCalendar();
        birthDate.setTimeInMillis(date);
        // Clearing the time fields keeps only the calendar day in the default time zone; for
        // example 14:35:20.123 becomes 00:00:00.000 of the same day. setDate later changes only
        // year, month and day, so the value stays at midnight.
        birthDate.set(Calendar.HOUR_OF_DAY, 0);
        birthDate.set(Calendar.MINUTE, 0);
        birthDate.set(Calendar.SECOND, 0);
        birthDate.set(Calendar.MILLISECOND, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        DatePicker picker = (DatePicker) view.findViewById(R.id.input_date_picker);
        preview = (TextView) view.findViewById(R.id.profile_date);
        Button confirm = (Button) view.findViewById(R.id.button_ok);

        // Calendar and DatePicker both count months from 0, so the month passes through unchanged.
        picker.init(birthDate.get(Calendar.YEAR), birthDate.get(Calendar.MONTH), birthDate.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker datePicker, int year, int month, int dayOfMonth) {
                setDate(year, month, dayOfMonth);
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long now = System.currentTimeMillis();
                long result = birthDate.getTimeInMillis();

                // Only a strictly earlier instant is accepted. Because the stored value is
                // midnight, today's date passes, while any later day is refused with a toast and
                // the screen stays open.
                if (result < now) {
                    Bundle data = new Bundle();
                    data.putLong(EXTRA_BIRTH_DATE, result);
                    if (callback != null) callback.onFragmentResult(Activity.RESULT_OK, data);
                    fragmentController.popBackStackImmediate();
                } else {
                    NotificationUtils.toast(R.string.profile_child_birth_date_incorrect);
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the preview from the calendar each time the screen shows; preview is assigned
        // in onCreateView, which runs before onResume.
        showDate();
    }

    @Override
    public int getLayoutId() {
        return R.layout.profile_child_edit_birth_date;
    }

    @Override
    public String getTitleString() {
        return getString(R.string.profile_child_birth_date);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        int id = item.getItemId();

        if (id == android.R.id.home) {
            handled = true;
            boolean success = fragmentController.popBackStackImmediate();
            // Falls back to the home screen when there is nothing to pop.
            if (!success) startHomeScreen();
        }

        return handled;
    }

    @Override
    protected void initStageColorBackground(View view) {
        initStageColorBackground(view, 0);
    }

    private void setDate(int year, int month, int dayOfMonth) {
        birthDate.set(Calendar.YEAR, year);
        birthDate.set(Calendar.MONTH, month);
        birthDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        showDate();
    }

    private void showDate() {
        preview.setText(DateUtils.getShortFormat().format(birthDate.getTime()));
    }

    public void setCallback(FragmentResultCallback callback) {
        this.callback = callback;
    }
}
