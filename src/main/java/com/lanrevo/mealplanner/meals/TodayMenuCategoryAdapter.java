package com.lanrevo.mealplanner.meals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.utils.UIUtils;

import java.util.List;

/**
 * One row per meal of the day: its title in the stage colour, the names of its recipes, their
 * summed preparation time, and a basket button that reports the row's position.
 */
class TodayMenuCategoryAdapter extends ArrayAdapter<TodayMenuCategoryAdapter.Item> {

    private final int titleID;
    private final int color;
    private final LayoutInflater inflater;
    private OnBasketClickListener basketClickListener;

    public TodayMenuCategoryAdapter(Context context, int titleID, List<Item> items, int color) {
        // titleID is the title view's id inside the row layout.
        super(context, R.layout.todaymenu_category_item, titleID, items);
        this.titleID = titleID;
        this.color = color;
        this.inflater = LayoutInflater.from(context);
    }

    public void setButtonBasketClickListener(OnBasketClickListener listener) {
        this.basketClickListener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;

        if (convertView == null) {
            view = inflater.inflate(R.layout.todaymenu_category_item, parent, false);
            holder = new ViewHolder();
            view.setTag(holder);

            holder.title = (TextView) view.findViewById(titleID);
            holder.preview = (TextView) view.findViewById(R.id.description);
            holder.duration = (TextView) view.findViewById(R.id.duration);
            holder.basket = view.findViewById(R.id.button_add);
            UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, holder.title);
            UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, holder.preview);
            UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, holder.duration);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        Item item = getItem(position);
        holder.title.setText(item.getTitle());
        holder.title.setTextColor(color);
        holder.preview.setText(item.getPreview());
        holder.duration.setText(getContext().getString(R.string.duration_preparation_formatter,
                item.getDuration()));
        holder.duration.setTextColor(color);
        // Set on every bind, so a recycled row reports its current position.
        holder.basket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (basketClickListener != null) {
                    basketClickListener.onClick(position);
                }
            }
        });

        return view;
    }

    private static class ViewHolder {
        public TextView title;
        public TextView preview;
        public TextView duration;
        public View basket;
    }

    public interface OnBasketClickListener {
        void onClick(int position);
    }

    /**
     * One meal category: the id of its menu meal, its title, the preview of its recipes and their
     * preparation minutes added up.
     */
    public static class Item {
        private long id;
        private final String title;
        private String preview;
        private int duration;

        public Item(String title) {
            this.title = title;
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public String getPreview() {
            return preview;
        }

        public void setPreview(String preview) {
            this.preview = preview;
        }

        public int getDuration() {
            return duration;
        }

        public void addDuration(int minutes) {
            duration += minutes;
        }
    }
}
