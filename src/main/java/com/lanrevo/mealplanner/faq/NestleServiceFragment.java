/*
 * Shows the service hotline tab: a contact button that opens a confirmation dialog and then the
 * phone dialer, and a callback button, each enabled only inside a configured weekly window of days
 * and hours. onCreateView reads the feature flags and window bounds from resources and wires the
 * buttons. onResume starts a self-rescheduling Runnable on a Handler that recomputes the enabled
 * state and then waits until the next window boundary, and onPause cancels it. The flags and
 * bounds are fields shared by these steps, so onCreateView must have run before the check is
 * posted.
 */
package com.lanrevo.mealplanner.faq;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.generic.android.utils.DateUtils;
import com.lanrevo.mealplanner.dialogs.AlertDialogFragment;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.utils.UIUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class NestleServiceFragment extends AbstractQuestionsFragment {
    /**
     * Request code passed with the dial Intent so onActivityResult can tell that result apart from
     * others reaching this fragment.
     */
    private static final int CALL_CODE = 1;
    private static final int DAYS_IN_WEEK = 7;
    private static final int HOURS_IN_DAY = 24;
    /**
     * Created along with the fragment, so it posts to the Looper of the thread that constructed
     * it; updateServiceHours touches views, so that must be the UI thread.
     */
    private final Handler handler = new Handler();
    private final Runnable serviceHoursCheck = new Runnable() {
        @Override
        public void run() {
            // Gets the delay in milliseconds until the next window start or end, so the loop wakes
            // only when the enabled state can change.
            long nextUpdateTimeout = updateServiceHours();
            // Reposts itself, keeping the loop alive until onPause removes it; without this the
            // buttons would keep the state computed at the last resume.
            handler.postDelayed(this, nextUpdateTimeout);
        }
    };
    private ViewGroup buttonContact, buttonCallback;
    private String phoneNumber;
    /**
     * Hours on a 24-hour clock: minHour is inclusive and maxHour exclusive, as compared in
     * updateServiceHours.
     */
    private int minHour, maxHour;
    /**
     * Both bounds are inclusive and use the numbering returned by
     * DateUtils.getDayOfWeekUsToStandard; they are compared as plain integers, so minDay must not
     * exceed maxDay for any day to count.
     */
    private int minDay, maxDay;
    /**
     * Read from resources in onCreateView; together with hasCallback it decides whether a click
     * listener is attached and whether the hours check runs at all.
     */
    private boolean hasContact;
    private boolean hasCallback;

    public static NestleServiceFragment instantiate(Bundle arguments) {
        return new NestleServiceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabState = TabState.FIRST_TAB_SELECTED;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getAnalyticsHelper().trackHomeService();
        View view = super.onCreateView(inflater, container, savedInstanceState);
        phoneNumber = getString(R.string.phone_contact_number);
        buttonContact = (ViewGroup) view.findViewById(R.id.button_contact);
        buttonCallback = (ViewGroup) view.findViewById(R.id.button_callback);
        TextView textContact = (TextView) buttonContact.findViewById(R.id.title);
        TextView textCallback = (TextView) buttonCallback.findViewById(R.id.title);
        UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, textContact);
        UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, textCallback);

        Resources resources = getResources();
        hasContact = resources.getBoolean(R.bool.has_phone_contact);
        hasCallback = resources.getBoolean(R.bool.has_phone_callback);
        // The bounds are needed only when some button can be enabled; the same flag test guards
        // posting the check in onResume, so the bounds are never read while still unset.
        if (hasContact || hasCallback) {
            minDay = resources.getInteger(R.integer.phone_contact_min_day);
            maxDay = resources.getInteger(R.integer.phone_contact_max_day);
            minHour = resources.getInteger(R.integer.phone_contact_min_hour);
            maxHour = resources.getInteger(R.integer.phone_contact_max_hour);
        }
        if (hasContact) {
            buttonContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds a call/cancel confirmation that shows the number; dialing starts only
                    // from the positive button.
                    AlertDialogFragment dialog = AlertDialogFragment
                            .newInstance(getString(R.string.service_title),
                                    getString(R.string.service_dialog_fmt, phoneNumber),
                                    R.string.button_call, R.string.button_cancel);
                    dialog.setOnPositiveClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getGaTracker().sendEvent("tel", "call", null, null);
                            getAnalyticsHelper().trackServiceCall();
                            // ACTION_DIAL opens the dialer with the number filled in rather than
                            // placing the call; its result comes back to onActivityResult under
                            // CALL_CODE.
                            startActivityForResult(new Intent(Intent.ACTION_DIAL,
                                            Uri.parse("tel:" + phoneNumber)),
                                    CALL_CODE);
                        }
                    });
                    // Shown through the child fragment manager so the dialog is tied to this
                    // fragment rather than the activity.
                    dialog.show(getChildFragmentManager(), AlertDialogFragment.TAG);
                }
            });
        }
        if (hasCallback) {
            buttonCallback.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // TODO: how we call them back?
                }
            });
        }
        // Without the blue bear flag, both buttons get a background without padding and are laid
        // out full width with side and top margins of nestle_request_call_button_offset and no
        // bottom margin.
        if (!resources.getBoolean(R.bool.has_blue_bear)) {
            buttonCallback.setBackgroundResource(R.drawable.background_special_without_paddings);
            buttonContact.setBackgroundResource(R.drawable.background_special_without_paddings);
            // One LayoutParams object is shared by both buttons, so changing it later would affect
            // both.
            LinearLayout.LayoutParams buttonsLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int requestOffset = resources.getDimensionPixelSize(R.dimen.nestle_request_call_button_offset);
            buttonsLayoutParams.setMargins(requestOffset, requestOffset, requestOffset, 0);
            buttonCallback.setLayoutParams(buttonsLayoutParams);
            buttonContact.setLayoutParams(buttonsLayoutParams);
            int standardOffset = resources.getDimensionPixelSize(R.dimen.standard_offset);


            LinearLayout.LayoutParams requestCallTextLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            requestCallTextLayoutParams.setMargins(0, 0, standardOffset, 0);
            textCallback.setLayoutParams(requestCallTextLayoutParams);
            // Weight 1 lets the contact title take the remaining width of its row; its left margin
            // mirrors the right margin given to the callback title.
            TableLayout.LayoutParams callTextLayoutParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            callTextLayoutParams.setMargins(standardOffset, 0, 0, 0);
            textContact.setLayoutParams(callTextLayoutParams);
        }
        return view;
    }

    private long updateServiceHours() {
        // A fresh calendar holds the current local time; it is moved forward to the next boundary,
        // and the difference from now is the returned delay.
        GregorianCalendar calendar = new GregorianCalendar();
        long now = calendar.getTimeInMillis();
        int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        // Converted so that currentDay uses the same numbering as minDay and maxDay.
        currentDay = DateUtils.getDayOfWeekUsToStandard(currentDay);

        boolean isServiceDays;
        if ((currentDay >= minDay) && (currentDay <= maxDay))
            isServiceDays = true;
        else
            isServiceDays = false;

        boolean isServiceHours;
        // Example with minHour 9 and maxHour 18: 9:00 through 17:59 count as service hours, 18:00
        // does not.
        if ((currentHour >= minHour) && (currentHour < maxHour))
            isServiceHours = true;
        else
            isServiceHours = false;

        // Inside the window each button follows its flag, so a button turned off in resources
        // stays disabled. Example: at 14:30 with maxHour 18, adding 4 hours gives 18:30, and
        // zeroing the minutes below gives 18:00.
        if (isServiceDays && isServiceHours) {
            buttonContact.setEnabled(hasContact);
            buttonCallback.setEnabled(hasCallback);
            // calculate how much till end of the work time
            calendar.add(Calendar.HOUR_OF_DAY, maxHour - currentHour);
        } else {
            // calculate how much till start of the work time
            buttonContact.setEnabled(false);
            buttonCallback.setEnabled(false);
            // On a service day before minHour, or after maxHour on a day that is not the last
            // one, the wait is until minHour today or minHour tomorrow. Example: at 20:10 with
            // minHour 9, adding 9 + 24 - 20 = 13 hours gives 9:10 the next day, which becomes 9:00
            // once the minutes are zeroed.
            if (isServiceDays && (currentDay != maxDay || currentHour < minHour)) {
                // Example before opening with minHour 9: at 7:40, adding 2 hours gives 9:40, which
                // becomes 9:00 once the minutes are zeroed.
                if (currentHour < minHour)
                    calendar.add(Calendar.HOUR_OF_DAY, minHour - currentHour);
                else if (currentHour >= maxHour)
                    calendar.add(Calendar.HOUR_OF_DAY, minHour + HOURS_IN_DAY - currentHour);
            } else {
                // Reached on a day outside the window, or after hours on maxDay. Example with
                // minDay 1 and maxDay 5: on day 6 it adds 1 + 7 - 6 = 2 days, after hours on day 5
                // it adds 3 days, and the hour is then set to minHour.
                if (currentDay < minDay)
                    calendar.add(Calendar.DAY_OF_WEEK, minDay - currentDay);
                else if (currentDay >= maxDay)
                    calendar.add(Calendar.DAY_OF_WEEK, minDay + DAYS_IN_WEEK - currentDay);
                calendar.set(Calendar.HOUR_OF_DAY, minHour);
            }
        }
        // Snaps the target to the whole hour, so the delay ends at the boundary and not at the
        // same minute past it; milliseconds are left as they are.
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis() - now;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Sends a second analytics event only when the dialer activity returns RESULT_OK.
        if (requestCode == CALL_CODE && resultCode == Activity.RESULT_OK) {
            getGaTracker().sendEvent("tel", "callback", null, null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getGaTracker().tagScreen("/info/hotline");
        if (hasContact || hasCallback) {
            // Posted without delay so the buttons get their state at once on resume; the Runnable
            // then reschedules itself.
            handler.post(serviceHoursCheck);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (hasContact || hasCallback) {
            // Drops the pending post so the loop does not run while paused; onResume starts it
            // again.
            handler.removeCallbacks(serviceHoursCheck);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.home_service;
    }

    @Override
    public String getTitleString() {
        return getString(R.string.service_title);
    }

    @Override
    protected void initStageColorBackground(View view) {
        initStageColorBackground(view, 0);
    }
}
