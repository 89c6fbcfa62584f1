/*
 * Records, per locale and per entity, when that entity was last updated and the last page fetched.
 * Values live in a private SharedPreferences file named after the locale code. Each key is the
 * entity name plus a suffix. The editor subclass adds chained setters, so several values can be
 * written in one commit.
 */
package com.lanrevo.mealplanner.content.backend;

import android.content.Context;
import android.content.SharedPreferences;

import com.generic.android.content.SharedPreferencesWrapper;
import com.generic.android.utils.ExtraTextUtils;

class BackendPreferences extends SharedPreferencesWrapper {

    private static final String SUFFIX_LAST_UPDATE = ".LastUpdate";
    private static final String SUFFIX_LAST_PAGE = ".LastPage";

    public static final String KEY_COUNTRY = "Country";
    public static final String KEY_PRODUCTS = "Products";
    public static final String KEY_RECIPES = "Recipes";
    public static final String KEY_MENUS = "Menus";
    public static final String KEY_DYNAMIC_FORM = "DynamicForm";

    /**
     * For example, entity "Recipes" with SUFFIX_LAST_UPDATE gives the key "Recipes.LastUpdate".
     */
    private static String getKey(String entity, String suffix) {
        return entity + suffix;
    }

    // SharedPreferences
    private static final String PREFERENCES_FMT = "Backend.Updates.%s";

    /**
     * Using the application context avoids holding a shorter-lived context. Each locale code maps
     * to its own preferences file.
     */
    public static BackendPreferences getPreferences(Context context, String localeCode) {
        context = context.getApplicationContext();
        String name = ExtraTextUtils.format(BackendPreferences.PREFERENCES_FMT, localeCode);
        return new BackendPreferences(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    private BackendPreferences(SharedPreferences preferences) {
        super(preferences);
    }

    /**
     * Returns 0 when nothing has been stored for the entity, and getLastPage likewise returns 0.
     */
    public long getLastUpdate(String entity) {
        return getLong(getKey(entity, SUFFIX_LAST_UPDATE), 0L);
    }

    public int getLastPage(String entity) {
        return getInt(getKey(entity, SUFFIX_LAST_PAGE), 0);
    }

    /**
     * Each single put opens its own editor and commits synchronously.
     */
    public void putLastUpdate(String entity, long time) {
        edit().putLastUpdate(entity, time).commit();
    }

    public void putLastPage(String entity, int page) {
        edit().putLastPage(entity, page).commit();
    }

    /**
     * Writes the time and the page in one commit so both change together.
     */
    public void putLast(String entity, long time, int page) {
        edit().putLastUpdate(entity, time)
                .putLastPage(entity, page)
                .commit();
    }

    @Override
    public UpdaterEditor edit() {
        return new UpdaterEditor(preferences.edit());
    }

    /**
     * Setters return this so calls can be chained before a single commit.
     */
    public static class UpdaterEditor extends EditorWrapper {

        private UpdaterEditor(SharedPreferences.Editor editor) {
            super(editor);
        }

        public UpdaterEditor putLastUpdate(String entity, long time) {
            putLong(getKey(entity, SUFFIX_LAST_UPDATE), time);
            return this;
        }

        public UpdaterEditor putLastPage(String entity, int page) {
            putInt(getKey(entity, SUFFIX_LAST_PAGE), page);
            return this;
        }
    }
}
