/*
 * Hosts a two-page ViewPager whose pages are the service hotline and the FAQ list. Each onResume
 * builds a new adapter on the child fragment manager, adds both pages with a callback that lets a
 * page ask for a tab, and restores the page last selected. currentPage is written by the
 * page-change listener and read on the next resume, which is how the selection survives a pause
 * and resume of this fragment.
 */
package com.lanrevo.mealplanner.faq;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.lanrevo.mealplanner.NestleBaseFragment;
import com.lanrevo.mealplanner.library.R;

import java.util.ArrayList;
import java.util.List;

public class QuestionsPagerFragment extends NestleBaseFragment {

    /**
     * The page count that toggle wraps around; it must match the number of tabs added in onResume.
     */
    private static final int PAGE_AMOUNT = 2;
    private QuestionsPagerAdapter questionsPagerAdapter;
    private ViewPager questionsViewPager;
    /**
     * Index of the selected page, kept across onResume calls; it starts on the first page.
     */
    private int currentPage = 0;

    public static QuestionsPagerFragment instantiate() {
        return new QuestionsPagerFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        questionsViewPager = (ViewPager) getView().findViewById(R.id.faq_view_pager);
        questionsPagerAdapter = new QuestionsPagerAdapter(getChildFragmentManager());
        questionsPagerAdapter.clear();
//        here we add our 2 tabs: hotline and FAQ
        addTab(new NestleServiceFragment());
        addTab(new FAQListFragment());
        questionsViewPager.setAdapter(questionsPagerAdapter);
        // Restores the page recorded by onPageSelected before the last pause.
        questionsViewPager.setCurrentItem(currentPage);

        questionsViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
//                unused
            }

            @Override
            public void onPageSelected(int position) {
//                track current page for the restore state
                currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
//                unused
            }
        });
    }

    /**
     * Tab ids are compared with ViewPager page indices, so they must follow the same 0-based order
     * as the addTab calls.
     */
    private void addTab(AbstractQuestionsFragment fragment) {
        fragment.setCallback(new ViewPagerCallback() {


            @Override
            public void onChooseTab(int tabId) {
                // A request for the page already shown is ignored; with two pages, a single toggle
                // reaches the other one.
                if (tabId != questionsViewPager.getCurrentItem()) {
                    toggle();
                }
            }
        });
        questionsPagerAdapter.addTab(fragment);
    }

    private void toggle() {
        // Moves to the next page and wraps: with PAGE_AMOUNT 2, page 0 goes to 1 and page 1 goes
        // back to 0.
        questionsViewPager.setCurrentItem((questionsViewPager.getCurrentItem() + 1) % PAGE_AMOUNT);
    }

    @Override
    public int getLayoutId() {
        return R.layout.faq_pager;
    }

    @Override
    public String getTitleString() {
        return getString(R.string.faq_action_bar_title);
    }

    @Override
    protected void initStageColorBackground(View view) {
        initStageColorBackground(view, 0);
    }

    /**
     * Serves pages from an in-memory list; position indexes straight into it, so getItem is valid
     * only from 0 to getCount minus 1.
     */
    private class QuestionsPagerAdapter extends FragmentPagerAdapter {
        private List<AbstractQuestionsFragment> fragmentList = new ArrayList<AbstractQuestionsFragment>(PAGE_AMOUNT);

        public QuestionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void addTab(AbstractQuestionsFragment fragment) {
            fragmentList.add(fragment);
        }

        public void clear() {
            fragmentList.clear();
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }
    }

    public interface ViewPagerCallback {
        public void onChooseTab(int tabId);
    }
}
