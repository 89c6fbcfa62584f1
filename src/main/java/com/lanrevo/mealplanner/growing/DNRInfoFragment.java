/*
 * Shows one detail page built from four argument values: an icon resource id, a title, an optional
 * caution and a text. Each getter reads its value back from the arguments bundle, and onCreateView
 * fills the layout from them. DNRFragment writes these values under the EXTRA_ keys.
 */
package com.lanrevo.mealplanner.growing;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrevo.mealplanner.NestleBaseFragment;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.utils.UIUtils;

public class DNRInfoFragment extends NestleBaseFragment {
    /**
     * Bundle keys that DNRFragment's click handler fills and the getters below read.
     */
    public static final String EXTRA_ICON_ID = "DNRInfo.IconID";
    public static final String EXTRA_TITLE = "DNRInfo.Title";
    public static final String EXTRA_CAUTION = "DNRInfo.Caution";
    public static final String EXTRA_TEXT = "DNRInfo.Text";

    public static DNRInfoFragment instantiate(Bundle extras) {
        DNRInfoFragment f = new DNRInfoFragment();

        f.setArguments(extras);

        return f;
    }

    public int getIconID() {
        Bundle extras = getArguments();

        // Gives 0 both without arguments and when the key is absent, since Bundle.getInt defaults
        // to 0.
        return extras == null ? 0 : extras.getInt(EXTRA_ICON_ID);
    }

    public String getTitle() {
        Bundle extras = getArguments();

        return extras == null ? null : extras.getString(EXTRA_TITLE);
    }

    public String getCaution() {
        Bundle extras = getArguments();

        return extras == null ? null : extras.getString(EXTRA_CAUTION);
    }

    public String getText() {
        Bundle extras = getArguments();

        return extras == null ? null : extras.getString(EXTRA_TEXT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        int iconID = getIconID();

        int tintColor = getResources().getColor(R.color.common_title_text_color);

        String title = getTitle();
        String caution = getCaution();
        String text = getText();

        ImageView icon = (ImageView) v.findViewById(R.id.icon);

        TextView titleView = (TextView) v.findViewById(R.id.title);
        TextView cautionView = (TextView) v.findViewById(R.id.caution);
        TextView textView = (TextView) v.findViewById(R.id.text);

        // The default drawable is set first and then replaced by the argument's icon below.
        UIUtils.setDefaultDrawable(getActivity(), icon);

        UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, (TextView) v.findViewById(R.id.title));

        icon.setImageResource(iconID);
        // SRC_ATOP keeps the icon's shape but paints it in the title text colour.
        icon.setColorFilter(new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP));

        titleView.setText(title);

        // The caution view is shown only for a non-empty caution; otherwise its visibility is left
        // as the layout defines it. Among DNRFragment's rows, only milk passes one.
        if (!TextUtils.isEmpty(caution)) {
            cautionView.setVisibility(View.VISIBLE);
            cautionView.setText(caution);
        }

        textView.setText(text);

        return v;
    }

    @Override
    public int getLayoutId() {
        return R.layout.dnr_info;
    }

    @Override
    public String getTitleString() {
        return getString(R.string.growing_strong_daily_recommendation);
    }
}
