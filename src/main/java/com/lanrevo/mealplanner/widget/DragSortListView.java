package com.lanrevo.mealplanner.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView whose rows are reordered by dragging their grabber view. While a row is dragged the
 * list shows it at the row under the finger; on release the DropListener gets the adapter
 * positions (header rows not counted) it was taken from and dropped at.
 */
public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;

    private int grabberId;

    private AdapterWrapper adapterWrapper;

    /**
     * Adapter positions of the dragged row, -1 when no drag is going on.
     */
    private int dragFrom = -1;

    private int dragTo = -1;

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null listener turns dragging off.
     */
    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    public void setGrabberId(int id) {
        grabberId = id;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapterWrapper != null) {
            adapterWrapper.release();
        }
        adapterWrapper = (adapter != null) ? new AdapterWrapper(adapter) : null;
        super.setAdapter(adapterWrapper);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragFrom < 0) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                moveDrag((int) ev.getY());
                break;
            case MotionEvent.ACTION_UP:
                moveDrag((int) ev.getY());
                stopDrag(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDrag(false);
                break;
        }
        return true;
    }

    /**
     * Starts a drag when dragging is on and the point lies inside a visible grabber of a row.
     */
    private boolean startDrag(int x, int y) {
        if (dropListener == null || adapterWrapper == null) {
            return false;
        }
        int position = pointToPosition(x, y);
        int adapterPosition = position - getHeaderViewsCount();
        if (position == INVALID_POSITION || adapterPosition < 0 || adapterPosition >= adapterWrapper.getCount()) {
            return false;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        View grabber = (row != null) ? row.findViewById(grabberId) : null;
        if (grabber == null || grabber.getVisibility() != View.VISIBLE) {
            return false;
        }
        Rect hit = new Rect();
        grabber.getDrawingRect(hit);
        offsetDescendantRectToMyCoords(grabber, hit);
        if (!hit.contains(x, y)) {
            return false;
        }
        dragFrom = adapterPosition;
        dragTo = adapterPosition;
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    /**
     * The row under the finger (clamped to the first and last rows) becomes the drop target.
     */
    private void moveDrag(int y) {
        int position = pointToPosition(getWidth() / 2, y);
        if (position == INVALID_POSITION) {
            // on a divider or above the rows the target stays; below them it is the last row
            View last = getChildAt(getChildCount() - 1);
            if (last == null || y < last.getBottom()) {
                return;
            }
            position = getLastVisiblePosition();
        }
        int target = Math.max(0, Math.min(position - getHeaderViewsCount(), adapterWrapper.getCount() - 1));
        if (target != dragTo) {
            dragTo = target;
            adapterWrapper.notifyDataSetChanged();
        }
    }

    private void stopDrag(boolean drop) {
        int from = dragFrom;
        int to = dragTo;
        dragFrom = -1;
        dragTo = -1;
        adapterWrapper.notifyDataSetChanged();
        if (drop && from != to && dropListener != null) {
            dropListener.drop(from, to);
        }
    }

    /**
     * Wraps the list's adapter; while a row is dragged it shows that row at the drop target and
     * the rows between shifted by one.
     */
    public class AdapterWrapper extends BaseAdapter {

        private final ListAdapter adapter;

        private final DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        };

        AdapterWrapper(ListAdapter adapter) {
            this.adapter = adapter;
            adapter.registerDataSetObserver(observer);
        }

        void release() {
            adapter.unregisterDataSetObserver(observer);
        }

        public ListAdapter getAdapter() {
            return adapter;
        }

        /**
         * The position in the wrapped adapter of the row shown at the given position.
         */
        private int map(int position) {
            if (dragFrom < 0 || position < Math.min(dragFrom, dragTo) || position > Math.max(dragFrom, dragTo)) {
                return position;
            }
            if (position == dragTo) {
                return dragFrom;
            }
            return (dragFrom < dragTo) ? position + 1 : position - 1;
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(map(position));
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(map(position));
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return adapter.getView(map(position), convertView, parent);
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(map(position));
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(map(position));
        }
    }
}
