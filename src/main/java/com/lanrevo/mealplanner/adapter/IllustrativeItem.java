/*
 * Holds the display data for one adapter row: an optional stage label, icon resource, quantity,
 * title and description text, plus an optional fragment class, a free-form tag and an enabled
 * flag. The shorter constructors set unused text fields to null and the icon to 0.
 * IllustrativeAdapter treats those values as absent, hiding the view or falling back to its
 * default icon.
 */
package com.lanrevo.mealplanner.adapter;

import android.support.v4.app.Fragment;

public class IllustrativeItem {
	/**
	 * Items start enabled; the adapter copies this flag to the row view's enabled state.
	 */
	protected boolean isEnabled = true;
	protected String stage;
	protected int iconID;
	protected String quantity;
	protected String title;
	protected String text;
	protected Object tag;
	protected Class<? extends Fragment> clazz;

	public IllustrativeItem(Class<? extends Fragment> clazz, String stage, int iconID, String quantity, String title, String text) {
		this.clazz = clazz;
		this.stage = stage;
		this.iconID = iconID;
		this.quantity = quantity;
		this.title = title;
		this.text = text;
	}

	public IllustrativeItem(String stage, int iconID, String quantity, String title, String text) {
		this(null, stage, iconID, quantity, title, text);
	}

	public IllustrativeItem(String title, String text) {
		this(null, null, 0, null, title, text);
	}

	public IllustrativeItem(Class<? extends Fragment> clazz, int iconID, String title, String text) {
		this(clazz, null, iconID, null, title, text);
	}

	public Class<? extends Fragment> getClazz() {
		return clazz;
	}

	public String getStage() {
		return stage;
	}

	public int getIconID() {
		return iconID;
	}

	public String getQuantity() {
		return quantity;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public Object getTag() {
		return tag;
	}

	/**
	 * Returns this so a tag can be attached inline where the item is built.
	 */
	public IllustrativeItem setTag(Object tag) {
		this.tag = tag;
		return this;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public void setEnabled(boolean enabled) {
		this.isEnabled = enabled;
	}

}
