/*
 * Archive entry for a breast feeding: amount holds the duration and add holds the index of the
 * breast choice. toString joins the formatted duration with the choice's label string. valueOf
 * divides the duration by 60, so 90 gives 1.5. The inner view is a styled TextView filled from
 * toString.
 */
package com.lanrevo.mealplanner.care.archive.adapters;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.generic.android.utils.DateUtils;
import com.lanrevo.mealplanner.content.local.bean.BreastFeeding;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.utils.UIUtils;

import java.util.Date;

public class BreastFeedingEntity extends ListEntity {

    public BreastFeedingEntity() {

    }

    public BreastFeedingEntity(long id, Date date, int duration, int breast) {
        super(id, date, duration, breast);
    }

    @Override
    public String toString(Context context) {
        String amountString = DateUtils.formatDuration(amount);
        // add must be a value that BreastFeeding.Choice.get accepts; it comes from the breast
        // constructor argument or from setAdd.
        String breastString = context.getString(BreastFeeding.Choice.get(add).getStringID());
        return context.getString(R.string.archive_breast_feeding_fmt, amountString, breastString);
    }

    @Override
    public float valueOf() {
        return amount / 60.0f;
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
