/*
 * Shows a bottle image with a milk image inside it whose visible height follows a progress value
 * from 0 to 1. The milk fills between a level 30% of the bottle's height above its bottom and one
 * 40% of its height below its top.
 */
package com.lanrevo.mealplanner.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanrevo.mealplanner.library.R;

public class FillingBottleView extends FrameLayout {

	private static final float OFFSET_START = 0.3f;
	private static final float OFFSET_END = 0.4f;

	private ImageView milk;
	private ImageView bottle;

	public FillingBottleView(Context context) {
		super(context);
		initImages(context);
	}

	public FillingBottleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initImages(context);
	}

	private void initImages(Context ctx) {
		ViewGroup group = (ViewGroup) inflate(ctx, R.layout.care_bottle_layout, this);

		milk = (ImageView) group.findViewById(R.id.milk);
		bottle = (ImageView) group.findViewById(R.id.bottle);

		ViewGroup.LayoutParams params = milk.getLayoutParams();
		// The milk image is given the bottle's layout width so both images line up horizontally.
		params.width = bottle.getLayoutParams().width;
		milk.setLayoutParams(params);
	}

	public void setProgress(float p) {
		// Progress outside 0..1 is clamped, so the milk never leaves its range.
		if (p < 0) {
			p = 0;
		} else if (p > 1) {
			p = 1;
		}

		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) milk.getLayoutParams();
		// Before layout the bottle's height is 0, so the milk gets zero height and margin until
		// this is called again.
		int height = bottle.getHeight();
		// milk level goes from OFFSET_START above the bottom to OFFSET_END below the top
		int calculated = Math.round(height * (1 - OFFSET_START * (1 - p) - (1 - OFFSET_END) * p));

		// The top margin pushes the milk down and its height fills the rest. For a 200 px bottle,
		// p=0 gives margin 140 and height 60, p=0.5 gives 110 and 90, and p=1 gives 80 and 120.
		params.height = height - calculated;
		params.topMargin = calculated;
		milk.setLayoutParams(params);
	}
}
