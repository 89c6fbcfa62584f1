/*
 * Feeds the sectioned adapter from a Cursor, reading section names and totals from the cursor's
 * extras Bundle under caller-given keys. Each cursor change rebuilds the section index and
 * notifies the list. swapCursor hands back the previous cursor without closing it, while
 * changeCursor closes it. The one-argument overloads use the keys stored by setDefaultSectionKeys,
 * which are null until it is called.
 */
package com.generic.android.widget;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

public abstract class SectionedCursorAdapter<T> extends SectionedAdapter<T> {

    private Cursor cursor;
    private String defaultKeySectionNames;
    private String defaultKeySectionTotals;

    public void setDefaultSectionKeys(String keySectionNames, String keySectionTotals) {
        checkSectionKeys(keySectionNames, keySectionTotals);
        defaultKeySectionNames = keySectionNames;
        defaultKeySectionTotals = keySectionTotals;
    }

    protected void checkSectionKeys(String keySectionNames, String keySectionTotals) {
        // TextUtils.isEmpty is true for null as well as an empty string, so both keys must be
        // non-empty.
        if (TextUtils.isEmpty(keySectionNames) || TextUtils.isEmpty(keySectionTotals)) {
            throw new IllegalArgumentException("Section keys must not be empty");
        }
    }

    protected Cursor swapCursorInternal(Cursor cursor, String keySectionNames, String keySectionTotals) {
        // Swapping in the same cursor changes nothing and returns null, so changeCursor will not
        // close it.
        if (this.cursor != cursor) {
            Cursor oldCursor = this.cursor;
            this.cursor = cursor;
            if (cursor != null) {
                String[] sectionNames = null;
                int[] sectionTotals = null;
                Bundle extras = cursor.getExtras();
                // Missing extras or keys leave the arrays null, and refreshIndex then shows the
                // cursor as a plain list without headers.
                if (extras != null) {
                    sectionNames = extras.getStringArray(keySectionNames);
                    sectionTotals = extras.getIntArray(keySectionTotals);
                }
                refreshIndex(sectionNames, sectionTotals);
                notifyDataSetChanged();
            } else {
                // A null cursor invalidates the list instead of rebuilding the index.
                notifyDataSetInvalidated();
            }
            return oldCursor;
        }
        return null;
    }

    protected void changeCursorInternal(Cursor cursor, String keySectionNames, String keySectionTotals) {
        Cursor old = swapCursorInternal(cursor, keySectionNames, keySectionTotals);
        // The old cursor is closed only if it is still open.
        if (old != null && !old.isClosed()) {
            old.close();
        }
    }

    public Cursor swapCursor(Cursor cursor, String keySectionNames, String keySectionTotals) {
        checkSectionKeys(keySectionNames, keySectionTotals);
        return swapCursorInternal(cursor, keySectionNames, keySectionTotals);
    }

    public void changeCursor(Cursor cursor, String keySectionNames, String keySectionTotals) {
        checkSectionKeys(keySectionNames, keySectionTotals);
        changeCursorInternal(cursor, keySectionNames, keySectionTotals);
    }

    public Cursor swapCursor(Cursor cursor) {
        return swapCursorInternal(cursor, defaultKeySectionNames, defaultKeySectionTotals);
    }

    public void changeCursor(Cursor cursor) {
        changeCursorInternal(cursor, defaultKeySectionNames, defaultKeySectionTotals);
    }

    protected boolean isValid() {
        return getCountInternal() > 0;
    }

    @Override
    protected int getCountInternal() {
        // A null or closed cursor counts as zero rows.
        return cursor != null && !cursor.isClosed() ? cursor.getCount() : 0;
    }

    @Override
    protected T getItemInternal(int position) {
        // With no rows the item is null and the id below is 0, and the cursor is not touched.
        return isValid() ? getItemInternal(cursor, position) : null;
    }

    @Override
    protected long getItemIdInternal(int position) {
        return isValid() ? getItemIdInternal(cursor, position) : 0;
    }

    protected abstract T getItemInternal(Cursor cursor, final int position);

    protected abstract long getItemIdInternal(Cursor cursor, final int position);
}
