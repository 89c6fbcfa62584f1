package com.lanrevo.mealplanner.profile.parent;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanrevo.mealplanner.NestleBaseFragment;
import com.lanrevo.mealplanner.library.R;

/**
 * Static help on push notifications, shown alone in HelpNotificationActivity; Back closes the
 * activity, so there is no up button and no overflow menu.
 */
public class HelpNotificationFragment extends NestleBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setHasOptionsMenu(false);
        return view;
    }

    @Override
    protected void initActionBar(boolean enabledUpButton) {
        super.initActionBar(false);
    }

    @Override
    public int getLayoutId() {
        return R.layout.help_notification;
    }

    @Override
    public String getTitleString() {
        return getString(R.string.help_notification_title);
    }
}
