/*
 * Loads and refreshes the meal planner's backend content. Country settings and the dynamic form
 * are read from a JSON cache file, falling back to a bundled raw resource, and are refreshed from
 * the backend with the fresh result written back to that cache. Products, recipes and menus are
 * synced page by page through performUpdate, where each PagedMapping ties one content type to its
 * backend query, DAO write and preferences key. BackendPreferences is the shared state: the last
 * update time per key throttles requests, and the last stored page lets an interrupted sync
 * resume. Results reach callers through CountryListener or PagedListener, and a null listener is
 * replaced by EMPTY.
 */
package com.lanrevo.mealplanner.content.backend;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.generic.android.utils.ExtraTextUtils;
import com.lanrevo.mealplanner.content.backend.bean.Country;
import com.lanrevo.mealplanner.content.backend.bean.FormField;
import com.lanrevo.mealplanner.content.backend.bean.Menus;
import com.lanrevo.mealplanner.content.backend.bean.PagedResponse;
import com.lanrevo.mealplanner.content.backend.bean.Product;
import com.lanrevo.mealplanner.content.backend.bean.Recipe;
import com.lanrevo.mealplanner.library.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

final class BackendUtils {

    private static final String TAG = "Nestle." + BackendUtils.class.getSimpleName();

    private static final long REFRESH_DELAY_COUNTRY = 24 * 3600 * 1000L; // 1 day
    private static final long REFRESH_DELAY_FOOD = 3600 * 1000L; // 1 hour
    /**
     * Serves two roles: the minimum gap since the last recorded update before any refresh is
     * tried, even a non-lazy one, and the sleep after each failed attempt.
     */
    private static final long ATTEMPT_TIMEOUT = 15000L; // 15 seconds
    private static final int MAX_ATTEMPTS = 2;

    /**
     * Throwing here stops instantiation even through reflection, since every member is static.
     */
    private BackendUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the cached country, or the bundled copy when the cache is missing or unreadable, or
     * null when both reads fail.
     */
    static Country initCountry(Context ctx, File file) {
        Country country = null;
        ObjectMapper mapper = new ObjectMapper();
        if (file != null && file.isFile() && file.exists()) {
            try {
                InputStream stream = new FileInputStream(file);
                try {
                    country = mapper.readValue(stream, Country.class);
                } finally {
                    // Closing in finally releases the file even when parsing throws.
                    stream.close();
                }
                Log.d(TAG, "Country loaded from cache");
            } catch (IOException e) {
                Log.e(TAG, "Failed to load country from cache", e);
            }
        }
        if (country == null) {
            try {
                InputStream stream = ctx.getResources().openRawResource(R.raw.country);
                country = mapper.readValue(stream, Country.class);
                stream.close();
                Log.d(TAG, "Country loaded from resources");
            } catch (IOException e) {
                Log.e(TAG, "Failed to load country from resources", e);
            }
        }
        return country;
    }

    static void updateCountry(BackendData data, Backend backend,
            CountryListener listener) {
        updateCountry(data, backend, listener, true);
    }

    /**
     * Blocks the calling thread for the network calls and for up to 15 seconds per failed attempt.
     */
    static void updateCountry(BackendData data, Backend backend,
            CountryListener listener, boolean lazy) {
        BackendPreferences prefs = data.getPreferences();
        long last = prefs.getLastUpdate(BackendPreferences.KEY_COUNTRY);
        long now = System.currentTimeMillis();
        if (listener == null) {
            listener = CountryListener.EMPTY;
        }
        // Example: 10 seconds after the last update, every call is skipped. Two hours after it, a
        // lazy call is skipped because that is under a day, while a non-lazy call goes ahead.
        // onComplete(null) signals that nothing was fetched.
        if ((now - last < ATTEMPT_TIMEOUT) || (lazy && (now - last < REFRESH_DELAY_COUNTRY))) {
            listener.onComplete(null);
            return;
        }
        Country country = null;
        File cache = data.getCountryCacheFile();
        for (int idx = 0; idx < MAX_ATTEMPTS; idx++) {
            if (idx > 0) {
                Log.d(TAG, ExtraTextUtils.format("Country update attempt #%d", idx + 1));
            }
            try {
                country = backend.queryCountry();
                // If writing the cache throws, the attempt is logged as failed and retried, but
                // the fetched country is kept and is still applied after the loop.
                new ObjectMapper().writeValue(cache, country);
                Log.d(TAG, "Country loaded from backend");
                break;
            } catch (IOException e) {
                Log.e(TAG,
                        ExtraTextUtils.format("Country update failed on attempt #%d", idx + 1), e);
            }
            try {
                // Reached only after a failure, because success breaks out first. An interrupt
                // ends the retries.
                Thread.sleep(ATTEMPT_TIMEOUT);
            } catch (InterruptedException e) {
                Log.e(TAG, "Country update timeout interrupted", e);
                break;
            }
        }
        if (country != null) {
            // Update BackendData
            data.setCountry(country);
            // Only a success records the time, so a failed run does not throttle the next call.
            prefs.putLastUpdate(BackendPreferences.KEY_COUNTRY, System.currentTimeMillis());
            listener.onComplete(country);
        } else {
            listener.onFail();
        }
    }

    /**
     * These three wrappers differ only in the PagedMapping they pass, which selects the query, the
     * DAO method and the preferences key.
     */
    static void updateProducts(BackendData data, Backend backend, boolean lazy,
            PagedListener<Product> aListener) {
        performUpdate(PagedMapping.PRODUCTS, data, backend, lazy, aListener);
    }

    static void updateRecipes(BackendData data, Backend backend, boolean lazy,
            PagedListener<Recipe> aListener) {
        performUpdate(PagedMapping.RECIPES, data, backend, lazy, aListener);
    }

    static void updateMenus(BackendData data, Backend backend, boolean lazy,
            PagedListener<Menus> aListener) {
        performUpdate(PagedMapping.MENUS, data, backend, lazy, aListener);
    }

     static ArrayList<FormField> initDynamicForm(Context ctx, File file) {
         FormField[] fields = null;
         ObjectMapper mapper = new ObjectMapper();
         if (file != null && file.isFile() && file.exists()) {
             try {
                 InputStream stream = new FileInputStream(file);
                 fields = mapper.readValue(stream, FormField[].class);
                 stream.close();
                 Log.d(TAG, "DynamicForm loaded from cache");
             } catch (IOException e) {
                 Log.e(TAG, "Failed to load DynamicForm from cache", e);
             }
         }
         if (fields == null) {
             try {
                 InputStream stream = ctx.getResources().openRawResource(R.raw.dynamic_form);
                 fields = mapper.readValue(stream, FormField[].class);
                 stream.close();
                 Log.d(TAG, "DynamicForm loaded from resources");
             } catch (IOException e) {
                 Log.e(TAG, "Failed to load DynamicForm from resources", e);
             }
         }
         // Copying into a new ArrayList gives callers a resizable list, because Arrays.asList is
         // fixed-size.
         return fields == null ? null : new ArrayList<>(Arrays.asList(fields));
     }

     /**
      * Throttled only by the 15-second gap, with no lazy delay. Success is reported as
      * onComplete(null): the new fields go to the cache file and are not handed to the listener or
      * stored in data.
      */
     static void updateDynamicForm(BackendData data, Backend backend,
             CountryListener listener) {
         BackendPreferences prefs = data.getPreferences();
         long last = prefs.getLastUpdate(BackendPreferences.KEY_DYNAMIC_FORM);
         long now = System.currentTimeMillis();
         if (listener == null) {
             listener = CountryListener.EMPTY;
         }
         if (now - last < ATTEMPT_TIMEOUT) {
             listener.onComplete(null);
             return;
         }
         ArrayList<FormField> dynamicForm = null;
         File cache = data.getDynamicFormCacheFile();
         for (int idx = 0; idx < MAX_ATTEMPTS; idx++) {
             if (idx > 0) {
                 Log.d(TAG, ExtraTextUtils.format("DynamicForm update attempt #%d", idx + 1));
             }
             try {
                 FormField[] fields = backend.queryDynamicForm();
                 // Written as a JSON array, so initDynamicForm can read it back as FormField[].
                 dynamicForm = new ArrayList<>(Arrays.asList(fields));
                 new ObjectMapper().writeValue(cache, dynamicForm);
                 Log.d(TAG, "DynamicForm loaded from backend");
                 break;
             } catch (IOException e) {
                 Log.e(TAG,
                         ExtraTextUtils.format("DynamicForm update failed on attempt #%d", idx + 1),
                         e);
             }
             try {
                 Thread.sleep(ATTEMPT_TIMEOUT);
             } catch (InterruptedException e) {
                 Log.e(TAG, "DynamicForm update timeout interrupted", e);
                 break;
             }
         }
         if (dynamicForm != null) {
             prefs.putLastUpdate(BackendPreferences.KEY_DYNAMIC_FORM, System.currentTimeMillis());
             listener.onComplete(null);
         } else {
             listener.onFail();
         }
     }

    private static <T> void performUpdate(PagedMapping<T> mapping, BackendData data,
            Backend backend, boolean lazy, PagedListener<T> listener) {
        BackendPreferences prefs = data.getPreferences();
        BackendDAO dao = data.getDAO();
        long last = prefs.getLastUpdate(mapping.getType());
        long now = System.currentTimeMillis();
        if (listener == null) {
            listener = PagedListener.EMPTY;
        }
        if ((now - last < ATTEMPT_TIMEOUT) || (lazy && (now - last < REFRESH_DELAY_FOOD))) {
            listener.onComplete(false);
            return;
        }
        // Null when no positive timestamp is stored. Otherwise it is the time of the last
        // completed sync, and the same value is sent with every page in this run.
        Date lastUpdate = last <= 0 ? null : new Date(last);
        for (int idx = 0; idx < MAX_ATTEMPTS; idx++) {
            if (idx > 0) {
                Log.d(TAG, ExtraTextUtils.format("%s update attempt #%d", mapping.getType(),
                        idx + 1));
            }
            try {
                // Read again on each attempt, so a retry resumes after the last stored page. For
                // example, if pages 1 to 3 were stored before a failure, the retry asks for page
                // 4.
                int page = prefs.getLastPage(mapping.getType()) + 1;
                while (true) {
                    PagedResponse<T> response = mapping.query(backend, page, lastUpdate);
                    // An empty page ends the sync. The completion time is stored with a page of 0,
                    // so the next sync starts again at page 1.
                    if (response.getContent().isEmpty()) {
                        prefs.putLast(mapping.getType(), System.currentTimeMillis(), 0);
                        listener.onComplete(true);
                        String msg = ExtraTextUtils.format("%s updated", mapping.getType());
                        if (lazy) {
                            msg += " (lazy)";
                        }
                        Log.d(TAG, msg);
                        return;
                    }
                    // Items are written to the DAO before their page number is stored. If the DAO
                    // write fails, that page is fetched again rather than skipped.
                    mapping.update(dao, response.getContent());
                    prefs.putLastPage(mapping.getType(), page);
                    // total comes from the backend response and is passed through unchanged.
                    listener.onPageComplete(page, response.getTotal(), response.getContent());
                    page++;
                }
            } catch (Exception e) {
                Log.e(TAG, ExtraTextUtils.format("%s update failed on attempt #%d",
                        mapping.getType(), idx + 1), e);
                try {
                    Thread.sleep(ATTEMPT_TIMEOUT);
                } catch (InterruptedException e2) {
                    Log.e(TAG,
                            ExtraTextUtils.format("%s update timeout interrupted", mapping.getType()),
                            e2);
                    break;
                }
            }
        }
        // Reached only when every attempt failed or the wait was interrupted, because a completed
        // sync returns from inside the loop.
        listener.onFail();
    }

    /**
     * Binds one paged content type to its backend query, its DAO write and the preferences key
     * that holds its timestamp and page.
     */
    private interface PagedMapping<T> {
        PagedResponse<T> query(Backend backend, int page, Date lastUpdate) throws IOException;
        void update(BackendDAO dao, Collection<T> items);
        String getType();

        PagedMapping<Product> PRODUCTS = new PagedMapping<Product>() {
            @Override
            public PagedResponse<Product> query(Backend backend, int page, Date lastUpdate)
                    throws IOException {
                return backend.queryProducts(page, lastUpdate);
            }
            @Override
            public void update(BackendDAO dao, Collection<Product> items) {
                dao.updateProducts(items);
            }
            @Override
            public String getType() {
                return BackendPreferences.KEY_PRODUCTS;
            }
        };

        PagedMapping<Recipe> RECIPES = new PagedMapping<Recipe>() {
            @Override
            public PagedResponse<Recipe> query(Backend backend, int page, Date lastUpdate)
                    throws IOException {
                return backend.queryRecipes(page, lastUpdate);
            }
            @Override
            public void update(BackendDAO dao, Collection<Recipe> items) {
                dao.updateRecipes(items);
            }
            @Override
            public String getType() {
                return BackendPreferences.KEY_RECIPES;
            }
        };

        PagedMapping<Menus> MENUS = new PagedMapping<Menus>() {
            @Override
            public PagedResponse<Menus> query(Backend backend, int page, Date lastUpdate)
                    throws IOException {
                return backend.queryMenus(page, lastUpdate);
            }
            @Override
            public void update(BackendDAO dao, Collection<Menus> items) {
                dao.updateMenus(items);
            }
            @Override
            public String getType() {
                return BackendPreferences.KEY_MENUS;
            }
        };
    }

    /**
     * onPageComplete fires once per stored page. onComplete(false) means the update was skipped by
     * throttling, and onComplete(true) means every page was fetched.
     */
    interface PagedListener<T> {
        void onPageComplete(Integer page, Integer total, Collection<T> items);
        void onComplete(boolean changed);
        void onFail();

        /**
         * Raw type so one no-op instance can stand in for a listener of any element type.
         */
        PagedListener EMPTY = new PagedListener() {
            @Override public void onPageComplete(final Integer page, final Integer total,
                    final Collection items) { }
            @Override public void onComplete(boolean changed) { }
            @Override public void onFail() { }
        };
    }

    /**
     * onComplete receives null when the update was skipped and the new country on success.
     */
    interface CountryListener {
        void onComplete(Country country);
        void onFail();

        CountryListener EMPTY = new CountryListener() {
            @Override public void onComplete(Country country) { }
            @Override public void onFail() { }
        };
    }

}
