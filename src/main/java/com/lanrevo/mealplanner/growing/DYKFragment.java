/*
 * Lists the articles of one stage category chosen by index from the arguments. The stage comes
 * from the child and the country data in BackendData. When the index matches no category, any
 * registered callback gets a cancelled result and the fragment pops itself. Otherwise the screen
 * title becomes the category name, and each article becomes a title-and-text row. setCallback must
 * be called before onCreateView for that failure result to reach anyone.
 */
package com.lanrevo.mealplanner.growing;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lanrevo.mealplanner.ChildFragment;
import com.lanrevo.mealplanner.adapter.IllustrativeAdapter;
import com.lanrevo.mealplanner.adapter.IllustrativeItem;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.backend.bean.Country;
import com.lanrevo.mealplanner.content.utils.CountryUtils;
import com.lanrevo.mealplanner.fragment_control_interfaces.FragmentResultCallback;
import com.lanrevo.mealplanner.library.R;

import java.util.ArrayList;
import java.util.List;

public class DYKFragment extends ChildFragment {
    /**
     * Argument key for the category index read by getCategoryIndex.
     */
    public static final String EXTRA_CATEGORY = "DYK.Category";

    public static DYKFragment instantiate(Bundle extras) {
        DYKFragment f = new DYKFragment();

        f.setArguments(extras);

        return f;
    }

    public int getCategoryIndex() {
        Bundle extras = getArguments();

        // Falls back to index 0 when there are no arguments or the key is absent.
        return extras == null ? 0 : extras.getInt(EXTRA_CATEGORY);
    }

    /**
     * Used only on the unknown-category path.
     */
    private FragmentResultCallback callback;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Without a child, the layout is returned with no title change, no list and no analytics.
        if (child != null) {
            int index = getCategoryIndex();

            Country country = BackendData.getData().getCountry();
            Country.Stage stage = CountryUtils.getStageDescription(country.getStages(), child);

            Country.DykCategory dykCategory = CountryUtils.getDykCategoryByIndex(stage, index);

            // An unknown category reports result 0 with no data to any callback, then removes this
            // fragment once the transaction that is creating it has finished.
            if (dykCategory == null) {
                if (callback != null) {
                    callback.onFragmentResult(Activity.RESULT_CANCELED, null);
                }
                fragmentController.popBackStack();
            } else {
                // The category name becomes the screen title, replacing getTitleString's null.
                String categoryName = dykCategory.getCategoryName();
                // An empty or null name falls back to the newborn title string.
                if(TextUtils.isEmpty(categoryName)) {
                    categoryName = getString(R.string.growing_strong_dyk_newborn_title);
                }

                setTitleText(categoryName);

                ArrayList<IllustrativeItem> items = new ArrayList<IllustrativeItem>();

                List<Country.Article> articles = dykCategory.getArticles();

                for (Country.Article article : articles) {
                    items.add(new IllustrativeItem(article.getTitle(), article.getContent()));
                }

                ListView list = (ListView) v.findViewById(R.id.list);
                // A transparent selector keeps rows from highlighting when touched.
                list.setSelector(new ColorDrawable(Color.TRANSPARENT));
                list.setAdapter(new IllustrativeAdapter(getActivity(), R.layout.growing_article_item, 0, R.id.title, R.id.text, items, true));
                
                // Tracked only when a category was found, with the same index used for the lookup.
                getAnalyticsHelper().trackGrowingDykCategory(index);
            }
        }

        return v;
    }

    @Override
    public int getLayoutId() {
        return R.layout.generic_list_layout;
    }

    @Override
    public String getTitleString() {
        // Null here because onCreateView sets the title from the category.
        return null;
    }
    
    /**
     * Must be set before onCreateView runs, because that is the only place the callback is
     * invoked.
     */
    public void setCallback(FragmentResultCallback callback) {
        this.callback = callback;
    }
}
