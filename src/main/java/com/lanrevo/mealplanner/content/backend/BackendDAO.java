/*
 * Reads and writes recipes, products and weekly menus in the SQLite database that BackendHelper
 * opens. Each public or package-level entry point takes the read or the write lock of one shared
 * ReentrantReadWriteLock. Updates run in a single transaction and replace data by id: existing
 * rows for an id are deleted, then fresh rows are inserted. Reads rebuild bean graphs with nested
 * queries: a menu loads its days, each day its meals, and each meal its courses. A recipe loads
 * its ingredients, with their products, and its intolerances. Recipe list queries return a Cursor
 * carrying a Bundle of section names and totals as extras.
 */
package com.lanrevo.mealplanner.content.backend;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.generic.android.utils.DatabaseUtils;
import com.lanrevo.mealplanner.content.backend.bean.Country;
import com.lanrevo.mealplanner.content.backend.bean.DailyMenu;
import com.lanrevo.mealplanner.content.backend.bean.MealCourse;
import com.lanrevo.mealplanner.content.backend.bean.MenuMeals;
import com.lanrevo.mealplanner.content.backend.bean.Menus;
import com.lanrevo.mealplanner.content.backend.bean.Product;
import com.lanrevo.mealplanner.content.backend.bean.Recipe;
import com.lanrevo.mealplanner.content.backend.bean.RecipeIngredient;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BackendDAO {


    /**
     * Prefix for the extra keys below, so the keys carry this class's name and stay apart from
     * other extras on the same cursor.
     */
    private static final String TAG = "Nestle." + BackendDAO.class.getSimpleName();
    /**
     * Key for a String[] of section names; it runs parallel to the totals array, so index i of
     * each describes the same section.
     */
    public static final String EXTRA_SECTION_NAMES = TAG + ".Section.Names";
    public static final String EXTRA_SECTION_TOTALS = TAG + ".Section.Totals";

    /**
     * One lock guards every database call here, so readers run together and writers run alone. A
     * thread holding the write lock may still take the read lock, which the update methods rely on
     * when they call getCount.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final ReentrantReadWriteLock.ReadLock lockRead = lock.readLock();
    private final ReentrantReadWriteLock.WriteLock lockWrite = lock.writeLock();
    private final BackendHelper helper;

    /**
     * Package-private, so only code in this package builds the DAO around a helper.
     */
    BackendDAO(BackendHelper helper) {
        this.helper = helper;
    }

    /**
     * Opens the readable database and closes it at once, so the first opening and whatever the
     * helper does on open happen here rather than on the first real query.
     */
    void init() {
        lockRead.lock();
        try {
            helper.getReadableDatabase().close();
        } finally {
            lockRead.unlock();
        }
    }

    /**
     * Holds the read lock so no update can change the database while the helper writes the dump.
     */
    void dumpDatabase(File sdLocation) {
        lockRead.lock();
        try {
            helper.dumpDatabase(sdLocation);
        } finally {
            lockRead.unlock();
        }
    }

    /**
     * For each recipe, an existing row is removed together with its rows in RecipeMeals,
     * intolerances and ingredients, and then the full set is inserted again. All recipes share one
     * transaction, so an exception on any of them rolls back the whole batch.
     */
    void updateRecipes(Collection<Recipe> listRecipe) {
        lockWrite.lock();
        try {
            final SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            try {
                for (Recipe r : listRecipe) {
                    // getCount takes the read lock while this thread already holds the write lock,
                    // which ReentrantReadWriteLock allows.
                    int count = getCount("recipes", "id_recipe", r.getId());
                    if (count > 0) {
                        db.delete("recipes", "id_recipe = ?", DatabaseUtils.getSelection(r.getId()));
                        db.delete("RecipeMeals", "id_recipe = ?", DatabaseUtils.getSelection(r.getId()));
                        db.delete("intolerances", "id_recipe = ?", DatabaseUtils.getSelection(r.getId()));
                        db.delete("ingredients", "id_recipe = ?", DatabaseUtils.getSelection(r.getId()));
                    }

                    db.insert("recipes", null, DBOperations.toContentValues(r));

                    Country country = BackendData.getData().getCountry();
                    List<Country.Meal> listMeal = country.getMeals();
                    // Config meal indexes are 1-based positions in the country's meal list
                    if (r.hasConfigMealsIndexes())
                        for (Long index : r.getConfigMealsIndexes()) {
                            // Example: index 2 reads listMeal.get(1) and stores that meal's type
                            // as the config meal id. An index of 0, or one past the list size,
                            // throws and rolls the transaction back.
                            Long idConfigMeal = Long.valueOf(listMeal.get(index.intValue() - 1).getType().longValue());
                            db.insert("RecipeMeals", null, DBOperations.toContentValues(idConfigMeal, r.getId()));
                        }
                    if (r.getIntolerances() != null) {
                        // All intolerances of a recipe go into one row, which matches the reader
                        // below, since it only looks at the first row.
                        db.insert("intolerances", null, DBOperations.toContentValues(r.getIntolerances(), r.getId()));
                    }
                    if (r.hasIngredients()) {
                        for (RecipeIngredient ringredient : r.getIngredients()) {
                            db.insert("ingredients", null, DBOperations.toContentValues(ringredient, r.getId()));
                        }

                    }

                }
                // This line is reached only if no insert or delete threw; endTransaction in the
                // finally block then commits, and otherwise it rolls back.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            lockWrite.unlock();
        }

    }

    /**
     * Builds a Recipe from the row the caller's cursor is on, then runs one query for its
     * ingredients and one for its intolerances. The caller owns c and must have moved it to a row.
     * The read lock is taken again here, which is allowed because it is reentrant.
     */
    private Recipe getRecipe(SQLiteDatabase db, Cursor c) {
        Recipe r;
        lockRead.lock();
        try {
            long idRecipe = DatabaseUtils.getLong(c, "id_recipe");
            r = DBOperations.getRecipe(c);
            /**
             * Set ingredients
             */
            Cursor cur = db.query("ingredients", null, "id_recipe=?", DatabaseUtils.getSelection(Long.valueOf(idRecipe)), null, null, null);
            List<RecipeIngredient> list = new ArrayList<RecipeIngredient>();
            while (cur.moveToNext()) {
                RecipeIngredient ring = DBOperations.getRecipeIngredient(cur);
                // An ingredient with no product id keeps a null product. Otherwise each ingredient
                // costs one extra products query.
                if (ring.getIdProduct() != null)
                    ring.setProduct(getProduct(db, ring.getIdProduct().longValue()));
                list.add(ring);
            }
            cur.close();
            r.setIngredients(list);
            /**
             * Set intolerances
             */
            cur = db.query("intolerances", null, "id_recipe=?", DatabaseUtils.getSelection(Long.valueOf(idRecipe)), null, null, null);
            // Only the first intolerances row is used. With none, the recipe keeps whatever
            // DBOperations.getRecipe set.
            if (cur.moveToFirst()) {
                r.setIntolerances(DBOperations.getRecipeIntolerances(cur));
            }
            cur.close();
        } finally {
            lockRead.unlock();
        }
        return r;
    }

    /**
     * Returns null when no recipe row matches idRecipe; if more than one matches, only the first
     * is loaded.
     */
    public Recipe getRecipe(long idRecipe) {
        Recipe r = null;
        lockRead.lock();
        try {
            final SQLiteDatabase db = helper.getReadableDatabase();
            Cursor c = queryRecipes(db, new long[]{idRecipe});
            if (c.moveToNext())
                r = getRecipe(db, c);

            c.close();
        } finally {
            lockRead.unlock();
        }
        return r;
    }


    /**
     * The masked filter is used for both the row query and the section query, so the section
     * totals describe the same rows. The cursor is returned after the read lock is released, and
     * the caller must close it.
     */
    public Cursor getRecipes(String strFilter) {
        lockRead.lock();
        try {
            final SQLiteDatabase db = helper.getReadableDatabase();
            strFilter = maskSearch(strFilter);
            Cursor c = queryRecipes(db, strFilter);
            Bundle extras = getRecipeSections(db, strFilter);
            return DatabaseUtils.setExtras(c, extras);
        } finally {
            lockRead.unlock();
        }
    }


    /**
     * idStages is passed as given, empty array included, to the SQL built by DBConstants for both
     * the rows and the sections.
     */
    public Cursor getRecipesByStage(String strFilter, long... idStages) {
        lockRead.lock();
        try {
            final SQLiteDatabase db = helper.getReadableDatabase();

            strFilter = maskSearch(strFilter);
            Cursor c = queryRecipesByStage(db, strFilter, idStages);
            Bundle extras = getRecipeSectionsByStage(db, strFilter, idStages);
            return DatabaseUtils.setExtras(c, extras);
        } finally {
            lockRead.unlock();
        }
    }

    /**
     * Same flow as getRecipes, but limited to recipes linked through RecipeMeals to the given
     * config meal type.
     */
    public Cursor getRecipesByMeal(String strFilter, int idConfigMeal) {
        lockRead.lock();
        try {
            final SQLiteDatabase db = helper.getReadableDatabase();
            strFilter = maskSearch(strFilter);
            final Cursor c = queryRecipesByMealType(db, strFilter, idConfigMeal);
            Bundle extras = getRecipeSectionsByMealType(db, strFilter, idConfigMeal);
            return DatabaseUtils.setExtras(c, extras);
        } finally {
            lockRead.unlock();
        }
    }

    /**
     * Each row returned for the menu meal is loaded in full through getRecipe, so one recipe costs
     * two to three queries, plus one per ingredient with a product.
     */
    public List<Recipe> getRecipesByMenuMeal(long idMealDaily) {
        lockRead.lock();
        try {
            final SQLiteDatabase db = helper.getReadableDatabase();
            final Cursor c = queryRecipesByMenuMeal(db, idMealDaily);
            List<Recipe> listRecipes = new ArrayList<Recipe>();
            while (c.moveToNext()) {
                Recipe r = getRecipe(db, c);
                listRecipes.add(r);
            }
            c.close();
            return listRecipes;
        } finally {
            lockRead.unlock();
        }
    }

    /**
     * Same replace-by-id pattern as updateRecipes, on the products table only and inside one
     * transaction.
     */
    void updateProducts(Collection<Product> listProducts) {
        lockWrite.lock();
        try {
            final SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            try {
                for (Product p : listProducts) {
                    int count = getCount("products", "id_product", p.getId());
                    if (count > 0) {
                        db.delete("products", "id_product = ?", DatabaseUtils.getSelection(p.getId()));
                    }
                    db.insert("products", null, DBOperations.toContentValues(p));
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            lockWrite.unlock();
        }
    }


    /**
     * Returns null when no product has this id.
     */
    public Product getProduct(long idProduct) {
        lockRead.lock();
        try {
            final SQLiteDatabase db = helper.getReadableDatabase();
            return getProduct(db, idProduct);
        } finally {
            lockRead.unlock();
        }
    }

    /**
     * Takes the read lock again even when called from a method that already holds it. With several
     * matching rows, only the first is returned.
     */
    private Product getProduct(SQLiteDatabase db, long idProduct) {
        lockRead.lock();
        Product product = null;
        try {
            final Cursor c = db.query("products", null, "id_product=?", DatabaseUtils.getSelection(Long.valueOf(idProduct)), null, null, null);
            if (c.moveToNext()) {
                product = DBOperations.getProduct(c);
            }
            c.close();
        } finally {
            lockRead.unlock();
        }
        return product;
    }


    public List<Product> getProducts() {
        lockRead.lock();
        try {
            final Cursor c = helper.getReadableDatabase().query("products", null, null, null, null, null, null);
            List<Product> products = new ArrayList<Product>();
            // On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
            // skipped and an empty list is returned.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                products.add(DBOperations.getProduct(c));
                c.moveToNext();
            }
            c.close();
            return products;
        } finally {
            lockRead.unlock();
        }
    }

    /**
     * An existing menu is removed by hand, course by course, then its meals and days, before
     * insertMenus writes the whole tree again; all menus share one transaction.
     */
    void updateMenus(Collection<Menus> menus) {
        lockWrite.lock();
        try {
            final SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            try {
                for (Menus m : menus) {
                    int count = getCount("Menus", "id_menu", m.getId());
                    if (count > 0) {
                        deleteMenu(db, m.getId());
                    }
                    insertMenus(db, m);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            lockWrite.unlock();
        }
    }

    /**
     * The parent row is inserted before its days, and each day is linked to the menu through the
     * menu bean's own id.
     */
    private void insertMenus(SQLiteDatabase db, Menus m) {
        db.insert("Menus", null, DBOperations.toContentValues(m));
        for (DailyMenu dm : m.getDailyMenus()) {
            insertDailyMenus(db, dm, m.getId());
        }
    }

    private void insertDailyMenus(SQLiteDatabase db, DailyMenu dm, long idMenu) {
        // The row id returned by this insert, not an id from the bean, is the key that links this
        // day's meals to it.
        long id = db.insert("MenuDaily", null, DBOperations.toContentValues(dm, Long.valueOf(idMenu)));
        for (MenuMeals mm : dm.getMeals()) {
            insertMenuMeals(db, mm, id);
        }


    }

    /**
     * Meals link to their day through the generated day row id, while courses link to the meal
     * through the meal bean's id. deleteMenuMeals matches courses on that same id_meal.
     */
    private void insertMenuMeals(SQLiteDatabase db, MenuMeals mm, long idDailyMenu) {
        db.insert("MenuMeals", null, DBOperations.toContentValues(mm, Long.valueOf(idDailyMenu)));
        for (MealCourse course : mm.getMealCourses()) {
            ContentValues cv = DBOperations.toContentValues(course, mm.getId());
            db.insert("MenuMealCourses", null, cv);
        }

    }

    /**
     * Collects the _id of each day of the menu and deletes children before the Menus row, so no
     * course, meal or day stays behind.
     */
    private void deleteMenu(SQLiteDatabase db, long idMenu) {
        Cursor cursor = db.query("MenuDaily", DatabaseUtils.getSelection("_id"), "id_menu = ?", DatabaseUtils.getSelection(Long.valueOf(idMenu)), null, null, null, null);
        while (cursor.moveToNext()) {
            long idDailyMenu = DatabaseUtils.getLong(cursor, "_id");
            deleteDailyMenus(db, idDailyMenu);
        }
        cursor.close();
        db.delete("Menus", "id_menu = ?", DatabaseUtils.getSelection(idMenu));
    }

    private void deleteDailyMenus(SQLiteDatabase db, long idDailyMenu) {
        // Reads the id_meal of every meal in this day, so their courses can be removed before the
        // day row.
        Cursor cursor = db.query("MenuMeals", DatabaseUtils.getSelection("id_meal"), "id_daily_menu = ?", DatabaseUtils.getSelection(Long.valueOf(idDailyMenu)), null, null, null, null);
        while (cursor.moveToNext()) {
            long idMenuMeal = DatabaseUtils.getLong(cursor, "id_meal");
            deleteMenuMeals(db, idMenuMeal);
        }
        cursor.close();
        db.delete("MenuDaily", "_id = ?", DatabaseUtils.getSelection(idDailyMenu));
    }

    private void deleteMenuMeals(SQLiteDatabase db, long idMenuMeal) {
        // Courses are deleted one id_course at a time, then the MenuMeals rows with this id_meal.
        Cursor cursor = db.query("MenuMealCourses", DatabaseUtils.getSelection("id_course"), "id_meal = ?", DatabaseUtils.getSelection(Long.valueOf(idMenuMeal)), null, null, null, null);
        while (cursor.moveToNext()) {
            long idCourseMeal = DatabaseUtils.getLong(cursor, "id_course");
            db.delete("MenuMealCourses", "id_course = ?", DatabaseUtils.getSelection(idCourseMeal));

        }
        cursor.close();
        db.delete("MenuMeals", "id_meal = ?", DatabaseUtils.getSelection(idMenuMeal));
    }

    /**
     * Loads only the first menu matching both week and stage, and returns null if none does. The
     * whole tree of days, meals and courses is filled before returning.
     */
    public Menus getMenus(int iWeek, int iStage) {
        lockRead.lock();
        try {
            Menus menu = null;
            final SQLiteDatabase db = helper.getReadableDatabase();
            Cursor c = db.query("Menus", null, "week = ? and stage = ?", DatabaseUtils.getSelection(Integer.valueOf(iWeek), Integer.valueOf(iStage)), null, null, null);
            if (c.moveToFirst()) {
                menu = DBOperations.getMenus(c);
                menu.setDailyMenus(getDailyMenus(db, menu.getId()));

            }
            c.close();
            return menu;
        } finally {
            lockRead.unlock();
        }
    }

    private List<DailyMenu> getDailyMenus(SQLiteDatabase db, long idMenu) {
        List<DailyMenu> listDays = new ArrayList<DailyMenu>();
        // No orderBy is given, so days come in whatever order SQLite returns them; the same holds
        // for meals and courses below.
        Cursor c = db.query("MenuDaily", null, "id_menu = ?", DatabaseUtils.getSelection(Long.valueOf(idMenu)), null, null, null);
        while (c.moveToNext()) {
            DailyMenu dailyMenu = DBOperations.getDailyMenu(c);
            dailyMenu.setMeals(getMenuMeals(db, dailyMenu.getId()));
            listDays.add(dailyMenu);
        }
        c.close();
        return listDays;
    }

    /**
     * Each meal triggers one more query, for its courses.
     */
    private List<MenuMeals> getMenuMeals(SQLiteDatabase db, long idDaily) {
        List<MenuMeals> listComidas = new ArrayList<MenuMeals>();
        Cursor c = db.query("MenuMeals", null, "id_daily_menu = ?", DatabaseUtils.getSelection(Long.valueOf(idDaily)), null, null, null);
        while (c.moveToNext()) {
            MenuMeals menuMeal = DBOperations.getMenuMeals(c);
            menuMeal.setMealCourses(getMenuCourses(db, menuMeal.getId()));
            listComidas.add(menuMeal);
        }
        c.close();
        return listComidas;
    }

    private List<MealCourse> getMenuCourses(SQLiteDatabase db, long idComida) {
        List<MealCourse> mealCourses = new ArrayList<MealCourse>();
        Cursor c = db.query("MenuMealCourses", null, "id_meal = ?", DatabaseUtils.getSelection(Long.valueOf(idComida)), null, null, null);
        while (c.moveToNext()) {
            mealCourses.add(DBOperations.getMenuCourse(c));
        }
        c.close();
        return mealCourses;
    }

    public int getAllRecipesCount() {
        return getCount("recipes");
    }

    public int getAllMenusCount() {
        return getCount("Menus");
    }

    /**
     * The value is joined into the SQL as text. Example: ("recipes", "id_recipe", 42) becomes
     * "select count (*) from recipes where id_recipe=42" in the method below.
     */
    private int getCount(String table, String column, Number value) {
        String fromWhere = table + " where " + column + "=" + value;
        return getCount(fromWhere);
    }

    /**
     * fromWhere must be the text that follows FROM, that is a table name plus an optional where
     * clause.
     */
    private int getCount(String fromWhere) {
        lockRead.lock();
        try {
            final SQLiteDatabase db = helper.getReadableDatabase();
            return DatabaseUtils.rawQueryInt(db, "select count (*) from " + fromWhere);
        } finally {
            lockRead.unlock();
        }
    }

    /**
     * Null or "" gives null, meaning no filter for the queries DBConstants builds. Example: "soup"
     * becomes "%soup%".
     */
    private static String maskSearch(String strFilter) {
        return TextUtils.isEmpty(strFilter) ? null : "%" + strFilter + "%";
    }

    /**
     * rawQuery gets no bind arguments; the filter and ids are already written into the SQL text
     * DBConstants returns.
     */
    private static Cursor queryRecipes(SQLiteDatabase db, String strFilter) {
        return db.rawQuery(DBConstants.getQueryRecipes(strFilter), null);
    }

    private static Cursor queryRecipes(SQLiteDatabase db, long... idRecipes) {
        return db.rawQuery(DBConstants.getQueryRecipes(idRecipes), null);
    }

    private static Cursor queryRecipesByStage(SQLiteDatabase db, String strFilter, long... idStages) {
        return db.rawQuery(DBConstants.getQueryRecipesByStage(strFilter, idStages), null);
    }

    private static Cursor queryRecipesByMealType(SQLiteDatabase db, String strFilter, int idConfigMeal) {
        return db.rawQuery(DBConstants.getQueryRecipesWithConfigMeals(strFilter, idConfigMeal), null);
    }

    private static Cursor queryRecipesByMenuMeal(SQLiteDatabase db, long idMenuMeal) {
        return db.rawQuery(DBConstants.getQueryRecipesByMenuMeal(idMenuMeal), null);
    }

    private static Bundle getRecipeSections(SQLiteDatabase db, String strFilter) {
        return getSections(db, DBConstants.getQueryRecipeStages(strFilter));
    }

    private static Bundle getRecipeSectionsByStage(SQLiteDatabase db, String strFilter, long... idStages) {
        return getSections(db, DBConstants.getQueryRecipeSectionsByStage(strFilter, idStages));
    }

    private static Bundle getRecipeSectionsByMealType(SQLiteDatabase db, String strFilter, int idConfigMeal) {
        return getSections(db, DBConstants.getQueryRecipeSectionsByMealType(strFilter, idConfigMeal));
    }


    /**
     * The row count sizes both arrays up front, and rows fill index i in cursor order. Example:
     * rows ("A", 5) and ("B", 3) give names [A, B] and totals [5, 3]. No rows returns
     * Bundle.EMPTY, which is shared and cannot be changed.
     */
    private static Bundle getSections(SQLiteDatabase db, String query) {
        Cursor cursor = db.rawQuery(query, null);
        try {
            int count = cursor.getCount();
            if (count > 0) {
                // These throw IllegalArgumentException if the query lacks the column; the finally
                // block still closes the cursor.
                int indexName = cursor.getColumnIndexOrThrow("section_name");
                int indexCount = cursor.getColumnIndexOrThrow("section_count");

                String[] listNames = new String[count];
                int[] listTotals = new int[count];
                int i = 0;
                while (cursor.moveToNext()) {
                    listNames[i] = cursor.getString(indexName);
                    listTotals[i] = cursor.getInt(indexCount);
                    i++;
                }
                Bundle extras = new Bundle();
                extras.putStringArray(EXTRA_SECTION_NAMES, listNames);
                extras.putIntArray(EXTRA_SECTION_TOTALS, listTotals);
                return extras;
            } else {
                return Bundle.EMPTY;
            }
        } finally {
            cursor.close();
        }
    }


}
