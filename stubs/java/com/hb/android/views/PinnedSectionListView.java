/*
 * Stand-in for PinnedSectionListView (a ListView library that pins section headers), not served
 * under this package by any registry: a small ListView that draws the header of the section at
 * the top of the list over the rows, pushed up by the next header as it arrives.
 */
package com.hb.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PinnedSectionListView extends ListView {

    /**
     * An adapter whose rows of the pinned view types are section headers.
     */
    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private View pinnedView;

    private int pinnedPosition = -1;

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Drops the pinned header; it is built again from the adapter at the next draw.
     */
    public void reset() {
        pinnedView = null;
        pinnedPosition = -1;
        invalidate();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        reset();
        super.setAdapter(adapter);
    }

    @Override
    protected void handleDataChanged() {
        super.handleDataChanged();
        reset();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int position = findSectionPosition(getFirstVisiblePosition());
        if (position < 0 || getChildCount() == 0) {
            return;
        }
        if (position != pinnedPosition || pinnedView == null) {
            pinnedView = getAdapter().getView(position, null, this);
            pinnedPosition = position;
            measurePinnedView();
        }
        if (position == getFirstVisiblePosition() && getChildAt(0).getTop() >= getListPaddingTop()) {
            // the header's own row is fully in place
            return;
        }
        // the next section's header pushes the pinned one up
        int offset = 0;
        int top = getListPaddingTop();
        for (int i = 1; i < getChildCount(); i++) {
            if (isPinned(getFirstVisiblePosition() + i)) {
                offset = Math.min(0, getChildAt(i).getTop() - top - pinnedView.getHeight());
                break;
            }
        }
        int saved = canvas.save();
        canvas.clipRect(getListPaddingLeft(), top, getWidth() - getListPaddingRight(), getHeight());
        canvas.translate(getListPaddingLeft(), top + offset);
        pinnedView.draw(canvas);
        canvas.restoreToCount(saved);
    }

    private void measurePinnedView() {
        int width = getWidth() - getListPaddingLeft() - getListPaddingRight();
        ViewGroup.LayoutParams params = pinnedView.getLayoutParams();
        int heightSpec = params != null && params.height > 0
                ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        pinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        pinnedView.layout(0, 0, pinnedView.getMeasuredWidth(), pinnedView.getMeasuredHeight());
    }

    /**
     * The position of the nearest header at or above the given position, -1 when there is none.
     */
    private int findSectionPosition(int position) {
        if (!(getAdapter() instanceof PinnedSectionListAdapter)) {
            return -1;
        }
        for (int i = Math.min(position, getAdapter().getCount() - 1); i >= 0; i--) {
            if (isPinned(i)) {
                return i;
            }
        }
        return -1;
    }

    private boolean isPinned(int position) {
        ListAdapter adapter = getAdapter();
        return adapter instanceof PinnedSectionListAdapter && position < adapter.getCount()
                && ((PinnedSectionListAdapter) adapter).isItemViewTypePinned(adapter.getItemViewType(position));
    }
}
