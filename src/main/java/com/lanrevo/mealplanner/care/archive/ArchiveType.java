/*
 * Names the four archive tabs and stores the choice as its ordinal under one key, in either a
 * Bundle or SharedPreferences, with -1 meaning none. Reordering the constants changes what stored
 * numbers mean.
 */
package com.lanrevo.mealplanner.care.archive;

import android.content.SharedPreferences;
import android.os.Bundle;

public enum ArchiveType {
    TYPE_BOTTLE, TYPE_BREAST, TYPE_NAPPIE, TYPE_BUMP,;

    public static final String EXTRA_RESULT = "Archive.EXTRA_RESULT";
    public static final String EXTRA_ARCHIVE_TYPE = "Archive.EXTRA_ENTRY_TYPE";
    /**
     * Cached once, because values() returns a new array on each call.
     */
    private static final ArchiveType[] VALUES = values();

    public static ArchiveType getType(int intValue) {
        // Any out-of-range number, including the -1 default, maps to null. For example, 4 gives
        // null and 2 gives TYPE_NAPPIE.
        return intValue > -1 && intValue < VALUES.length ? VALUES[intValue] : null;
    }

    public static ArchiveType getType(Bundle bundle) {
        return bundle == null ? null : ArchiveType.getType(bundle.getInt(EXTRA_ARCHIVE_TYPE, -1));
    }

    public static ArchiveType getType(SharedPreferences preferences) {
        return preferences == null ? null : ArchiveType.getType(preferences.getInt(EXTRA_ARCHIVE_TYPE, -1));
    }

    public static void putType(Bundle bundle, ArchiveType type) {
        if (bundle != null) {
            bundle.putInt(EXTRA_ARCHIVE_TYPE, type == null ? -1 : type.ordinal());
        }
    }

    public static void putType(SharedPreferences preferences, ArchiveType type) {
        if (preferences != null) {
            // commit() writes synchronously, so the value is stored when this returns.
            preferences.edit().putInt(EXTRA_ARCHIVE_TYPE, type == null ? -1 : type.ordinal()).commit();
        }
    }
}
