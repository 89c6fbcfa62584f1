package com.generic.android.utils;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

/**
 * A helper class to manipulate data and high-level operations within SQLite database.
 */
public final class DatabaseUtils {

    /**
     * Initial SQL statement to obtain the count of records in the table.
     */
    public static final String DIRTY_GET_COUNT_FROM = "select count" + " (*) from ";

    /**
     * Private constructor to prohibit instantiation.
     */
    private DatabaseUtils() {
        // Throws so that even reflective construction fails; the class holds only static helpers.
        throw new UnsupportedOperationException();
    }

    /**
     * Works like {@link android.database.DatabaseUtils#sqlEscapeString(String)}.
     * 
     * @param text
     *            The incoming value to escape.
     * @return Safe string for SQL statements.
     */
    public static String sqlEscapeString(String text) {
        return android.database.DatabaseUtils.sqlEscapeString(text);
    }

    /**
     * Safely converts the object input to the {@link Integer} representation.
     * 
     * @param object
     *            The value to convert.
     * @return {@link Integer} according to defined by the BOOLEAN type standards. Null
     *         values are transformed to false and handled as <code>int 0</code>
     */
    public static Integer toInteger(Boolean object) {
        // Both null and FALSE become 0 and only TRUE becomes 1, because SQLite has no boolean type
        // and stores it as an integer.
        return (object != null && object) ? 1 : 0;
    }

    /**
     * Clears up arguments for selection clause by converting all values to the String format.
     * 
     * @param args
     *            Passed valued.
     * @return Adjusted values for selection in SQL queries, or null if no values were passed.
     */
    public static String[] getSelection(Object... args) {
        String[] selection = null;

        // A null or empty argument list returns null rather than an empty array, so the result can
        // be passed as selectionArgs when the clause has no placeholders.
        if (args != null && args.length > 0) {
            selection = new String[args.length];

            for (int i = 0; i < args.length; i++) {
                // String.valueOf turns a null element into the text "null", not into a SQL NULL.
                selection[i] = String.valueOf(args[i]);
            }
        }

        return selection;
    }

    /**
     * Performs SQL statement over the specified database, which should return <u>INTEGER</u>
     * value.
     * 
     * @param db
     *            Database to perform the statement.
     * @param statement
     *            SQL statement for the query execution.
     * @return Value of the <u>INTEGER</u> type or -1 if no value was returned.
     */
    public static int rawQueryInt(SQLiteDatabase db, String statement) {
        // -1 is also the result for an empty result set, so it cannot be told apart from a stored
        // value of -1.
        int result = -1;
        Cursor cursor = null;

        try {
            cursor = db.rawQuery(statement, null);
            // Reads only the first column of the first row. A cursor with no columns or no rows
            // leaves the -1 default.
            if (cursor != null && cursor.getColumnCount() > 0 && cursor.moveToFirst()) {
                result = cursor.getInt(0);
            }
        } finally {
            // Closed in finally so the cursor is released even when reading from it throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Just sets passed <code>extras</code> objects to the passed cursor. No specified logic
     * provided.
     * 
     * @param cursor
     *            Cursor representation of the data.
     * @param extras
     *            Extra values for specific data.
     * @return Cursor that incorporates passed extras.
     */
    public static Cursor setExtras(Cursor cursor, final Bundle extras) {
        // Every call except getExtras is delegated to the passed cursor, so closing the wrapper
        // also closes the wrapped cursor.
        return new CursorWrapper(cursor) {

            @Override
            public Bundle getExtras() {
                return extras;
            }
        };
    }

    /**
     * Checks, whether the current cursor's position is <u>NULL</u>-value or not.
     * 
     * @param cursor
     *            Cursor for check.
     * @param fieldName
     *            Name of the column to probe.
     * @return Whether the defined cursor's cell is <u>NULL</u>.
     */
    public static boolean isNull(Cursor cursor, String fieldName) {
        // The column name must be in the cursor's projection. getColumnIndex returns -1 for an
        // unknown name, and it is not checked here.
        final int columnIndex = cursor.getColumnIndex(fieldName);
        return cursor.isNull(columnIndex);
    }

    /**
     * Extracts a boolean from the cursor available in the <code>fieldName</code> column.
     * 
     * @param cursor
     *            Cursor for check.
     * @param fieldName
     *            Name of the column to probe.
     * @return <code>Boolean</code> value of the defined cursor's cell.
     */
    public static Boolean getBoolean(Cursor cursor, String fieldName) {
        final int columnIndex = cursor.getColumnIndex(fieldName);
        // A NULL cell gives false, not null, even though the return type is Boolean. Any non-zero
        // integer reads as true.
        return !cursor.isNull(columnIndex) && (cursor.getInt(columnIndex) != 0);
    }

    /**
     * Extracts a string from the cursor available in the <code>fieldName</code> column.
     * 
     * @param cursor
     *            Cursor for check.
     * @param fieldName
     *            Name of the column to probe.
     * @return <code>String</code> value from the defined cursor's cell.
     */
    public static String getString(Cursor cursor, String fieldName) {
        final int columnIndex = cursor.getColumnIndex(fieldName);
        // NULL is checked first so that a NULL cell maps to null instead of whatever getString
        // yields for it.
        return cursor.isNull(columnIndex) ? null : cursor.getString(columnIndex);
    }

    /**
     * Extracts an integer from the cursor available in the <code>fieldName</code> column.
     * 
     * @param cursor
     *            Cursor for check.
     * @param fieldName
     *            Name of the column to probe.
     * @return <code>Integer</code> value from the defined cursor's cell.
     */
    public static Integer getInteger(Cursor cursor, String fieldName) {
        final int columnIndex = cursor.getColumnIndex(fieldName);
        // NULL is checked first because getInt's result for a NULL cell depends on the cursor
        // implementation. The same applies to the getters below.
        return cursor.isNull(columnIndex) ? null : cursor.getInt(columnIndex);
    }

    /**
     * Extracts a long integer from the cursor available in the <code>fieldName</code> column.
     * 
     * @param cursor
     *            Cursor for check.
     * @param fieldName
     *            Name of the column to probe.
     * @return <code>Long</code> value from the defined cursor's cell.
     */
    public static Long getLong(Cursor cursor, String fieldName) {
        final int columnIndex = cursor.getColumnIndex(fieldName);
        return cursor.isNull(columnIndex) ? null : cursor.getLong(columnIndex);
    }

    /**
     * Extracts a float from the cursor available in the <code>fieldName</code> column.
     * 
     * @param cursor
     *            Cursor for check.
     * @param fieldName
     *            Name of the column to probe.
     * @return <code>Float</code> value from the defined cursor's cell.
     */
    public static Float getFloat(Cursor cursor, String fieldName) {
        final int columnIndex = cursor.getColumnIndex(fieldName);
        return cursor.isNull(columnIndex) ? null : cursor.getFloat(columnIndex);
    }

    /**
     * Extracts a double from the cursor available in the <code>fieldName</code> column.
     * 
     * @param cursor
     *            Cursor for check.
     * @param fieldName
     *            Name of the column to probe.
     * @return <code>Double</code> value from the defined cursor's cell.
     */
    public static Double getDouble(Cursor cursor, String fieldName) {
        final int columnIndex = cursor.getColumnIndex(fieldName);
        return cursor.isNull(columnIndex) ? null : cursor.getDouble(columnIndex);
    }

}
