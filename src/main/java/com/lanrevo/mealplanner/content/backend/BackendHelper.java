/*
 * Opens and upgrades one SQLite database per locale, holding the recipe, product and menu tables.
 * A new file gets all nine tables from onCreate. An older file is brought forward by onUpgrade,
 * which compares the stored version against the numbered thresholds. The helper also copies its
 * database file into a given folder, closing its connection first.
 */
package com.lanrevo.mealplanner.content.backend;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.generic.android.utils.ExtraTextUtils;
import com.generic.android.utils.StreamUtils;

import java.io.File;
import java.io.IOException;

class BackendHelper extends SQLiteOpenHelper {

    private static final String TAG = "Nestle.BackendHelper";

    /**
     * Schema version thresholds that onUpgrade compares oldVersion against.
     */
    private static final int VERSION_INCONSISTENT_MENUS_CHAINS = 1;

    private static final int VERSION_IDS_UPDATE = 2;

    private static final int VERSION_CONFIG_MEALS_IDS_UPDATE = 3;

    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME_FORMAT = "nestle-%s.sqlite";

    /**
     * The locale code fills the %s of the file name, so each locale gets its own database and its
     * own version tracking.
     */
    public static BackendHelper getHelper(Context context, String localeCode) {
        String databaseName = ExtraTextUtils.format(BackendHelper.DATABASE_NAME_FORMAT, localeCode);
        return new BackendHelper(context, databaseName);
    }

    private final File dbFile;

    private BackendHelper(Context context, String databaseName) {
        super(context, databaseName, null, DATABASE_VERSION);
        // The application context resolves the database path, which dumpDatabase uses as the file
        // to copy.
        dbFile = context.getApplicationContext().getDatabasePath(databaseName);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DBConstants.CREATE_RECIPES);
        db.execSQL(DBConstants.CREATE_RECIPE_INGREDIENTS);
        db.execSQL(DBConstants.CREATE_RECIPE_INTOLERANCES);
        db.execSQL(DBConstants.CREATE_RECIPE_MEALS);
        db.execSQL(DBConstants.CREATE_PRODUCTS);
        db.execSQL(DBConstants.CREATE_MENUS);
        db.execSQL(DBConstants.CREATE_MENU_DAILY);
        db.execSQL(DBConstants.CREATE_MENU_MEALS);
        db.execSQL(DBConstants.CREATE_MENU_MEAL_COURSES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // For versions 1 and 2, eight tables are dropped and recreated, losing their rows. The
        // recipe-meals table is left out here. Such a database also passes the next check, so
        // oldVersion 1 runs both blocks while oldVersion 3 runs only the second.
        if (oldVersion <= VERSION_IDS_UPDATE) {
            Log.d(TAG, "Purging outdated entities");

            // recipes
            recreateTable(db,
                    DBConstants.DROP_TABLE_RECIPES,
                    DBConstants.CREATE_RECIPES);
            // ingredients
            recreateTable(db,
                    DBConstants.DROP_TABLE_RECIPE_INGREDIENTS,
                    DBConstants.CREATE_RECIPE_INGREDIENTS);
            // intolerances
            recreateTable(db,
                    DBConstants.DROP_TABLE_RECIPE_INTOLERANCES,
                    DBConstants.CREATE_RECIPE_INTOLERANCES);
            // products
            recreateTable(db,
                    DBConstants.DROP_TABLE_PRODUCTS,
                    DBConstants.CREATE_PRODUCTS);
            // menus
            recreateTable(db,
                    DBConstants.DROP_TABLE_MENUS,
                    DBConstants.CREATE_MENUS);
            // dailies
            recreateTable(db,
                    DBConstants.DROP_TABLE_MENU_DAILY,
                    DBConstants.CREATE_MENU_DAILY);
            // meals
            recreateTable(db,
                    DBConstants.DROP_TABLE_MENU_MEALS,
                    DBConstants.CREATE_MENU_MEALS);
            // courses
            recreateTable(db,
                    DBConstants.DROP_TABLE_MENU_MEAL_COURSES,
                    DBConstants.CREATE_MENU_MEAL_COURSES);
        }

        // Creates the recipe-meals table for any database at version 3 or lower, since the block
        // above does not recreate it.
        if (oldVersion <= VERSION_CONFIG_MEALS_IDS_UPDATE) {
            // recipe -> meal
            db.execSQL(DBConstants.CREATE_RECIPE_MEALS);
        }
    }

    private void recreateTable(SQLiteDatabase db, String dropCommand, String createCommand) {
        db.execSQL(dropCommand);
        db.execSQL(createCommand);
    }

    /**
     * Closing first releases the open connection before the file is copied, and the helper reopens
     * on its next database request. A failed copy is only logged, so callers get no error.
     */
    public void dumpDatabase(File folder) {
        close(); // prepare file
        try {
            StreamUtils.copyFile(dbFile, new File(folder, dbFile.getName()));
        } catch (IOException e) {
            Log.e(TAG, "Error dumping the DB", e);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            Log.d(TAG, "Explicit finalization");
            close();
        } finally {
            super.finalize();
        }
    }
}
