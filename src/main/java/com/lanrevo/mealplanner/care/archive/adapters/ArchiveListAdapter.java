/*
 * Backs the archive list: it holds ListEntity rows and draws each row with its date, its time and
 * an inner view built by the entity, and it tracks a per-row selection for edit mode. getView
 * builds or recycles a row through a ViewHolder, then has the entity create and fill its inner
 * view. The delete button removes the row here and sends the entity id to the RemoveItemCallback.
 * Selection is stored on the entities, so getSelectedItemsCount, getSelectedItems and
 * removeSelectedItems read back what the checkboxes set. setEditEnabled only changes a flag, and
 * rows pick it up on their next getView.
 */
package com.lanrevo.mealplanner.care.archive.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrevo.mealplanner.care.archive.tabs.TabPane;
import com.lanrevo.mealplanner.library.R;
import com.lanrevo.mealplanner.utils.UIUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

public class ArchiveListAdapter extends ArrayAdapter<ListEntity> {
    private final LayoutInflater inflater;
    /**
     * Edit mode flag read in getView: true shows each row's checkbox, false hides it.
     */
    private boolean isEdit;
    private TabPane.RemoveItemCallback callback;

    public ArchiveListAdapter(final Context context, TabPane.RemoveItemCallback callback) {
        // -1 is passed as the resource id because getView inflates its own layout, so the
        // ArrayAdapter default row creation is not used.
        super(context, -1);
        isEdit = false;
        this.callback = callback;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ListEntity entity = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent; the holder is stored as the tag so recycled rows skip the
            // findViewById lookups.
            convertView = inflater.inflate(R.layout.archive_list_item, null);

            holder = new ViewHolder();

            holder.deleteButton = (ImageView) convertView.findViewById(R.id.care_list_item_delete_button);
            holder.dateTextView = (TextView) convertView.findViewById(R.id.date);
            holder.timeTextView = (TextView) convertView.findViewById(R.id.time);
            holder.groupView = (ViewGroup) convertView.findViewById(R.id.view);
            holder.editCheckBox = (CheckBox) convertView.findViewById(R.id.check);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (entity != null) {
            // The listener is rebuilt on every bind so it captures this row's position and entity;
            // it drops the row locally, then hands the entity id to the callback.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeItem(position);
                    callback.removeItem(entity.getId());
                }
            });

            // Date and time are shown in separate fields, each in the default locale's short
            // style.
            DateFormat formatter = SimpleDateFormat.getDateInstance(DateFormat.SHORT);
            holder.dateTextView.setText(formatter.format(entity.getDate()));
            formatter = SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
            holder.timeTextView.setText(formatter.format(entity.getDate()));

            // The container is meant to hold one entity view: with more than one child it is
            // cleared and a fresh view created, an empty container gets one, and a single child is
            // reused and refilled by fillView.
            if (holder.groupView.getChildCount() > 1) {
                holder.groupView.removeAllViews();
            }

            View entityView;
            if (holder.groupView.getChildCount() < 1) {
                entityView = entity.getView(inflater.getContext());
                holder.groupView.addView(entityView);
            } else {
                entityView = holder.groupView.getChildAt(0);
            }

            entity.fillView(entityView);
            // The entity is stored on the checkbox so the listener reads the entity now bound to
            // this recycled row, not the one from when the row was first built.
            holder.editCheckBox.setTag(entity);
            holder.editCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ListEntity element = (ListEntity) holder.editCheckBox.getTag();
                    element.setSelected(isChecked);
                }
            });

            // The listener is attached before setChecked, so restoring the state here writes the
            // same value back to the entity.
            if (isEdit) {
                holder.editCheckBox.setVisibility(View.VISIBLE);
                ListEntity item = (ListEntity) holder.editCheckBox.getTag();
                holder.editCheckBox.setChecked(item.isSelected());
            } else {
                holder.editCheckBox.setVisibility(View.GONE);
            }

            UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, holder.dateTextView);
            UIUtils.setTypeface(UIUtils.TYPEFACE_GENERIC, holder.timeTextView);
        }

        return convertView;
    }

    /**
     * Sorts the given list in place with REVERSE, newest first, and appends each entry after those
     * already in the adapter; nothing is cleared first.
     */
    public void setEntities(ArrayList<? extends ListEntity> entities) {
        Collections.sort(entities, ListEntity.REVERSE);

        for (ListEntity entity : entities) {
            add(entity);
        }
    }

    public void setEditEnabled(boolean editEnabled) {
        isEdit = editEnabled;
    }

    public boolean isEditEnabled() {
        return isEdit;
    }

    /**
     * Counts entities whose selected flag is set, over all items, including rows not on screen.
     */
    public int getSelectedItemsCount() {
        int result = 0;
        for (int i = 0; i < getCount(); i++) {
            ListEntity item = getItem(i);
            if (item.isSelected()) {
                result++;
            }
        }
        return result;
    }

    public ArrayList<ListEntity> getSelectedItems() {
        return getSelectedItems(false);
    }

    /**
     * Returns the selected entities after removing them from the adapter.
     */
    public ArrayList<ListEntity> removeSelectedItems() {
        return getSelectedItems(true);
    }

    /**
     * Removes the entity at the position and refreshes the list so the row disappears.
     */
    private void removeItem(int position) {
        remove(getItem(position));
        notifyDataSetChanged();
    }

    /**
     * Collects matches in a first pass and removes them in a second, so removal does not shift the
     * indices the loop is walking; with remove false the adapter is left unchanged.
     */
    private ArrayList<ListEntity> getSelectedItems(boolean remove) {
        ArrayList<ListEntity> items = new ArrayList<ListEntity>();
        for (int i = 0; i < getCount(); i++) {
            ListEntity item = getItem(i);
            if (item.isSelected()) {
                items.add(item);
            }
        }

        if (remove) {
            for (ListEntity item : items) {
                remove(item);
            }
        }
        return items;
    }

    /**
     * Caches a row's child views; stored as that row's tag.
     */
    private static class ViewHolder {
        public ViewGroup groupView;
        public TextView dateTextView;
        public TextView timeTextView;
        public ImageView deleteButton;
        public CheckBox editCheckBox;
    }
}
