/*
 * Shows category entries, each carrying display text, a mode id and a category id, by inflating
 * the layout baseID and putting the item's text into the view with id textID. Rows are recycled
 * through a ViewHolder tag, so findViewById runs once per inflated row.
 */
package com.lanrevo.mealplanner.meals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanrevo.mealplanner.utils.UIUtils;

class RecipeCategoryAdapter extends ArrayAdapter<RecipeCategoryAdapter.Item> {

    private int baseID;
    private int textID;
    private LayoutInflater inflater;

    public RecipeCategoryAdapter(Context context, int baseID, int textID) {
        // ArrayAdapter keeps the same ids; this class's getView uses its own copies.
        super(context, baseID, textID);
        this.baseID = baseID;
        this.textID = textID;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        if (convertView == null) {
            view = inflater.inflate(baseID, parent, false);
            holder = new ViewHolder();
            view.setTag(holder);

            holder.text = (TextView) view.findViewById(textID);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // Applied on every bind, recycled rows included.
        UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, holder.text);
        // The row shows getText, not the item's toString.
        holder.text.setText(getItem(position).getText());

        return view;
    }

    private static class ViewHolder {
        public TextView text;
    }

    public static class Item {
        private String text;
        private int idMode;
        private int idCategory;

        public Item(String text, int idMode, int idCategory) {
            this.text = text;
            this.idMode = idMode;
            this.idCategory = idCategory;
        }

        /**
         * The category id is -1 when only a mode is given.
         */
        public Item(String text, int idMode) {
            this(text, idMode, -1);
        }

        public String getText() {
            return text;
        }

        /**
         * Setters return this so changes chain, e.g. new Item(t, m).setIdCategory(3).
         */
        public Item setText(String text) {
            this.text = text;
            return this;
        }

        public int getIdMode() {
            return idMode;
        }

        public Item setIdMode(int idMode) {
            this.idMode = idMode;
            return this;
        }

        public int getIdCategory() {
            return idCategory;
        }

        public Item setIdCategory(int idCategory) {
            this.idCategory = idCategory;
            return this;
        }
    }

}
