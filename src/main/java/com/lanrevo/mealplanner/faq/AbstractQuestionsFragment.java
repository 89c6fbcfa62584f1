/*
 * Base for the two question screens that share a two-tab header. After the base class creates the
 * view, initTabs marks the selected tab from tabState, sets both tab labels and their text size,
 * and makes each tab report its index to the callback. Subclasses set tabState before their view
 * is created, and the owner supplies the callback through setCallback.
 */
package com.lanrevo.mealplanner.faq;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrevo.mealplanner.NestleBaseFragment;
import com.lanrevo.mealplanner.library.R;

public abstract class AbstractQuestionsFragment extends NestleBaseFragment {
    /**
     * Not null-checked on click, so a tab tap before setCallback has been called throws.
     */
    protected QuestionsPagerFragment.ViewPagerCallback callback;
    /**
     * Null is treated like SECOND_TAB_SELECTED, since initTabs only checks for the first tab.
     */
    protected TabState tabState;

    protected enum TabState {
        FIRST_TAB_SELECTED, SECOND_TAB_SELECTED
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        //init tab change behaviour
        initTabs(view);

        return view;
    }

    public void setCallback(QuestionsPagerFragment.ViewPagerCallback callback) {
        this.callback = callback;
    }

    private void initTabs(View view) {
        //init tab state indicators
        View tabsViewGroup = view.findViewById(R.id.tabs_layout);
        if (tabState == TabState.FIRST_TAB_SELECTED) {
            tabsViewGroup.findViewById(R.id.tab_first_selected_indicator).setVisibility(View.VISIBLE);
            tabsViewGroup.findViewById(R.id.tab_second_selected_indicator).setVisibility(View.GONE);
        } else {
            tabsViewGroup.findViewById(R.id.tab_first_selected_indicator).setVisibility(View.GONE);
            tabsViewGroup.findViewById(R.id.tab_second_selected_indicator).setVisibility(View.VISIBLE);
        }

        TextView firstTabText = (TextView) tabsViewGroup.findViewById(R.id.first_tab_name);
        TextView secondTabText = (TextView) tabsViewGroup.findViewById(R.id.second_tab_name);

        //init text
        firstTabText.setText(getString(R.string.questions_tab_nestle_service));
        secondTabText.setText(getString(R.string.questions_tab_faq));

        // getDimension gives pixels, so the size is set in pixels.
        firstTabText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.questions_tab_title_text_size));
        secondTabText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.questions_tab_title_text_size));

        //Set onClick listeners
        tabsViewGroup.findViewById(R.id.first_tab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tab indices are 0 for the first tab and 1 for the second.
                callback.onChooseTab(0);
            }
        });
        tabsViewGroup.findViewById(R.id.second_tab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onChooseTab(1);
            }
        });
    }
}
