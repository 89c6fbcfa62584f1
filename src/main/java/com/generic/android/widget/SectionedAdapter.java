/*
 * Turns a flat list of entries plus per-section names and sizes into one list where each section
 * shows a header row followed by its entries, and lets single headers be hidden. A subclass
 * supplies the raw data and the views, and calls refreshIndex whenever the data or sections
 * change; that call fixes the row count and builds the fast-scroll indexer. Every position lookup
 * goes through getIndex, which maps a list row to a section index or a raw entry index.
 */
package com.generic.android.widget;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import java.util.Arrays;
import java.util.LinkedList;

public abstract class SectionedAdapter<T> extends BaseAdapter implements SectionIndexer {

    /**
     * Type which represents entries
     */
    public static final int TYPE_ENTRY = 0;

    /**
     * Type which represents headers
     */
    public static final int TYPE_HEADER = 1;
    /**
     * How many DataIndex objects the position cache holds before it starts recycling the oldest.
     */
    private static final int DATA_INDEX_CACHE_SIZE = 50;
    private int count;
    private String[] sectionNames;
    private int[] sectionTotals;
    private SectionIndexer indexer;
    private boolean[] enabledHeaders;
    private boolean isSectioned;
    /**
     * Insertion order of cache keys; the head is the next object to recycle.
     */
    private LinkedList<Integer> indexCacheKeys = new LinkedList<Integer>();
    private SparseArray<DataIndex> indexCache = new SparseArray<DataIndex>(DATA_INDEX_CACHE_SIZE);

    /**
     * The row count comes from the section totals plus one header per section, not from
     * getCountInternal, which only decides whether sectioning applies: totals {2, 3} give 7 rows.
     * Null or mismatched arrays, or no data, fall back to a plain list of getCountInternal rows.
     * Every header is re-enabled here.
     */
    protected void refreshIndex(String[] sectionNames, int[] sectionTotals) {
        int count = getCountInternal();
        isSectioned = sectionNames != null && sectionTotals != null && sectionNames.length == sectionTotals.length;
        if (count > 0 && isSectioned) {
            this.sectionNames = sectionNames;
            this.sectionTotals = sectionTotals;
            enabledHeaders = new boolean[sectionNames.length];
            this.count = 0;
            for (int i = 0; i < sectionTotals.length; i++) {
                enabledHeaders[i] = true;
                this.count += sectionTotals[i] + 1;
            }
            indexer = new SimpleSectionIndexer(sectionNames, sectionTotals, enabledHeaders);
        } else {
            this.sectionNames = null;
            this.sectionTotals = null;
            enabledHeaders = null;
            isSectioned = false;
            indexer = null;
            this.count = count;
        }
    }

    @Override
    public Object[] getSections() {
        // Without sections these indexer methods return an empty array and -1.
        return indexer == null ? new String[0] : indexer.getSections();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return indexer == null ? -1 : indexer.getPositionForSection(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        return indexer == null ? -1 : indexer.getSectionForPosition(position);
    }

    public boolean isHeaderEnabled(int sectionIndex) {
        if (!isSectioned) {
            return false;
        }
        // The index is only checked when sectioned; an unsectioned adapter reports every header as
        // disabled.
        if (sectionIndex < 0 || sectionIndex >= enabledHeaders.length) {
            throw new ArrayIndexOutOfBoundsException(sectionIndex);
        }
        return enabledHeaders[sectionIndex];
    }

    public void setHeaderEnabled(int sectionIndex, boolean enabled) {
        if (!isSectioned) {
            return;
        }
        if (sectionIndex < 0 || sectionIndex >= enabledHeaders.length) {
            throw new ArrayIndexOutOfBoundsException(sectionIndex);
        }
        boolean wasEnabled = enabledHeaders[sectionIndex];
        // Each toggle moves the count by exactly one row, so setting the current state again must
        // be a no-op.
        if (wasEnabled == enabled) {
            return;
        }
        enabledHeaders[sectionIndex] = enabled;
        if (enabled) {
            count++;
        } else {
            count--;
        }
        // Section start rows shift when a header is toggled, so the indexer is rebuilt from the
        // new flags before listeners are notified.
        indexer = new SimpleSectionIndexer(sectionNames, sectionTotals, enabledHeaders);
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // Two view types let the list recycle header and item views separately; getItemViewType
        // returns TYPE_ENTRY or TYPE_HEADER to match.
        return 2;
    }

    public boolean isHeader(int position) {
        return isSectioned && getItemViewType(position) == TYPE_HEADER;
    }

    @Override
    public int getItemViewType(int position) {
        DataIndex index = getIndex(position);
        return index.dataType;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public boolean isEmpty() {
        // Checks the raw data count rather than the row count, which also includes headers.
        return getCountInternal() <= 0;
    }

    @Override
    public Object getItem(int position) {
        DataIndex index = getIndex(position);
        switch (index.dataType) {
            case TYPE_ENTRY:
                return getItemInternal(index.position);
            case TYPE_HEADER:
                return sectionNames[index.position];
            default:
                return null;
        }
    }

    @Override
    public long getItemId(int position) {
        DataIndex index = getIndex(position);
        switch (index.dataType) {
            case TYPE_ENTRY:
                return getItemIdInternal(index.position);
            case TYPE_HEADER:
                // All headers share id 0; rows that map to neither type get -1.
                return 0;
            default:
                return -1;
        }
    }

    /**
     * Returns the raw index when the row has the requested type, else -1, which getHeader and
     * getEntry turn into null.
     */
    private int getIndex(int position, int dataType) {
        DataIndex index = getIndex(position);
        return index.dataType == dataType ? index.position : -1;
    }

    public String getHeader(int position) {
        int index = getIndex(position, TYPE_HEADER);
        return index < 0 ? null : sectionNames[index];
    }

    public T getEntry(int position) {
        int index = getIndex(position, TYPE_ENTRY);
        return index < 0 ? null : getItemInternal(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean isHeader = isHeader(position);
        if (convertView == null) {
            // A recycled view is reused as is; a new one is created only when the list offers
            // none.
            convertView = isHeader ? newHeaderView(position, convertView, parent) : newItemView(position, convertView, parent);
        }
        if (isHeader) {
            bindHeaderView(position, getHeader(position), convertView, parent);
        } else {
            bindItemView(position, getEntry(position), convertView, parent);
        }
        return convertView;
    }

    /**
     * The cache only pools DataIndex objects: the mapping is recomputed on every call, and a later
     * call can overwrite a returned object, so callers read its fields at once. Once 50 objects
     * exist, the oldest is reset and reused while it stays stored under its old key.
     */
    private DataIndex getIndex(int position) {
        DataIndex index = indexCache.get(position);
        if (index == null) {
            if (indexCache.size() < DATA_INDEX_CACHE_SIZE) {
                index = new DataIndex();
                indexCacheKeys.addLast(position);
                indexCache.put(position, index);
            } else {
                int removed = indexCacheKeys.removeFirst();
                indexCacheKeys.addLast(removed);
                index = indexCache.get(removed);
                index.reset();
            }
        }
        if (!isSectioned) {
            return index.set(position, TYPE_ENTRY);
        }
        int sectionFirstPosition = 0;
        int itemsInAllSections = 0;
        // Tracks each section's first row and the number of entries before it. With totals {2, 3}
        // and both headers enabled, row 4 lies in section 1 (rows 3 to 6) at offset 1, giving
        // entry 2 + 1 - 1 = 2; with section 1's header disabled, the same row is entry 2 + 1 = 3.
        for (int i = 0; i < sectionTotals.length; i++) {
            int sectionSize = sectionTotals[i];
            if (enabledHeaders[i]) {
                sectionSize++;
            }
            // Is item within the current section?
            if (position >= sectionFirstPosition && position < sectionFirstPosition + sectionSize) {
                int positionInSection = position - sectionFirstPosition;
                // Is it header?
                if (enabledHeaders[i]) {
                    if (positionInSection == 0) {
                        return index.set(i, TYPE_HEADER);
                    }
                    // Otherwise subtract by 1 header count
                    return index.set(itemsInAllSections + positionInSection - 1, TYPE_ENTRY);
                }
                // Section without header: position maps straight to the entry
                return index.set(itemsInAllSections + positionInSection, TYPE_ENTRY);
            }
            sectionFirstPosition += sectionSize;
            itemsInAllSections += sectionTotals[i];
        }
        // A row past the last section is returned unset, so a new or reset object still holds -1
        // for both fields.
        return index;
    }

    protected abstract void bindItemView(int position, T entry, View convertView, ViewGroup parent);

    protected abstract void bindHeaderView(int position, String header, View convertView, ViewGroup parent);

    protected abstract View newItemView(int position, View convertView, ViewGroup parent);

    protected abstract View newHeaderView(int position, View convertView, ViewGroup parent);

    protected abstract int getCountInternal();

    protected abstract T getItemInternal(final int position);

    protected abstract long getItemIdInternal(final int position);

    /**
     * Result of one lookup: position is a section index for headers and a raw entry index for
     * entries.
     */
    private static class DataIndex {

        int position;
        int dataType;

        DataIndex() {
            position = -1;
            dataType = -1;
        }

        DataIndex set(int position, int dataType) {
            this.position = position;
            this.dataType = dataType;
            return this;
        }

        void reset() {
            position = -1;
            dataType = -1;
        }
    }

    private static class SimpleSectionIndexer implements SectionIndexer {

        private String[] sectionsTitles;
        /**
         * First list row of each section, which is its header row when enabled: totals {2, 3} with
         * both headers give {0, 3} and a count of 7.
         */
        private int[] sectionPositions;
        private int count;

        public SimpleSectionIndexer(String[] sections, int[] totals, boolean[] enabledHeaders) {
            if (sections == null || totals == null || enabledHeaders == null) {
                throw new NullPointerException();
            }
            if (sections.length != totals.length || totals.length != enabledHeaders.length) {
                throw new IllegalArgumentException("Arrays must have the same length");
            }
            sectionsTitles = sections;
            sectionPositions = new int[totals.length];
            int position = 0;
            for (int i = 0; i < totals.length; i++) {
                sectionPositions[i] = position;
                if (enabledHeaders[i]) {
                    position++;
                }
                position += totals[i];
            }
            count = position;
        }

        @Override
        public Object[] getSections() {
            return sectionsTitles;
        }

        @Override
        public int getPositionForSection(int sectionIndex) {
            return sectionIndex < 0 || sectionIndex >= sectionsTitles.length ? -1 : sectionPositions[sectionIndex];
        }

        @Override
        public int getSectionForPosition(int position) {
            if (position < 0 || position >= count) {
                return -1;
            }
            int foundIndex = Arrays.binarySearch(sectionPositions, position);
            // An exact match is a section's first row. Otherwise binarySearch returns minus the
            // insertion point minus one, so row 4 in {0, 3} gives -3, and 3 - 2 = 1 is the last
            // section starting before the row.
            return foundIndex >= 0 ? foundIndex : -foundIndex - 2;
        }
    }
}
