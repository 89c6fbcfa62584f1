/*
 * Archive entry for a bottle feeding. amount holds the bottle amount, which is shown through a
 * format string in a styled TextView and returned unchanged by valueOf; fillView sets the view's
 * text from toString.
 */
package com.lanrevo.mealplanner.care.archive.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.utils.UIUtils;

import java.util.Date;

public class BottleFeedingEntity extends ListEntity {

    public BottleFeedingEntity() {

    }

    public BottleFeedingEntity(long id, Date date, int amount) {
        // add is fixed at 0 because bottle entries carry no second value.
        super(id, date, amount, 0);
    }

    @Override
    public String toString(Context context) {
        return context.getString(R.string.care_bottles_new_amount_fmt, amount);
    }

    @Override
    public float valueOf() {
        return amount;
    }

    @Override
    public View getView(Context context) {
        TextView view = (TextView)View.inflate(context, R.layout.archive_list_item_text, null);
        UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, view);
        return view;
    }

    @Override
    public void fillView(View view) {
        ((TextView)view).setText(toString(view.getContext()));
    }
}
