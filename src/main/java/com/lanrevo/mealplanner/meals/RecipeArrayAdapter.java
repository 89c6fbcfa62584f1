/*
 * Lists recipes in a list view and hands row creation and filling to a RecipeBinder built without
 * stage headers. setItems replaces the contents of the adapter's own list and notifies observers;
 * getView then lets the binder reuse or inflate a row and binds the recipe at that position.
 */
package com.lanrevo.mealplanner.meals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanrevo.mealplanner.content.backend.bean.Country;
import com.lanrevo.mealplanner.content.backend.bean.Recipe;

import java.util.ArrayList;
import java.util.List;

class RecipeArrayAdapter extends BaseAdapter {

	private final RecipeBinder binder;

    /**
     * Never reassigned, so the null checks below always see a list; setItems copies into it and
     * getItems returns this same list.
     */
    private List<Recipe> recipes = new ArrayList<Recipe>();

    public RecipeArrayAdapter(Context context, Country country) {
        binder = new RecipeBinder(context, country, false);
    }

    @Override
    public int getCount() {
        return (recipes == null) ? 0 : recipes.size();
    }

    @Override
    public boolean isEmpty() {
        return (recipes == null) || recipes.isEmpty();
    }

    @Override
    public Recipe getItem(int position) {
        // Null only when the list is empty; an out-of-range position on a non-empty list still
        // throws.
        return isEmpty() ? null : recipes.get(position);
    }

    @Override
    public long getItemId(int position) {
        Recipe item = getItem(position);
        // -1 stands for an empty adapter.
        return (item == null) ? -1L : item.getId().longValue();
    }

    public List<Recipe> getItems() {
        return recipes;
    }

    public void setItems(List<Recipe> items) {
        this.recipes.clear();
        if ((items != null) && !items.isEmpty()) {
            this.recipes.addAll(items);
        }

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Recipe recipe = getItem(position);
        View itemView = binder.newItemView(position, convertView, parent);
        binder.bindItemView(position, recipe, itemView, parent);

        return itemView;
    }


}
