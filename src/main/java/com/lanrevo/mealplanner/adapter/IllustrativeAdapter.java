/*
 * Binds a list of IllustrativeItem entries to rows inflated from a caller-supplied layout, filling
 * up to five optional views: stage, icon, quantity, title and description text. The constructors
 * store the layout and view ids. getView inflates a row only when none is recycled, caches its
 * views in a ViewHolder tag, and on every call sets each view's text and visibility from the
 * current item. Because it resets every view each time, recycled rows never keep a previous item's
 * state. setDefaultIconID must be called before rows are drawn for the fallback icon to appear.
 */
package com.lanrevo.mealplanner.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.utils.UIUtils;

import java.util.ArrayList;

public class IllustrativeAdapter extends ArrayAdapter<IllustrativeItem> {
	private final LayoutInflater inflater;
	private final int baseID;
	private final int stageID;
	private final int iconID;
	private final int quantityID;
	private final int titleID;
	private final int textID;
	/**
	 * Held only for callers through getName and setName; getView never reads it.
	 */
	private String name;
	
	/**
	 * Fallback drawable for items whose iconID is 0 or negative; while it stays 0, such items hide
	 * the icon instead.
	 */
	private int defaultIconID;
	/**
	 * When false, the description view is hidden on every row, even if the item has text.
	 */
	private boolean isDescription;

	public IllustrativeAdapter(Context context, int baseID, int iconID, int titleID, int textID, ArrayList<IllustrativeItem> items, Boolean isDescription) {
		// Passes 0 as the stage and quantity view ids; getView null-checks every cached view, so
		// rows skip any part the layout does not provide.
		this(context, baseID, 0, iconID, 0, titleID, textID, items, isDescription);
	}
	
	/**
	 * isDescription is unboxed on assignment, so passing null throws a NullPointerException.
	 */
	public IllustrativeAdapter(Context context, int baseID, int stageID, int iconID, int quantityID, int titleID, int textID, ArrayList<IllustrativeItem> items, Boolean isDescription) {
		super(context, baseID, items);
		this.inflater = LayoutInflater.from(context);
		this.baseID = baseID;
		this.stageID = stageID;
		this.iconID = iconID;
		this.quantityID = quantityID;
		this.titleID = titleID;
		this.textID = textID;
		this.isDescription = isDescription;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDefaultIconID(int defaultIconID) {
		this.defaultIconID = defaultIconID;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup container) {
		IllustrativeItem item = getItem(position);

		ViewHolder holder;

		// View lookups happen only when a new row is inflated; recycled rows reuse the views
		// stored in their tag.
		if (null == convertView) {
			convertView = inflater.inflate(baseID, container, false);
			holder = new ViewHolder();
			holder.stage = (TextView) convertView.findViewById(stageID);
			holder.icon = (ImageView) convertView.findViewById(iconID);
			holder.quantity = (TextView) convertView.findViewById(quantityID);
			holder.title = (TextView) convertView.findViewById(titleID);
			holder.text = (TextView) convertView.findViewById(textID);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (holder.stage != null) {
			if (!TextUtils.isEmpty(item.stage)) {
				holder.stage.setVisibility(View.VISIBLE);
				holder.stage.setText(item.stage);
			} else {
				holder.stage.setVisibility(View.GONE);
			}
		}
		if (holder.icon != null) {
			if (item.iconID > 0) {
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon.setImageResource(item.iconID);
				// Item icons are tinted with the common title text color; SRC_ATOP keeps the
				// icon's alpha shape and replaces its colors.
				int color = getContext().getResources().getColor(R.color.common_title_text_color);
				holder.icon.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
			} else if (defaultIconID > 0) {
				holder.icon.setVisibility(View.VISIBLE);
				holder.icon.setImageResource(defaultIconID);
				// A recycled row may still carry the tint from an earlier item icon, so the filter
				// is cleared before showing the untinted default icon.
				holder.icon.clearColorFilter();
			} else {
				holder.icon.setVisibility(View.GONE);
			}
		}
		if (holder.quantity != null) {
			if (!TextUtils.isEmpty(item.quantity)) {
				holder.quantity.setVisibility(View.VISIBLE);
				holder.quantity.setText(item.quantity);
			} else {
				// Clearing the text stops a recycled row from showing the previous item's
				// quantity.
				holder.quantity.setText(null);
				if(holder.icon != null) {
					// With an icon view present, the empty quantity keeps its space so rows stay
					// aligned; without one it collapses.
					holder.quantity.setVisibility(View.INVISIBLE);
				} else {
					holder.quantity.setVisibility(View.GONE);
				}
			}
		}
		if (holder.title != null) {
			if (!TextUtils.isEmpty(item.title)) {
				holder.title.setVisibility(View.VISIBLE);
				holder.title.setText(item.title);
				UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, holder.title);
			} else {
				holder.title.setVisibility(View.GONE);
			}
		}
		// If the TextView for description is defined we can set it
		if (isDescription) {
			if (holder.text != null) {
				if (!TextUtils.isEmpty(item.text)) {
					holder.text.setVisibility(View.VISIBLE);
					holder.text.setText(item.text);
				} else {
					holder.text.setVisibility(View.GONE);
				}
			}
		} else {
			if (holder.text != null) {
				holder.text.setVisibility(View.GONE);
			}
		}
		// Applied on every call because rows are recycled, so a row reused for an enabled item
		// becomes enabled again.
		convertView.setEnabled(item.isEnabled);
		return convertView;
	}

	private static class ViewHolder {
		TextView stage;
		ImageView icon;
		TextView quantity;
		TextView title;
		TextView text;
	}
}
