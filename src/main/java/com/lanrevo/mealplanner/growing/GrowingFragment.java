/*
 * Builds the growth screen for the current child: rows for the daily recommendation, a feeding row
 * chosen by stage and feeding type, and one row per DYK category that has an article. An
 * IllustrativeAdapter renders these rows into a plain LinearLayout, and a footer with two info
 * links follows them. A row click opens that row's fragment class with the child in its arguments.
 * onCreateView may disable the today's-menu row and start a food update. A local broadcast
 * receiver, registered only between onResume and onPause, enables the row again once that update
 * reports success.
 */
package com.lanrevo.mealplanner.growing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.lanrevo.mealplanner.ChildFragment;
import com.lanrevo.mealplanner.adapter.IllustrativeAdapter;
import com.lanrevo.mealplanner.adapter.IllustrativeItem;
import com.lanrevo.mealplanner.care.BottlesFragment;
import com.lanrevo.mealplanner.care.BreastFragment;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.backend.bean.Country;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.content.utils.CountryUtils;
import com.lanrevo.mealplanner.content.utils.FoodUtils;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.meals.TodayMenuFragment;
import com.lanrevo.mealplanner.utils.FragmentInstantiateMethodInvoker;
import com.lanrevo.mealplanner.utils.UIUtils;
import com.lanrevo.mealplanner.widget.ChildCardView;

import java.util.ArrayList;
import java.util.List;

public class GrowingFragment extends ChildFragment {
    private ChildCardView mChildCardView;

    private IllustrativeAdapter mAdapter;

    /**
     * Stays null unless the child is past the newborn stage and has_products is set. The receiver
     * then does nothing, which also keeps it away from a null mAdapter when onCreateView had no
     * child.
     */
    private IllustrativeItem mTodayMenuItem;
    /**
     * Only the food-update action reaches the receiver.
     */
    private final IntentFilter mUpdateFilter = new IntentFilter(BackendData.ACTION_UPDATE_FOOD);
    private final BroadcastReceiver mUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The screen must have a menu row (newborns have none), the broadcast must report
            // success and the food data must now be ready.
            if (mTodayMenuItem != null && BackendData.isSuccessful(intent) && FoodUtils.isReadyForRecipesAndMenus()) {
                mTodayMenuItem.setEnabled(true);
                mAdapter.notifyDataSetChanged();
                // No list shows the adapter, so its row is bound again by hand.
                ViewGroup listItems = (ViewGroup) getView().findViewById(R.id.growing_items_container);
                // Rows were added to the container in adapter order, with the footer last, so the
                // adapter position is also the container's child index. The existing row view is
                // passed for reuse. For example, if the menu row sits at position 1, child 1 is
                // bound again with its enabled state.
                int position = mAdapter.getPosition(mTodayMenuItem);
                mAdapter.getView(position, listItems.getChildAt(position), listItems);
            }
        }
    };

    /**
     * Callers pass the bundle that becomes the fragment's arguments.
     */
    public static GrowingFragment instantiate(Bundle args) {
        GrowingFragment fragment = new GrowingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater, container, savedInstanceState);
        // Without a child the layout is returned bare: no rows, no adapter, no footer.
        if (null != child) {
            Country country = BackendData.getData().getCountry();
            // The stage matched to this child decides the newborn branch and supplies the DYK
            // categories below.
            Country.Stage stage = CountryUtils.getStageDescription(country.getStages(), child);
            mChildCardView = (ChildCardView) contentView.findViewById(R.id.child_card);
            ArrayList<IllustrativeItem> items = new ArrayList<IllustrativeItem>();
            // This row is always added first, so the list is never empty and the recommendation is
            // at position 0.
            items.add(new IllustrativeItem(DNRFragment.class, R.drawable.growing_strong_menu_scales, getString(R.string.growing_strong_daily_recommendation), country.getAqrNewborn().getTitle()));
            if (stage.isNewborn()) {
                // Nursing or mixed feeding gets the breast row. Any other feeding value, including
                // null, falls through to bottles.
                if (Child.Feeding.NURSING == child.getFeeding() || Child.Feeding.MIXED == child.getFeeding()) {
                    items.add(new IllustrativeItem(BreastFragment.class, R.drawable.growing_strong_icon_breast, getString(R.string.growing_strong_feeding_breast), null));
                }
                else {
                    items.add(new IllustrativeItem(BottlesFragment.class, R.drawable.picto_bottle_small, getString(R.string.growing_strong_feeding_bottles), null));
                }
            }
            else {
                if (getResources().getBoolean(R.bool.has_products)) {
                    Country.Meal meal = CountryUtils.getMeal(country);
                    // A missing meal is formatted as an empty name rather than skipping the row.
                    mTodayMenuItem = new IllustrativeItem(TodayMenuFragment.class, R.drawable.growing_strong_icon_breast, getString(R.string.growing_strong_feeding_menu_today), getString(R.string.growing_strong_feeding_menu_today_fmt,
                            meal == null ? "" : meal.getName()));
                    items.add(mTodayMenuItem);
                    // When food data is not ready, the row is shown disabled and a food update
                    // starts. mUpdateReceiver enables the row if that update's success broadcast
                    // arrives while the fragment is resumed.
                    if (!FoodUtils.isReadyForRecipesAndMenus()) {
                        mTodayMenuItem.setEnabled(false);
                        BackendData.startUpdate(BackendData.ACTION_UPDATE_FOOD);
                    }
                }
            }
            List<Country.DykCategory> categories = stage.getDykCategories();
            final String defaultDykCategoryName = getString(R.string.growing_strong_dyk_newborn_title);
            // The tag is the category's index in the stage list, not the row position. Categories
            // with no random article are skipped, so tags can have gaps; for example, categories 0
            // and 2 give rows tagged 0 and 2.
            for(int i = 0, size = categories.size(); i < size; i++) {
                Country.DykCategory category = categories.get(i);
                Country.Article article = CountryUtils.getRandomDykArticle(category);
                if (null != article) {
                    String categoryName = category.getCategoryName();
                    // An empty category name falls back to the newborn DYK title.
                    if(TextUtils.isEmpty(categoryName)) {
                        categoryName = defaultDykCategoryName;
                    }
                    // The recipes icon is used when the name contains the menu string; all other
                    // categories get the information icon.
                    if (categoryName.contains(getString(R.string.growing_strong_menu))) {
                        items.add(new IllustrativeItem(DYKFragment.class, R.drawable.icon_nav_recipes, categoryName, article.getTitle()).setTag(Integer.valueOf(i)));
                    }
                    else {
                        items.add(new IllustrativeItem(DYKFragment.class, R.drawable.icon_information, categoryName, article.getTitle()).setTag(Integer.valueOf(i)));
                    }
                }
            }
            mAdapter = new IllustrativeAdapter(getActivity(), R.layout.growing_item, R.id.icon, R.id.title, R.id.text, items, false);
            mAdapter.setDefaultIconID(UIUtils.getDefaultIconDrawableId(getActivity()));

            // Inflated without a parent; its layout params are set just before it is appended
            // after the rows.
            LinearLayout growingFooter = (LinearLayout)inflater.inflate(R.layout.growing_footer, null);
            initBottomLogo(growingFooter);
            Button linkInfoSanitary = (Button) growingFooter.findViewById(R.id.link1);
            Button linkInfoLegal = (Button) growingFooter.findViewById(R.id.link2);
            UIUtils.setStagedButtonColors(getActivity(), stageIndex, linkInfoSanitary);
            UIUtils.setStagedButtonColors(getActivity(), stageIndex, linkInfoLegal);

            // Each link is hidden when its title or its text is empty. The values are held in
            // finals for the click listeners.
            final String textSanitary = getString(R.string.info_title_dietary_guidelines);
            final String textLegal = getString(R.string.info_title_legal_notice);
            final String info = getString(R.string.info_sanitary_statement_who);
            final String disclaimer = country.getLegalText();
            final String textgood = country.getCmsGoodText();
            final String textbad = country.getCmsBadText();

            if (TextUtils.isEmpty(textSanitary) || TextUtils.isEmpty(info)) {
                linkInfoSanitary.setVisibility(View.GONE);
            }
            else {
                linkInfoSanitary.setText(textSanitary);
                linkInfoSanitary.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getGaTracker().tagScreen("/info/sanitary");
                        Bundle args = new Bundle();
                        args.putInt(InfoFragment.EXTRA_LAYOUT_ID, R.layout.info_dietary_guidelines);
                        args.putInt(InfoFragment.EXTRA_TITLE_ID, R.string.info_title_dietary_guidelines);
                        // Only NURSING gets the good text. Mixed and any other feeding get the bad
                        // text.
                        if (Child.Feeding.NURSING == child.getFeeding()) {
                            args.putString(InfoFragment.EXTRA_TEXT, textgood);
                        }
                        else {
                            args.putString(InfoFragment.EXTRA_TEXT, textbad);
                        }
                        fragmentController.addFragmentToStack(InfoFragment.instantiate(args), null);
                    }
                });
            }

            if (TextUtils.isEmpty(textLegal) || TextUtils.isEmpty(disclaimer)) {
                linkInfoLegal.setVisibility(View.GONE);
            }
            else {
                linkInfoLegal.setText(textLegal);
                linkInfoLegal.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getGaTracker().tagScreen("/info/disclaimer");
                        Bundle args = new Bundle();
                        args.putInt(InfoFragment.EXTRA_TITLE_ID, R.string.info_title_legal_notice);
                        args.putInt(InfoFragment.EXTRA_LAYOUT_ID, R.layout.info_legal_notice);
                        args.putString(InfoFragment.EXTRA_TEXT, disclaimer);
                        fragmentController.addFragmentToStack(InfoFragment.instantiate(args), null);
                    }
                });
            }

            LinearLayout listItems = (LinearLayout)contentView.findViewById(R.id.growing_items_container);
            // Every row gets the same fixed height and shares one params object.
            int height = getResources().getDimensionPixelSize(R.dimen.generic_list_item_height);
            LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
            final int count = mAdapter.getCount();
            for (int i = 0; i < count; i++) {
                // The listener fetches the item from the adapter at click time, so it sees the
                // current enabled state and tag.
                final int position = i;
                View v = mAdapter.getView(position, null, listItems);
                v.setLayoutParams(vlp);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IllustrativeItem item = mAdapter.getItem(position);
                        Object tag = item.getTag();
                        // Every target fragment receives the child in its arguments.
                        Bundle args = Child.put(null, child);
                        if (null != tag && tag instanceof Integer) {
                            args.putInt(DYKFragment.EXTRA_CATEGORY, ((Integer) tag).intValue());
                            // The tracked screen number is one-based. For example, tag 0 is tagged
                            // as "/growing/dyk/1".
                            String tagString = "/growing/dyk/" + String.valueOf(((Integer)tag).intValue() + 1);
                            getGaTracker().tagScreen(tagString);
                        }
                        // Only DNR and DYK rows are tagged here; feeding and menu rows open
                        // untracked.
                        if (item.getClazz() == DNRFragment.class) {
                            getGaTracker().tagScreen("/growing/dnr");
                        }
                        ChildFragment fragment = (ChildFragment)FragmentInstantiateMethodInvoker.invoke(item.getClazz(), args);
                        fragmentController.addFragmentToStack(fragment, null);
                    }
                });
                // The last row hides its divider, so no line sits directly above the footer.
                if (position == (count - 1)) {
                    v.findViewById(R.id.item_divider).setVisibility(View.GONE);
                }
                listItems.addView(v);
            }
            // Weight 1 lets the footer take the remaining height of the container.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            growingFooter.setLayoutParams(lp);
            listItems.addView(growingFooter);
        }
        return contentView;
    }
    
    @Override
    public int getLayoutId() {
        return R.layout.growing_strong;
    }

    @Override
    public String getTitleString() {
        return getString(R.string.growing_strong_title);
    }

    @Override
    public void onResume() {
        super.onResume();

        getGaTracker().tagScreen("/growing");

        // We support dynamic updates of available items on backend update event.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateReceiver, mUpdateFilter);

        // The tagline is reapplied on every resume. A null stage or tagline leaves the card as it
        // was.
        Country country = BackendData.getData().getCountry();
        Country.Stage stage = CountryUtils.getStageDescription(country.getStages(), child);
        if(null != stage) {
            Country.BabyTagLine tag = stage.getBabyTagLine();
            if (tag != null) {
                // Any sex other than MALE gets the girl text.
                boolean isBoy = Child.Sex.MALE == child.getSex();
                String tagLine = isBoy ? tag.getBoy() : tag.getGirl();
                mChildCardView.setAttributes(child);
                mChildCardView.changeComment(tagLine);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with the registration in onResume, so the receiver only runs while the fragment
        // is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateReceiver);
    }
}
