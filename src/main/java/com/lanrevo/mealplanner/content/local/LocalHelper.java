/*
 * Opens the app's SQLite database, builds the current schema on a fresh install and migrates older
 * versions step by step. dumpDatabase copies the database file to another directory after closing
 * the helper.
 */
package com.lanrevo.mealplanner.content.local;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.generic.android.utils.StreamUtils;
import com.lanrevo.mealplanner.NestleApplication;

import java.io.File;
import java.io.IOException;

class LocalHelper extends SQLiteOpenHelper {

    private static final String TAG = "Nestle.LocalHelper";
    private static final String DB_NAME = "nestle.db";
    /**
     * Raising this needs a matching case in onUpgrade, whose switch has no default branch.
     */
    private static final int DB_VERSION = 3;

    private final File dbFile;

    public LocalHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        dbFile = context.getApplicationContext().getDatabasePath(DB_NAME);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install gets the version 3 schema directly, so onUpgrade is never called for it.
        createInternalTables(db);
    }

    private void createInternalTables(SQLiteDatabase db) {
        db.execSQL(DBConstants.CREATE_CHILDREN_WITH_UUID);
        db.execSQL(DBConstants.CREATE_SHOPPING);
        db.execSQL(DBConstants.CREATE_BOTTLES);
        db.execSQL(DBConstants.CREATE_NAPPIES);
        db.execSQL(DBConstants.CREATE_BREASTS);
        db.execSQL(DBConstants.CREATE_BUMPS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step falls through to the next so all later migrations run
        switch (oldVersion) {
            // From version 1 both steps run: uuid is added, then selected is added and the
            // old-user preference is set; from version 2 only the second step runs.
            case 1: {
                db.execSQL("ALTER TABLE children ADD COLUMN uuid TEXT");
            }
            case 2: {
                db.execSQL("ALTER TABLE shopping ADD COLUMN selected INTEGER DEFAULT 0");
                // commit writes the preference synchronously, so it is stored before the upgrade
                // returns.
                ProfilePreferences preferences = ProfilePreferences.getPreferences(NestleApplication.getContext());
                preferences
                        .edit()
                        .putBoolean(ProfilePreferences.IS_OLD_USER, true)
                        .commit();
            }

        }
    }

    public void dumpDatabase(File sdLocation) {
        // Closes the helper first so no open connection is writing to the file while it is copied;
        // the next database access reopens it.
        close();
        try {
            StreamUtils.copyFile(dbFile, new File(sdLocation, dbFile.getName()));
        } catch (IOException ioe) {
            // Copy failures are only logged, so callers get no signal that the dump failed.
            Log.e(TAG, "Error dumping the DB", ioe);
        }
    }

}
