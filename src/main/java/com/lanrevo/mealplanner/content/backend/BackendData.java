/*
 * Keeps one backend data holder per locale and starts background updates by sending explicit
 * intents to BackendService. Each holder pairs that locale's update preferences, DAO and country
 * state. Holders sit in a static map under soft references, so the garbage collector may drop one,
 * and the next getData call then builds a fresh holder. A holder's country is the fetched value
 * once setCountry stores it. Until then it is a default read from the locale's cached country
 * file, and each request for the country also asks the service for a country update.
 */
package com.lanrevo.mealplanner.content.backend;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.generic.android.utils.ExtraTextUtils;
import com.lanrevo.mealplanner.NestleApplication;
import com.lanrevo.mealplanner.content.backend.bean.Country;
import com.lanrevo.mealplanner.content.backend.bean.FormField;
import com.lanrevo.mealplanner.library.R;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BackendData {
    public static final String ACTION_UPDATE_COUNTRY = "Nestle.intent.action.UPDATE_COUNTRY";
    public static final String ACTION_UPDATE_DYNAMIC_FORM = "Nestle.intent.action.UPDATE_DYNAMIC_FORM";
    public static final String ACTION_UPDATE_MENUS = "Nestle.intent.action.UPDATE_MENUS";
    public static final String ACTION_UPDATE_RECIPES = "Nestle.intent.action.UPDATE_RECIPES";
    public static final String ACTION_UPDATE_PRODUCTS = "Nestle.intent.action.UPDATE_PRODUCTS";
    public static final String ACTION_UPDATE_FOOD = "Nestle.intent.action.UPDATE_FOOD";
    public static final String ACTION_UPDATE_ALL = "Nestle.intent.action.UPDATE_ALL";

    static final String EXTRA_LAZY_UPDATE = "Nestle.intent.extra.LAZY_UPDATE";
    static final String EXTRA_LOCALE_CODE = "Nestle.intent.extra.LOCALE_CODE";
    static final String EXTRA_UPDATE_RESULT = "Nestle.intent.extra.UPDATE_RESULT";

    static final String RESULT_FAILURE = "Nestle.intent.extra.UPDATE_RESULT_FAILURE";
    static final String RESULT_SUCCESS = "Nestle.intent.extra.UPDATE_RESULT_SUCCESS";
    static final String RESULT_MIXED = "Nestle.intent.extra.UPDATE_RESULT_MIXED";

    private static final String TAG = "Nestle." + BackendData.class.getSimpleName();

    private static final String COUNTRY_FOLDER = "country";
    private static final String COUNTRY_FILE_NAME_FMT = "country-%s.json";

    private static final String DYNAMIC_FORM_FOLDER = "dynamic_form";
    private static final String DYNAMIC_FORM_NAME_FMT = "dynamic_form-%s.json";

    /**
     * Cache of holders keyed by locale code. Every read and write synchronizes on the map itself,
     * and the soft references let unused locales be reclaimed under memory pressure.
     */
    private static final Map<String, Reference<BackendData>> LOCALIZED_DATA =
            new HashMap<String, Reference<BackendData>>();

    public static void startUpdate(String action) {
        startUpdate(getUpdateIntent(action));
    }

    public static void startUpdate() {
        startUpdate(ACTION_UPDATE_ALL);
    }

    /**
     * Only RESULT_SUCCESS counts: a missing extra, RESULT_FAILURE or RESULT_MIXED all give false.
     */
    public static boolean isSuccessful(Intent result) {
        return result != null && RESULT_SUCCESS.equals(result.getStringExtra(EXTRA_UPDATE_RESULT));
    }

    /**
     * These intents carry no locale extra, so the service passes null to getData, which falls back
     * to the default locale.
     */
    private static Intent getUpdateIntent(String action) {
        Intent intent = new Intent(getContext(), BackendService.class);
        intent.setAction(action);
        return intent;
    }

    private static void startUpdate(Intent intent) {
        getContext().startService(intent);
    }

    /**
     * A null or empty code is replaced by the default locale before the lookup. A missing entry or
     * a cleared soft reference leads to new preferences, a new helper and DAO, and a new holder,
     * which replaces the map entry.
     */
    static BackendData getData(String localeCode) {
        synchronized (LOCALIZED_DATA) {
            if (TextUtils.isEmpty(localeCode)) {
                localeCode = getDefaultLocaleCode();
            }
            Reference<BackendData> reference = LOCALIZED_DATA.get(localeCode);
            BackendData data = reference == null ? null : reference.get();

            if (data == null) {
                if (reference != null) {
                    Log.d(TAG, "Recreating data for " + localeCode);
                }
                BackendPreferences preferences = BackendPreferences.getPreferences(getContext(), localeCode);
                BackendDAO dao = new BackendDAO(BackendHelper.getHelper(getContext(), localeCode));
                data = new BackendData(localeCode, preferences, dao);
                LOCALIZED_DATA.put(localeCode, new SoftReference<BackendData>(data));
            }
            return data;
        }
    }

    public static BackendData getData() {
        return getData(getDefaultLocaleCode());
    }

    /**
     * getData re-enters the monitor this thread already holds. Any rebuild puts a value under a
     * key that is already present, which only replaces that value, so iterating keySet is not
     * disturbed.
     */
    public static void dump(File sdLocation) {
        synchronized (LOCALIZED_DATA) {
            for (String localeCode : LOCALIZED_DATA.keySet()) {
                getData(localeCode).getDAO().dumpDatabase(sdLocation);
            }
        }
    }

    private final BackendDAO dao;
    private final BackendPreferences preferences;

    private final String localeCode;

    /**
     * Volatile because getCountry reads it without a lock, while setCountry writes it under this
     * instance's monitor.
     */
    private volatile Country country;
    /**
     * Written only while holding lockDefaultCountry, and it stays null until the cached country
     * file has been read.
     */
    private Country defaultCountry;
    private final Object lockDefaultCountry = new Object();

    private BackendData(String localeCode, BackendPreferences preferences, BackendDAO dao) {
        this.localeCode = localeCode;
        this.preferences = preferences;
        this.dao = dao;
    }

    BackendPreferences getPreferences() {
        return preferences;
    }

    File getCountryCacheFile() {
        return getCountryFile(ExtraTextUtils.format(COUNTRY_FILE_NAME_FMT, localeCode));
    }

    File getDynamicFormCacheFile() {
        return getDynamicFormFile(ExtraTextUtils.format(DYNAMIC_FORM_NAME_FMT, localeCode));
    }

    synchronized void setCountry(Country country) {
        this.country = country;
    }

    public BackendDAO getDAO() {
        return dao;
    }

    /**
     * Loads the default country before initializing the DAO. Both run under this instance's
     * monitor, so two concurrent init calls do not interleave.
     */
    public synchronized void init() {
        initDefaultCountry();
        dao.init();
    }

    /**
     * While no fetched country has been stored, every call queues another ACTION_UPDATE_COUNTRY
     * for this locale and returns the default country in the meantime.
     */
    public Country getCountry() {
        if (defaultCountry == null) {
            waitForDefaultCountry();
        }
        if (country == null) {
            startUpdateCountryInternal();
        }
        return country == null ? defaultCountry : country;
    }

    public ArrayList<FormField> getDynamicForm() {
        return BackendUtils.initDynamicForm(getContext(), getDynamicFormCacheFile());
    }

    private void initDefaultCountry() {
        synchronized (lockDefaultCountry) {
            if (defaultCountry == null) {
                defaultCountry = BackendUtils.initCountry(getContext(), getCountryCacheFile());
            }
        }
    }

    /**
     * Entering lockDefaultCountry blocks until any initialization running on another thread
     * finishes. The re-check then loads the default only if it is still null.
     */
    private void waitForDefaultCountry() {
        synchronized (lockDefaultCountry) {
            if (defaultCountry == null) {
                initDefaultCountry();
            }
        }
    }

    /**
     * The locale extra makes the service update this holder's locale rather than the default one.
     */
    private void startUpdateCountryInternal() {
        startUpdate(
                getUpdateIntent(ACTION_UPDATE_COUNTRY)
                        .putExtra(EXTRA_LOCALE_CODE, localeCode));
    }

    private static String getDefaultLocaleCode() {
        return getContext().getString(R.string.backend_locale);
    }

    private static Context getContext() {
        return NestleApplication.getContext();
    }

    private static File getCountryFile(String fileName) {
        return NestleApplication.getFileCache().getFile(fileName, COUNTRY_FOLDER);
    }

    private static File getDynamicFormFile(String fileName) {
        return NestleApplication.getFileCache().getFile(fileName, DYNAMIC_FORM_FOLDER);
    }
}
