/*
 * Shows a child's profile card, with a photo from a file path or a default image, and a line that
 * combines the name and sex text with the child's age. The age is built from a time difference in
 * months and days using plural resources and an optional joiner word, and the comment text can be
 * changed on its own.
 */
package com.lanrevo.mealplanner.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.generic.android.utils.DateUtils;
import com.lanrevo.mealplanner.content.local.bean.Child;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.utils.UIUtils;

public class ChildCardView extends RelativeLayout{
	private TextView childAge;
	private ImageView childPicture;
	private TextView childComment;
	
	Context context;
	
	public ChildCardView(Context context) {
		super(context);
		this.context = context;
		init(context);
	}

	public ChildCardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init(context);
	}
	
	private void init(Context ctx){
		// Inflating with this view as the root attaches the card layout as its children and
		// returns this view, hence the cast.
		RelativeLayout v = (RelativeLayout) inflate(ctx, R.layout.child_card, this);

		childPicture = (ImageView) v.findViewById(R.id.photo_view);
		childAge = (TextView) v.findViewById(R.id.profile_age);
		childComment = (TextView) v.findViewById(R.id.comment);
		
		UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, childAge);
	}
	
	public void setAttributes(Child child) {
		String picturePath = child.getPicturePath();

		if (!TextUtils.isEmpty(picturePath)) {
			// The file is decoded on the calling thread; if decoding fails the bitmap is null and
			// the image is cleared.
			childPicture.setImageBitmap(BitmapFactory.decodeFile(picturePath));
		} else {
			UIUtils.setDefaultDrawable(context, childPicture);
		}

		childAge.setText(composeChildAge(child));
	}
	
	public void changeComment(String msg){
		childComment.setText(msg);
	}

    /**
     * Segments after the first are separated by a space, plus the joiner word and another space
     * when the joiner string is not empty.
     */
    private void appendAgeSegment(StringBuilder verbose, int resourceID, int n) {
        String line = getResources().getQuantityString(resourceID, n, n);
        if (verbose.length() > 0) {
            verbose.append(" ");
            if (!TextUtils.isEmpty(context.getString(R.string.age_joiner))) {
                verbose.append(context.getString(R.string.age_joiner)).append(" ");
            }
        }
        verbose.append(line);
    }

	private String composeChildAge(Child child) {
		int[] diff = DateUtils.getTimeDifference(System.currentTimeMillis(), child.getBirthDate().getTime());
		// The first element is counted in twelves into the second, so the age is shown as months
		// and days only: 1, 3, 5 becomes 15 months and 5 days.
		diff[1] += diff[0] * 12;

        StringBuilder value = new StringBuilder();
        if (diff[1] != 0) appendAgeSegment(value, R.plurals.age_months, diff[1]);
        if (diff[2] != 0) appendAgeSegment(value, R.plurals.age_days, diff[2]);
        // When both counts are zero a single zero-days segment is shown rather than an empty age.
        if (diff[1] == 0 && diff[2] == 0) {
            appendAgeSegment(value, R.plurals.age_days, 0);
        }

        String[] formats = getResources().getStringArray(R.array.age_sex_fmt);
        // getSexChoice must be a valid index into the age_sex_fmt array.
        String format = formats[child.getSexChoice()];
        String nameAndSex = String.format(format, child.getName());

        return context.getString(R.string.age_verbose_fmt, nameAndSex, value.toString());
	}
}
