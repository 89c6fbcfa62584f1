/*
 * Shows an info page whose layout, title and optional body text all come from the argument bundle
 * built by the caller, as GrowingFragment's footer links do. Both ids are read once in onCreate
 * and returned by the getLayoutId and getTitleString overrides.
 */
package com.lanrevo.mealplanner.growing;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrevo.mealplanner.NestleBaseFragment;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.utils.UIUtils;

public class InfoFragment extends NestleBaseFragment {
    /**
     * Argument keys the caller fills before instantiate.
     */
    public static final String EXTRA_TITLE_ID = "Info.TitleID";
    public static final String EXTRA_LAYOUT_ID = "Info.LayoutID";
    public static final String EXTRA_TEXT = "Info.Text";

    private int titleID;
    private int layoutID;

    public static InfoFragment instantiate(Bundle args) {
        InfoFragment fragment = new InfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public int getTitleId() {
        Bundle args = getArguments();
        // Missing arguments or key give 0.
        return args == null ? 0 : args.getInt(EXTRA_TITLE_ID);
    }

    /**
     * Reads the given fragment's arguments; onCreate passes this.
     */
    public int getLayoutId(InfoFragment fragment) {
        Bundle args = fragment.getArguments();
        return args == null ? 0 : args.getInt(EXTRA_LAYOUT_ID);
    }

    public String getText() {
        Bundle args = getArguments();
        return args == null ? null : args.getString(EXTRA_TEXT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so both fields are already set if the base class asks for
        // the layout or title during its own creation.
        titleID = getTitleId();
        layoutID = getLayoutId(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater, container, savedInstanceState);
        String infoText = getText();
        // Without text, the view keeps whatever the layout defines; R.id.text is only looked up
        // when text is present.
        if (null != infoText) {
            TextView text = (TextView) contentView.findViewById(R.id.text);
            text.setText(infoText);
        }
        ImageView logoNestle = (ImageView) contentView.findViewById(R.id.logo1);
        // The logo is set only when the chosen layout contains logo1.
        if (null != logoNestle) {
            UIUtils.setDefaultLogoDrawable(getActivity(), logoNestle);
        }
        return contentView;
    }

    @Override
    public int getLayoutId() {
        return layoutID;
    }

    @Override
    public String getTitleString() {
        return getString(titleID);
    }
}
