/*
 * Builds the daily recommendation screen for the child's current stage from the country data in
 * BackendData: a column of illustrated rows, then a footer text that takes the remaining height.
 * For a newborn stage, the rows come from the country's newborn data, filtered by the child's
 * feeding mode. For other stages they come from the stage's food requirements, and tapping one
 * opens a DNRInfoFragment. onCreate must run before the view callbacks because it sets country and
 * stage, which they all read. When feeding is not nursing, onViewCreated adds a hidden popup over
 * the root. onStart slides it up for newborn stages, and a tap or the back key slides it away,
 * with isPopupVisible tracking which applies.
 */
package com.lanrevo.mealplanner.growing;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrevo.mealplanner.ChildFragment;
import com.lanrevo.mealplanner.adapter.IllustrativeAdapter;
import com.lanrevo.mealplanner.adapter.IllustrativeItem;
import com.lanrevo.mealplanner.content.backend.BackendData;
import com.lanrevo.mealplanner.content.backend.bean.Country;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.content.utils.CountryUtils;
import com.lanrevo.mealplanner.fragment_control_interfaces.OnKeyEventListener;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.utils.FragmentInstantiateMethodInvoker;
import com.lanrevo.mealplanner.utils.UIUtils;
import com.lanrevo.mealplanner.widget.ChildCardView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DNRFragment extends ChildFragment {
    /**
     * Icon resource per food type, used for requirement rows in onCreateView; a type without an
     * entry looks up as null.
     */
    private static final HashMap<Country.Food.Type, Integer> FOOD_TYPE_ICON_ID =
            new HashMap<Country.Food.Type, Integer>();

    static {
        FOOD_TYPE_ICON_ID.put(Country.Food.Type.MILK, R.drawable.aqr_template_milk);
        FOOD_TYPE_ICON_ID.put(Country.Food.Type.CEREAL, R.drawable.aqr_template_cereal);
        FOOD_TYPE_ICON_ID.put(Country.Food.Type.VEGETABLE, R.drawable.aqr_template_vegetable);
        FOOD_TYPE_ICON_ID.put(Country.Food.Type.DAIRY_PRODUCTS, R.drawable.aqr_template_dairy_products);
        FOOD_TYPE_ICON_ID.put(Country.Food.Type.MEAT_FISH, R.drawable.aqr_template_meat_fish);
        FOOD_TYPE_ICON_ID.put(Country.Food.Type.FRUIT, R.drawable.aqr_template_fruit);
    }

    /**
     * The extras become the fragment's arguments, which Android keeps across fragment recreation.
     */
    public static DNRFragment instantiate(Bundle extras) {
        DNRFragment f = new DNRFragment();

        f.setArguments(extras);

        return f;
    }

    private ChildCardView childCardView;

    /**
     * Created only in onViewCreated when feeding is not nursing, so it stays null for nursing
     * children; showPopup and closePopup dereference it.
     */
    private ViewGroup feedingPopup;

    /**
     * Set by showPopup and cleared by closePopup; the back key listener consumes the key only
     * while this is true.
     */
    private boolean isPopupVisible = false;
    private Country country;
    private Country.Stage stage;

    private int textColor;

    /**
     * Slide duration in milliseconds for both opening and closing the popup.
     */
    private static final int POPUP_TRANSITION = 500;
    /**
     * Milliseconds between onStart and the popup appearing.
     */
    private static final int POPUP_DELAY = 200;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Country and stage are read once here; onCreateView, onViewCreated, onStart and onResume
        // all depend on them being set.
        country = BackendData.getData().getCountry();
        stage = CountryUtils.getStageDescription(country.getStages(), child);
        // Color.parseColor throws IllegalArgumentException if the stage's color string is not a
        // recognised colour format.
        textColor = Color.parseColor(stage.getColors().getTitleButtonColor());

        // While the popup shows, back closes it and is consumed (true); otherwise false leaves the
        // key unhandled here.
        fragmentController.setOnKeyEventListener(new OnKeyEventListener() {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && isPopupVisible) {
                    closePopup();
                    return true;
                }

                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without a parent; it is attached only after every row, so it always ends the
        // column.
        ViewGroup footer = (ViewGroup) View.inflate(getActivity(), R.layout.dnr_main_footer, null);

        TextView footerText = (TextView) footer.findViewById(R.id.text);

        childCardView = (ChildCardView) v.findViewById(R.id.child_card);

        ArrayList<IllustrativeItem> illustrativeItems = new ArrayList<IllustrativeItem>();

        // Feeding selects the newborn rows: NURSING adds only the feeding row, FORMULA adds one
        // bottle row per cell, and MIXED adds both, e.g. 1 + 3 rows for three cells. With no
        // newborn data, no rows are added and the footer keeps its inflated text.
        if (stage.isNewborn()) {
            Country.AqrNewborn aqrNewBorn = country.getAqrNewborn();
            if (aqrNewBorn != null) {
                if (Child.Feeding.NURSING == child.getFeeding() ||
                        Child.Feeding.MIXED == child.getFeeding()) {
                    String aqrTitle = aqrNewBorn.getTitle();
                    // Newborn rows carry a null class, so the click handler below ignores taps on
                    // them.
                    illustrativeItems.add(new IllustrativeItem(null, R.drawable.picto_feed_small, aqrNewBorn.getBottles(), null, aqrTitle));
                }
                if (Child.Feeding.FORMULA == child.getFeeding() ||
                        Child.Feeding.MIXED == child.getFeeding()) {
                    List<Country.Cell> cells = aqrNewBorn.getCells();
                    if (cells != null && !cells.isEmpty()) {
                        for (Country.Cell item : cells) {
                            illustrativeItems.add(new IllustrativeItem(null, R.drawable.picto_bottle_small, item.getBottles(), null, item.getText()));
                        }
                    }
                }
                footerText.setText(aqrNewBorn.getText());
            }
        } else {
            // Each requirement row carries DNRInfoFragment as its class and the food type as its
            // tag; the click handler reads both.
            Country.AQR aqr = stage.getRequirements();
            if (aqr != null) {
                List<Country.Food> foods = aqr.getFoods();
                if (foods != null && !foods.isEmpty()) {
                    for (Country.Food item : foods) {
                        illustrativeItems.add(
                                new IllustrativeItem(DNRInfoFragment.class,
                                        FOOD_TYPE_ICON_ID.get(item.getType()),
                                        item.getTitle(),
                                        item.getContent())
                                        .setTag(item.getType()));
                    }
                }
            }
            footerText.setText(country.getCmsBadText());
        }

        // The adapter serves only as a row view factory here; every row is built at once into a
        // LinearLayout rather than a scrolling list.
        final IllustrativeAdapter adapter = new IllustrativeAdapter(
                getActivity(),
                R.layout.growing_item,
                0,
                R.id.icon,
                R.id.quantity,
                R.id.title,
                R.id.text,
                illustrativeItems,
                stage.isNewborn());

        LinearLayout listContainer = (LinearLayout) v.findViewById(R.id.growing_items_container);

        // Newborn rows wrap their content; requirement rows all get the fixed generic list item
        // height.
        final int itemHeight = stage.isNewborn() ?
                ViewGroup.LayoutParams.WRAP_CONTENT :
                getResources().getDimensionPixelSize(R.dimen.generic_list_item_height);

        for (int i = 0; i < adapter.getCount(); i++) {
            // Copied into a final local so each click listener keeps its own row index.
            final int position = i;

            View view = adapter.getView(position, null, listContainer);
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IllustrativeItem item = adapter.getItem(position);

                    // Only rows with a class open a detail page, which rules out newborn rows.
                    if (item != null && item.getClazz() != null) {
                        String caution = null;
                        // Only the milk row passes the country's getCmsBadText() as a caution;
                        // other rows pass null, which DNRInfoFragment leaves hidden.
                        if (Country.Food.Type.MILK.equals(item.getTag())) {
                            caution = country.getCmsBadText();
                        }

                        Bundle args = new Bundle();
                        args.putInt(DNRInfoFragment.EXTRA_ICON_ID, item.getIconID());
                        args.putString(DNRInfoFragment.EXTRA_TITLE, item.getTitle());
                        args.putString(DNRInfoFragment.EXTRA_CAUTION, caution);
                        args.putString(DNRInfoFragment.EXTRA_TEXT, item.getText());

                        // The cast holds because every row with a class was built with
                        // DNRInfoFragment above.
                        DNRInfoFragment f = (DNRInfoFragment) FragmentInstantiateMethodInvoker.invoke(
                                item.getClazz(), args);

                        fragmentController.addFragmentToStack(f, null);
                    }
                }
            });

            // Only the last row hides its divider, e.g. position 2 of three rows.
            if (position == adapter.getCount() - 1) {
                view.findViewById(R.id.item_divider).setVisibility(View.GONE);
            }

            listContainer.addView(view);
        }

        // Weight 1 with MATCH_PARENT lets the footer absorb whatever space the rows leave in the
        // container.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1);

        footer.setLayoutParams(params);

        listContainer.addView(footer);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The same not-nursing condition guards onStart's use of feedingPopup, so it is never
        // shown uninitialised.
        if (Child.Feeding.NURSING != child.getFeeding()) {
            feedingPopup = (ViewGroup) getLayoutInflater(null).inflate(R.layout.feeding_popup, null);

            feedingPopup.setBackgroundDrawable(UIUtils.getStagedBackground(getActivity(), stageIndex));

            TextView text = (TextView) feedingPopup.findViewById(R.id.text);
            text.setText(country.getCmsBadText());

            feedingPopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closePopup();
                }
            });

            // Added as the root's last child so it draws above the screen content, then hidden
            // until showPopup.
            root.addView(feedingPopup, root.getChildCount());

            feedingPopup.setVisibility(View.GONE);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.growing_strong;
    }

    @Override
    public String getTitleString() {
        return getString(R.string.growing_strong_daily_recommendation);
    }

    @Override
    public void onStart() {
        super.onStart();

        // This condition implies the not-nursing case of onViewCreated, so feedingPopup exists
        // here.
        if (stage.isNewborn() && Child.Feeding.NURSING != child.getFeeding()) {
            feedingPopup.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Not once the screen has been left within the delay; onStart posts again.
                    if (isResumed()) {
                        showPopup();
                    }
                }
            }, POPUP_DELAY);
        }
    }

    /**
     * Does nothing when the title string is empty; otherwise it retitles the screen, marks the
     * popup visible and slides it in.
     */
    private void showPopup() {
        String titleText = getString(R.string.info_sanitary_statement_title_dnr);
        if (!TextUtils.isEmpty(titleText)) {
            setTitleText(getString(R.string.info_sanitary_statement_title_dnr));

            isPopupVisible = true;

            // Starts one root height below its place and moves to 0; with a 1200 px root it rises
            // 1200 px over 500 ms.
            Animation anim = new TranslateAnimation(0f, 0f, root.getHeight(), 0f);
            anim.setFillAfter(true);
            anim.setDuration(POPUP_TRANSITION);
            feedingPopup.setVisibility(View.VISIBLE);
            feedingPopup.startAnimation(anim);
        }
    }

    /**
     * Mirrors showPopup: it restores the screen title, clears the flag and slides the popup down
     * before removing it from root.
     */
    private void closePopup() {
        String titleText = getString(R.string.growing_strong_daily_recommendation);
        if (!TextUtils.isEmpty(titleText)) {
            setTitleText(getString(R.string.growing_strong_daily_recommendation));

            isPopupVisible = false;

            // Moves from the popup's top offset down by the root height, taking it fully off
            // screen.
            Animation anim = new TranslateAnimation(0f, 0f, feedingPopup.getTop(), root.getHeight());
            anim.setFillAfter(true);
            anim.setDuration(POPUP_TRANSITION);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Dropping the click listener at the start stops taps during the slide from
                    // calling closePopup again.
                    feedingPopup.setOnClickListener(null);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Removal is posted to run after the animation callback returns rather than
                    // changing root's children inside it.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            root.removeView(feedingPopup);
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            feedingPopup.startAnimation(anim);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (stage != null) {
            Country.BabyTagLine tagLine = stage.getBabyTagLine();
            if (tagLine != null) {
                // MALE gets the boy line; every other sex value gets the girl line.
                String comment = Child.Sex.MALE == child.getSex() ? tagLine.getBoy() : tagLine.getGirl();
                childCardView.setAttributes(child);
                childCardView.changeComment(comment);
            }
        }

        // Tracked on every resume, so returning to this screen counts again.
        getAnalyticsHelper().trackGrowingDnr();
    }
}
