/*
 * Turns cursor rows of recipes into a sectioned list whose header rows can stay pinned while
 * scrolling. The base adapter handles sections and positions. This class only reads a Recipe bean
 * or an id from the cursor row it is asked for. It passes all view creation and binding to a
 * single RecipeBinder built for the country.
 */
package com.lanrevo.mealplanner.meals;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import com.generic.android.widget.SectionedCursorAdapter;
import com.hb.android.views.PinnedSectionListView;
import com.lanrevo.mealplanner.content.backend.BackendDAO;
import com.lanrevo.mealplanner.content.backend.DBOperations;
import com.lanrevo.mealplanner.content.backend.bean.Country;
import com.lanrevo.mealplanner.content.backend.bean.Recipe;

class RecipeCursorAdapter extends
		SectionedCursorAdapter<Recipe> implements
		PinnedSectionListView.PinnedSectionListAdapter {

	/**
	 * One binder serves both item and header rows, so setColoredTitles affects every view it
	 * creates or binds afterwards.
	 */
	private final RecipeBinder binder;

	public RecipeCursorAdapter(Context context, Country country) {
		binder = new RecipeBinder(context, country, true);
		setDefaultSectionKeys(BackendDAO.EXTRA_SECTION_NAMES, BackendDAO.EXTRA_SECTION_TOTALS);
	}

	public void setColoredTitles(boolean isColored) {
		binder.setColoredTitles(isColored);
	}

	/**
	 * Walks internal positions 0 to getCountInternal() - 1, so the ids follow cursor order. The
	 * detail screen gets this array to page through the same result set.
	 */
	public long[] gatherIds() {
		int count = getCountInternal();
		long[] ids = new long[count];
		for (int idx = 0; idx < count; idx++) {
			ids[idx] = getItemIdInternal(idx);
		}
		return ids;
	}

	// header rows use view type 1
	public boolean isItemViewTypePinned(int viewType) {
		return viewType == TYPE_HEADER;
	}

	protected Recipe getItemInternal(Cursor cursor, int position) {
		// The row getter reads wherever the shared cursor currently points, so the cursor must be
		// moved first or it would return the row last visited.
		cursor.moveToPosition(position);
		return DBOperations.getRecipe(cursor);
	}

	protected long getItemIdInternal(Cursor cursor, int position) {
		cursor.moveToPosition(position);
		return DBOperations.getRecipeId(cursor);
	}

	protected View newItemView(int position, View convertView, ViewGroup parent) {
		return binder.newItemView(position, convertView, parent);
	}

	protected View newHeaderView(int position, View convertView, ViewGroup parent) {
		return binder.newHeaderView(position, convertView, parent);
	}

	protected void bindItemView(int position, Recipe item, View view, ViewGroup parent) {
		binder.bindItemView(position, item, view, parent);
	}

	protected void bindHeaderView(int position, String section, View view, ViewGroup parent) {
		binder.bindHeaderView(position, section, view, parent);
	}
}
