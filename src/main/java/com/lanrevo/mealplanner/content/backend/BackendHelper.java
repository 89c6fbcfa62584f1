package com.lanrevo.mealplanner.content.backend;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.generic.android.utils.ExtraTextUtils;
import com.generic.android.utils.StreamUtils;

import java.io.File;
import java.io.IOException;

/**
 * One SQLite database per locale, e.g. locale code "fr" gives "nestle-fr.sqlite".
 */
class BackendHelper extends SQLiteOpenHelper {

    private static final String TAG = "Nestle.BackendHelper";

    private static final int VERSION_INCONSISTENT_MENUS_CHAINS = 1;

    private static final int VERSION_IDS_UPDATE = 2;

    private static final int VERSION_CONFIG_MEALS_IDS_UPDATE = 3;

    /**
     * Raising this runs onUpgrade on existing databases. onCreate must then produce the same
     * schema the upgrade steps reach.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME_FORMAT = "nestle-%s.sqlite";

    public static BackendHelper getHelper(Context context, String localeCode) {
        String databaseName = ExtraTextUtils.format(BackendHelper.DATABASE_NAME_FORMAT, localeCode);
        return new BackendHelper(context, databaseName);
    }

    private final File dbFile;

    private BackendHelper(Context context, String databaseName) {
        super(context, databaseName, null, DATABASE_VERSION);
        // Kept so dumpDatabase can copy the raw file.
        dbFile = context.getApplicationContext().getDatabasePath(databaseName);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table recipes (_id integer primary key autoincrement,id_recipe integer,name text,display_in_cook_book integer,is_custom integer,empty_recipe integer,gender text,duration_preparation integer,duration_heat integer,duration_chilling integer,description text,milk_mention text,first_stage text,url_image text,updated_at text)");
        db.execSQL("create table ingredients (_id integer primary key autoincrement, id_recipe integer references recipes(id_recipe),id_product integer references products(id_product),unit_name text, unit_value real, is_divisible integer, quantity real, value text )");
        db.execSQL("create table intolerances (_id integer primary key autoincrement,id_recipe integer references recipes(id_recipe),egg integer,peanut integer,gluten integer,cow_milk integer)");
        db.execSQL("create table RecipeMeals (_id integer primary key autoincrement, id_recipe integer references recipes(id_recipe), meal_type integer )");
        db.execSQL("create table products (_id integer primary key autoincrement, id_product integer, name text, line_name text, gender text, first_stage text, unit text, weight real, milk_mention text, line_speech text, nutritional_benefits text, updated_at text, url_image text, url_discount text)");
        db.execSQL("create table Menus (_id integer primary key autoincrement, id_menu integer, week integer, stage text, updated_at text )");
        db.execSQL("create table MenuDaily (_id integer primary key autoincrement, id_menu integer, id_daily_menu integer )");
        db.execSQL("create table MenuMeals (_id integer primary key autoincrement, id_meal integer, id_daily_menu integer, meal_type integer, updated_at text )");
        db.execSQL("create table MenuMealCourses (_id integer primary key autoincrement, id_course integer, id_meal integer, id_recipe integer references recipes(id_recipe), quantity real, value text )");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases at version 2 or lower lose all content: every table except RecipeMeals is
        // dropped and recreated empty, and must be downloaded again. These create statements
        // mirror onCreate and have to change with it.
        if (oldVersion <= VERSION_IDS_UPDATE) {
            Log.d(TAG, "Purging outdated entities");

            // recipes
            recreateTable(db,
                    "drop table if exists recipes",
                    "create table recipes (_id integer primary key autoincrement,id_recipe integer,name text,display_in_cook_book integer,is_custom integer,empty_recipe integer,gender text,duration_preparation integer,duration_heat integer,duration_chilling integer,description text,milk_mention text,first_stage text,url_image text,updated_at text)");
            // ingredients
            recreateTable(db,
                    "drop table if exists ingredients",
                    "create table ingredients (_id integer primary key autoincrement, id_recipe integer references recipes(id_recipe),id_product integer references products(id_product),unit_name text, unit_value real, is_divisible integer, quantity real, value text )");
            // intolerances
            recreateTable(db,
                    "drop table if exists intolerances",
                    "create table intolerances (_id integer primary key autoincrement,id_recipe integer references recipes(id_recipe),egg integer,peanut integer,gluten integer,cow_milk integer)");
            // products
            recreateTable(db,
                    "drop table if exists products",
                    "create table products (_id integer primary key autoincrement, id_product integer, name text, line_name text, gender text, first_stage text, unit text, weight real, milk_mention text, line_speech text, nutritional_benefits text, updated_at text, url_image text, url_discount text)");
            // menus
            recreateTable(db,
                    "drop table if exists Menus",
                    "create table Menus (_id integer primary key autoincrement, id_menu integer, week integer, stage text, updated_at text )");
            // dailies
            recreateTable(db,
                    "drop table if exists MenuDaily",
                    "create table MenuDaily (_id integer primary key autoincrement, id_menu integer, id_daily_menu integer )");
            // meals
            recreateTable(db,
                    "drop table if exists MenuMeals",
                    "create table MenuMeals (_id integer primary key autoincrement, id_meal integer, id_daily_menu integer, meal_type integer, updated_at text )");
            // courses
            recreateTable(db,
                    "drop table if exists MenuMealCourses",
                    "create table MenuMealCourses (_id integer primary key autoincrement, id_course integer, id_meal integer, id_recipe integer references recipes(id_recipe), quantity real, value text )");
        }

        // RecipeMeals first appears in version 4; it is created only here and in onCreate.
        if (oldVersion <= VERSION_CONFIG_MEALS_IDS_UPDATE) {
            // recipe -> meal
            db.execSQL("create table RecipeMeals (_id integer primary key autoincrement, id_recipe integer references recipes(id_recipe), meal_type integer )");
        }
    }

    /**
     * The drop runs before the create. "if exists" keeps it from failing on a table an older
     * schema never had.
     */
    private void recreateTable(SQLiteDatabase db, String dropCommand, String createCommand) {
        db.execSQL(dropCommand);
        db.execSQL(createCommand);
    }

    public void dumpDatabase(File folder) {
        // Closing first means no open connection writes to the file during the copy. The helper
        // reopens the database on its next use.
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
