/*
 * Shows a child's archive as up to four tabbed panes (bottle, breast, nappies, bumps) stacked in
 * one FrameLayout, with only the chosen pane visible. onCreateView works out the starting type,
 * builds the panes and registers each button and pane pair in tabInfos. onResume refreshes every
 * chart and applies the selection through selectTab. onSaveInstanceState and onStop write the
 * selection back out. Tab clicks, the back key and the edit and share menu items all act on the
 * pane of selectedType.
 */
package com.lanrevo.mealplanner.care.archive;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lanrevo.mealplanner.NestleBaseFragment;
import com.lanrevo.mealplanner.care.archive.tabs.BottlePane;
import com.lanrevo.mealplanner.care.archive.tabs.BreastPane;
import com.lanrevo.mealplanner.care.archive.tabs.BumpPane;
import com.lanrevo.mealplanner.care.archive.tabs.NappiesTab;
import com.lanrevo.mealplanner.care.archive.tabs.TabPane;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.dialogs.AlertDialogFragment;
import com.lanrevo.mealplanner.fragment_control_interfaces.OnKeyEventListener;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.utils.IntentUtils;
import com.lanrevo.mealplanner.utils.UIUtils;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

public class ArchiveFragment extends NestleBaseFragment {
    public static final String FRAGMENT_NAME = "Nestle.Archive";

    private FrameLayout tabContent;
    private Child child;
    private boolean showChart;

    /**
     * Pairs a tab button with the pane it shows; the button's selected state and the pane's
     * visibility are switched together by selectTab.
     */
    private static class TabInfo {
        public ViewGroup button;
        public TabPane pane;

        public TabInfo(ViewGroup button, TabPane pane) {
            this.button = button;
            this.pane = pane;
        }
    }

    /**
     * EnumMap iterates in the enum's declaration order. It holds only the tabs whose button was
     * found in the layout, so it may have fewer than four entries.
     */
    private final Map<ArchiveType, TabInfo> tabInfos = new EnumMap<ArchiveType, TabInfo>(ArchiveType.class);
    /**
     * Null when nothing is selected, or when selectTab was asked for a type that has no tab.
     */
    private ArchiveType selectedType;

    public static ArchiveFragment instantiate(Bundle bundle) {
        final ArchiveFragment f = new ArchiveFragment();

        f.setArguments(bundle);

        return f;
    }

    public Child getChild() {
        return Child.get(getArguments());
    }

    /**
     * Falls back in order. If saved state exists, only it is read and the arguments are skipped;
     * otherwise the arguments are read. Then the stored preference is tried, then bottle. For
     * example, a saved bundle holding -1 gives null, so the preference decides.
     */
    public ArchiveType getArchiveType(Bundle savedInstanceState) {
        ArchiveType result = savedInstanceState != null ? ArchiveType.getType(savedInstanceState) : ArchiveType.getType(getArguments());
        if (result == null) {
            result = ArchiveType.getType(getPreferences());
        }
        if (result == null) {
            result = ArchiveType.TYPE_BOTTLE;
        }
        return result;
    }

    private SharedPreferences getPreferences() {
        return getActivity().getSharedPreferences(FRAGMENT_NAME, Activity.MODE_PRIVATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        child = getChild();
    }

    @Override
    protected int getDesiredOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resolved before the views exist; it is only applied to buttons and panes later, when
        // onResume calls selectTab.
        selectedType = getArchiveType(savedInstanceState);

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        showChart = getResources().getBoolean(R.bool.chart_show);

        // Must be found before the addTab calls below, which add each pane to this container.
        tabContent = (FrameLayout) rootView.findViewById(R.id.care_tab);

        final ViewGroup buttonBottles = (ViewGroup) rootView.findViewById(R.id.button_bottles);
        final ViewGroup buttonBreasts = (ViewGroup) rootView.findViewById(R.id.button_breasts);
        final ViewGroup buttonNappies = (ViewGroup) rootView.findViewById(R.id.button_nappies);
        final ViewGroup buttonBumps = (ViewGroup) rootView.findViewById(R.id.button_bumps);

        final TabPane paneBottles = new BottlePane(this, child);
        final TabPane paneBreasts = new BreastPane(this, child);
        final TabPane paneNappies = new NappiesTab(this, child);
        final TabPane paneBumps = new BumpPane(this, child);

        // Colours follow the inherited stageIndex; a button missing from this layout is skipped.
        initTabsColors(buttonBottles, buttonBreasts, buttonNappies, buttonBumps);

        addTab(ArchiveType.TYPE_BOTTLE, buttonBottles, paneBottles);
        addTab(ArchiveType.TYPE_BREAST, buttonBreasts, paneBreasts);
        addTab(ArchiveType.TYPE_NAPPIE, buttonNappies, paneNappies);
        addTab(ArchiveType.TYPE_BUMP, buttonBumps, paneBumps);

        // Disable edit mode on back button press
        fragmentController.setOnKeyEventListener(new OnKeyEventListener() {
            // Consumes the back key only when the selected pane is in edit mode. Edit mode is
            // turned off and the event is not passed on, so back leaves the screen only once
            // editing is off.
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                boolean result = false;

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    TabInfo ti = selectedType == null ? null : tabInfos.get(selectedType);

                    if (ti != null && ti.pane.isEditEnabled()) {
                        ti.pane.setEditEnabled(false);
                        result = true;
                    }
                }

                return result;
            }
        });

        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Only records the type; the buttons and panes do not change until selectTab runs, for
     * instance on the next onResume.
     */
    public void setSelectedType(ArchiveType type) {
        selectedType = type;
    }

    private void initTabsColors(ViewGroup buttonBottles, ViewGroup buttonBreasts, ViewGroup buttonNappies, ViewGroup buttonBumps) {
        if (buttonBottles != null) {
            UIUtils.setStagedArchiveTabsBackgroundSelector(getActivity(), stageIndex, buttonBottles.findViewById(R.id.bottles_tab_selected_indicator));
            ((TextView) buttonBottles.findViewById(R.id.bottles_tab_name)).setTextColor(UIUtils.getStagedIntenseColor(getActivity(), stageIndex));
        }

        if (buttonBreasts != null) {
            UIUtils.setStagedArchiveTabsBackgroundSelector(getActivity(), stageIndex, buttonBreasts.findViewById(R.id.breasts_tab_selected_indicator));
            ((TextView) buttonBreasts.findViewById(R.id.breasts_tab_name)).setTextColor(UIUtils.getStagedIntenseColor(getActivity(), stageIndex));
        }
        if (buttonNappies != null) {
            UIUtils.setStagedArchiveTabsBackgroundSelector(getActivity(), stageIndex, buttonNappies.findViewById(R.id.nappies_tab_selected_indicator));
            ((TextView) buttonNappies.findViewById(R.id.nappies_tab_name)).setTextColor(UIUtils.getStagedIntenseColor(getActivity(), stageIndex));
        }
        if (buttonBumps != null) {
            UIUtils.setStagedArchiveTabsBackgroundSelector(getActivity(), stageIndex, buttonBumps.findViewById(R.id.bumps_tab_selected_indicator));
            ((TextView) buttonBumps.findViewById(R.id.bumps_tab_name)).setTextColor(UIUtils.getStagedIntenseColor(getActivity(), stageIndex));
        }
    }


    /**
     * Clears selectedType first and sets it again only if the type has an entry in tabInfos.
     * Asking for a tab that was never added therefore leaves every pane hidden and selectedType
     * null.
     */
    private void selectTab(ArchiveType type) {
        selectedType = null;
        boolean selected;
        final Set<Map.Entry<ArchiveType, TabInfo>> entrySet = tabInfos.entrySet();
        for (Map.Entry<ArchiveType, TabInfo> entry : entrySet) {
            selected = type == entry.getKey();

            TabInfo ti = entry.getValue();

            ti.button.setSelected(selected);
            ti.pane.setVisibility(selected ? View.VISIBLE : View.GONE);

            if (selected) {
                selectedType = type;
            }
        }

        // The entry whose pane is brought to the top of the FrameLayout's drawing order below.
        TabInfo selectedTabInfo = selectedType == null ? null : tabInfos.get(selectedType);


        // With charts shown, the bumps tab also selects the nappies tab
        if (type == ArchiveType.TYPE_BUMP && showChart) {
            // The bumps button and pane stay selected and visible as well. selectedType stays
            // bumps, so the saved and stored tab is the one chosen; the nappies pane is brought to
            // front. This requires a nappies tab whenever charts are shown and the bumps tab is
            // chosen.
            selectedTabInfo = tabInfos.get(ArchiveType.TYPE_NAPPIE);
            selectedTabInfo.button.setSelected(true);
            selectedTabInfo.pane.setVisibility(View.VISIBLE);

        }

        if (selectedTabInfo != null) {
            // In a FrameLayout the last child is drawn on top, so this puts the chosen pane above
            // any other visible pane, such as bumps under nappies.
            tabContent.bringChildToFront(selectedTabInfo.pane);
        }

    }

    private void addTab(final ArchiveType type, ViewGroup tabButton, final TabPane pane) {
        // A null button or pane adds no tab at all, so the click listener and container entry
        // exist only for complete pairs.
        if (pane != null && tabButton != null) {
            final TabInfo ti = new TabInfo(tabButton, pane);
            tabInfos.put(type, ti);

            // Panes are stacked in tabContent in the order addTab is called; visibility and
            // bringChildToFront decide which one is seen.
            tabContent.addView(pane);

            ti.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The screen name ends in "view" in portrait and "graph" otherwise. For
                    // example, the nappies tab clicked in landscape tags "/monitoring/poop/graph".
                    boolean isPortrait = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                    String screenName = null;
                    switch (type) {
                        case TYPE_BOTTLE:
                            screenName = "/monitoring/bottle/" + (isPortrait ? "view" : "graph");
                            getGaTracker().tagScreen(screenName);
                            break;
                        case TYPE_NAPPIE:
                            screenName = "/monitoring/poop/" + (isPortrait ? "view" : "graph");
                            getGaTracker().tagScreen(screenName);
                            break;
                        case TYPE_BREAST:
                            screenName = "/monitoring/breast/" + (isPortrait ? "view" : "graph");
                            getGaTracker().tagScreen(screenName);
                            break;
                        case TYPE_BUMP:
                            screenName = "/monitoring/bumps/" + (isPortrait ? "view" : "graph");
                            getGaTracker().tagScreen(screenName);
                            break;
                        default:
                            break;
                    }
                    selectTab(type);
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the ordinal, or -1 when nothing is selected, so getArchiveType falls back to
        // preferences on restore.
        ArchiveType.putType(outState, selectedType);
    }

    @Override
    public void onResume() {
        super.onResume();

        getGaTracker().tagScreen("/monitoring");

        final Set<Map.Entry<ArchiveType, TabInfo>> entrySet = tabInfos.entrySet();
        for (Map.Entry<ArchiveType, TabInfo> entry : entrySet) {
            TabInfo ti = entry.getValue();
            // Every pane's chart is refreshed, not only the visible one, so a later tab switch
            // shows current data.
            ti.pane.refreshChart();
        }

        // A null selection becomes bottle. Each case re-applies its own type, so the views match
        // selectedType after every resume.
        switch (selectedType != null ? selectedType : ArchiveType.TYPE_BOTTLE) {
            case TYPE_BOTTLE:
                selectTab(ArchiveType.TYPE_BOTTLE);
                break;
            case TYPE_BREAST:
                selectTab(ArchiveType.TYPE_BREAST);
                break;
            case TYPE_BUMP:
                selectTab(ArchiveType.TYPE_BUMP);
                break;
            case TYPE_NAPPIE:
                selectTab(ArchiveType.TYPE_NAPPIE);
                break;
            default:
                selectTab(ArchiveType.TYPE_BOTTLE);
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Persists the last tab so a later instance without saved state or an argument type opens
        // on it.
        ArchiveType.putType(getPreferences(), selectedType);
    }

    @Override
    public int getLayoutId() {
        return R.layout.archive_layout;
    }

    @Override
    public String getTitleString() {
        return getString(R.string.button_archive);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.generic_edit, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Share is offered only in portrait; in any other orientation the item is both disabled
        // and hidden.
        boolean enabled = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        menu.findItem(R.id.button_share).setEnabled(enabled).setVisible(enabled);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        final int id = item.getItemId();
        // Both edit and share report the item as handled even when no pane is selected and nothing
        // happens.
        if (id == R.id.button_edit) {
            TabInfo ti = selectedType == null ? null : tabInfos.get(selectedType);
            if (ti != null) {
                ti.pane.toggleEdit();
            }
            result = true;
        } else if (id == R.id.button_share) {
            TabInfo ti = selectedType == null ? null : tabInfos.get(selectedType);

            if (ti != null) {
                // The email carries the child's name, the selected pane's message text and a
                // screenshot of its chart, and is started as a new activity.
                getGaTracker().sendEvent("share", "email", null, null);

                String childName = child.getName();
                String chartName = ti.pane.getMessageText();
                Bitmap chart = ti.pane.getChartScreenShot();

                startActivity(IntentUtils.getStartEmail(childName, chartName, chart));
            }

            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Shows an OK and Cancel dialog titled with the archive button text. It is placed in the child
     * fragment manager, so it belongs to this fragment rather than the activity.
     */
    public void showAlertDialogFragment(final String alertMessage,
                                        DialogInterface.OnClickListener onPositiveButtonClickListener,
                                        DialogInterface.OnClickListener onNegativeButtonClickListener) {
        AlertDialogFragment alert = AlertDialogFragment.newInstance(
                getString(R.string.button_archive),
                alertMessage,
                R.string.button_ok,
                R.string.button_cancel);
        alert.setOnPositiveClickListener(onPositiveButtonClickListener);
        alert.setOnNegativeClickListener(onNegativeButtonClickListener);

        alert.show(getChildFragmentManager(), AlertDialogFragment.TAG);
    }
}
