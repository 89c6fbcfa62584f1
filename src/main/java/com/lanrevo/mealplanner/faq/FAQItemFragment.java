/*
 * Shows the question, answer and caution text of one FAQ of the current country, chosen by an id
 * passed in the arguments. onCreateView installs a back-key handler on the shared fragment
 * controller, then looks the FAQ up and fills the layout, or pops itself when nothing matches.
 */
package com.lanrevo.mealplanner.faq;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrevo.mealplanner.NestleBaseFragment;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.backend.bean.Country;
import com.lanrevo.mealplanner.content.utils.CountryUtils;
import com.lanrevo.mealplanner.fragment_control_interfaces.OnKeyEventListener;
import com.lanrevo.mealplanner.library.R;

public class FAQItemFragment extends NestleBaseFragment {

    public static final String EXTRA_FAQ_ID = "FAQ.ID";


    /**
     * The bundle should hold EXTRA_FAQ_ID as an int; FAQListFragment builds it that way.
     */
    public static FAQItemFragment instantiate(Bundle args) {
        FAQItemFragment fragment = new FAQItemFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Returns 0 when no arguments were set, and getInt also gives 0 when the key is missing.
     */
    public int getFaqId() {
        Bundle args = getArguments();
        return (args == null) ? 0 : args.getInt(EXTRA_FAQ_ID);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, container, savedInstanceState);

        // Registered on the shared controller, so it replaces any listener set earlier and stays
        // until another fragment sets its own.
        fragmentController.setOnKeyEventListener(new OnKeyEventListener() {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                // Back pops the stack at once and reports whether a pop happened; any other key is
                // not consumed.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return fragmentController.popBackStackImmediate();
                }

                return false;
            }
        });

        int faqId = getFaqId();
        Country country = BackendData.getData().getCountry();
        // The id comes from the tag set in FAQListFragment. If no FAQ of the current country
        // matches it, including id 0, the answer is not shown and the fragment pops itself once
        // the transaction that is creating it has finished.
        Country.FAQ faq = CountryUtils.getFaqById(country, faqId);
        if (faq != null) {
            ((TextView) layout.findViewById(R.id.title)).setText(faq.getQuestion());
            ((TextView) layout.findViewById(R.id.text)).setText(faq.getAnswer());

            //init bad_text field
            ((TextView) layout.findViewById(R.id.caution)).setText(country.getCmsBadText());
        } else {
            fragmentController.popBackStack();
        }
        return layout;
    }


    @Override
    protected void initStageColorBackground(View root) {
        initStageColorBackground(root, 0);
    }


    @Override
    public int getLayoutId() {
        return R.layout.faq_answer;
    }


    @Override
    public String getTitleString() {
        return getString(R.string.faq_title);
    }

}
