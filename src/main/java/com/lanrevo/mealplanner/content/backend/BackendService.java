/*
 * Runs backend updates on IntentService's worker thread, one intent at a time. The intent action
 * names a single entity or a group: FOOD covers products, recipes and menus, and ALL adds country
 * and dynamic form. Each requested entity is handed to BackendUtils with a listener that reports
 * the outcome as a local broadcast carrying the locale code and a result extra. A FOOD request
 * instead sends one combined broadcast once its three food updates have been called.
 */
package com.lanrevo.mealplanner.content.backend;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.lanrevo.mealplanner.content.backend.bean.Country;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BackendService extends IntentService {

    private static final String TAG = "Nestle." + BackendService.class.getSimpleName();

    /**
     * GROUP_ALL holds only the five single-entity actions, not ACTION_UPDATE_FOOD itself, which
     * matters to isNeeded.
     */
    private static final Set<String> GROUP_FOOD = new HashSet<String>();
    private static final Set<String> GROUP_ALL = new HashSet<String>();
    private static final Map<String, Set<String>> GROUPS = new HashMap<String, Set<String>>();

    static {
        GROUP_FOOD.add(BackendData.ACTION_UPDATE_PRODUCTS);
        GROUP_FOOD.add(BackendData.ACTION_UPDATE_RECIPES);
        GROUP_FOOD.add(BackendData.ACTION_UPDATE_MENUS);

        GROUP_ALL.add(BackendData.ACTION_UPDATE_COUNTRY);
        GROUP_ALL.add(BackendData.ACTION_UPDATE_DYNAMIC_FORM);
        GROUP_ALL.addAll(GROUP_FOOD);

        GROUPS.put(BackendData.ACTION_UPDATE_FOOD, GROUP_FOOD);
        GROUPS.put(BackendData.ACTION_UPDATE_ALL, GROUP_ALL);
    }

    public BackendService() {
        super(TAG);
    }

    /**
     * True when the action is the target itself, or when the action names a group whose set
     * contains the target. For example, target PRODUCTS with action FOOD is true, while target
     * FOOD with action ALL is false. A null action matches nothing.
     */
    protected boolean isNeeded(String target, String action) {
        boolean result = target.equals(action);
        if (!result) {
            for (Map.Entry<String, Set<String>> group : GROUPS.entrySet()) {
                if (group.getKey().equals(action) && group.getValue().contains(target)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        // Given the groups, hasFoodRequest is true only for the FOOD action itself and
        // hasAnyRequest only for ALL. An ALL request therefore sends its food updates through the
        // per-listener branch below.
        boolean hasFoodRequest = isNeeded(BackendData.ACTION_UPDATE_FOOD, action);
        boolean hasAnyRequest = isNeeded(BackendData.ACTION_UPDATE_ALL, action);

        boolean countryRequest;
        boolean dynamicFormRequest;

        boolean productsRequest;
        boolean recipesRequest;
        boolean menusRequest;

        if (hasAnyRequest) {
            countryRequest = dynamicFormRequest = productsRequest = recipesRequest = menusRequest = true;
        } else {
            countryRequest = isNeeded(BackendData.ACTION_UPDATE_COUNTRY, action);
            dynamicFormRequest = isNeeded(BackendData.ACTION_UPDATE_DYNAMIC_FORM, action);
            if (hasFoodRequest) {
                productsRequest = recipesRequest = menusRequest = true;
            } else {
                productsRequest = isNeeded(BackendData.ACTION_UPDATE_PRODUCTS, action);
                recipesRequest = isNeeded(BackendData.ACTION_UPDATE_RECIPES, action);
                menusRequest = isNeeded(BackendData.ACTION_UPDATE_MENUS, action);
            }
        }

        boolean hasRequest;

        if (countryRequest || productsRequest || recipesRequest || menusRequest || dynamicFormRequest) {
            hasRequest = true;
        } else {
            hasRequest = false;
        }

        if (hasRequest) {
            String localeCode = intent.getStringExtra(BackendData.EXTRA_LOCALE_CODE);
            BackendData data = BackendData.getData(localeCode);
            Backend backend = Backend.getBackend(getApplicationContext(), localeCode);

            // Defaults to a lazy update when the extra is absent, and startUpdate never sets it.
            boolean lazy = intent.getBooleanExtra(BackendData.EXTRA_LAZY_UPDATE, true);

            if (countryRequest) {
                // Country and dynamic-form results are broadcast under the received action, for
                // example ALL rather than COUNTRY.
                BackendUtils.updateCountry(data, backend, getCountryListener(action, localeCode));
            }

            if (dynamicFormRequest) {
                BackendUtils.updateDynamicForm(data, backend, getCountryListener(action, localeCode));
            }

            // The report is built after the three update calls return, from the completions
            // counted by then, and it is broadcast once under ACTION_UPDATE_FOOD.
            if (hasFoodRequest) {
                // three food updates: products, recipes, menus
                FoodListener foodListener = new FoodListener(3);

                BackendUtils.updateProducts(data, backend, lazy, foodListener);
                BackendUtils.updateRecipes(data, backend, lazy, foodListener);
                BackendUtils.updateMenus(data, backend, lazy, foodListener);

                broadcastUpdateStatus(BackendData.ACTION_UPDATE_FOOD, localeCode, foodListener.report());
            } else {
                // constructs one instance of listener per request
                PagedListenerFactory listenerFactory = new PagedListenerFactory(action, localeCode);

                if (productsRequest) {
                    BackendUtils.updateProducts(data, backend, lazy, listenerFactory.newListener());
                }

                if (recipesRequest) {
                    BackendUtils.updateRecipes(data, backend, lazy, listenerFactory.newListener());
                }

                if (menusRequest) {
                    BackendUtils.updateMenus(data, backend, lazy, listenerFactory.newListener());
                }
            }
        }
    }

    protected void broadcastUpdateStatus(String action, String localeCode, String result) {
        Intent intent = new Intent(action);
        intent.putExtra(BackendData.EXTRA_LOCALE_CODE, localeCode);

        // An empty result leaves the extra out, and isSuccessful then treats the broadcast as
        // unsuccessful.
        if (!TextUtils.isEmpty(result)) {
            intent.putExtra(BackendData.EXTRA_UPDATE_RESULT, result);
        }

        // Sent through LocalBroadcastManager, so only receivers inside this app process see it.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private BackendUtils.CountryListener getCountryListener(final String action, final String localeCode) {
        return new BackendUtils.CountryListener() {
            @Override
            public void onComplete(Country country) {
                broadcastUpdateStatus(action, localeCode, BackendData.RESULT_SUCCESS);
            }

            @Override
            public void onFail() {
                broadcastUpdateStatus(action, localeCode, BackendData.RESULT_FAILURE);
                Log.e(TAG, "Failed to update country");
            }
        };
    }

    private class PagedListenerFactory {
        private final String action;
        private final String localeCode;

        PagedListenerFactory(String action, String localeCode) {
            this.action = action;
            this.localeCode = localeCode;
        }

        <T> BackendUtils.PagedListener<T> newListener() {
            return new BackendUtils.PagedListener<T>() {
                @Override
                public void onPageComplete(Integer page, Integer total, Collection<T> entities) {}

                @Override
                public void onComplete(boolean hasData) { // ignore hasData
                    broadcastUpdateStatus(action, localeCode, BackendData.RESULT_SUCCESS);
                }

                @Override
                public void onFail() {
                    broadcastUpdateStatus(action, localeCode, BackendData.RESULT_FAILURE);
                }
            };
        }
    }

    /**
     * Counts completed food updates. A failure is recorded as nothing more than a missing
     * completion.
     */
    private static class FoodListener implements BackendUtils.PagedListener {

        private int countSuccess;
        private final int maxScore;

        FoodListener(int maxScore) {
            this.maxScore = maxScore;
        }

        @Override
        public void onPageComplete(Integer page, Integer total, Collection items) {
            // feedback not intended here
        }

        @Override
        public void onComplete(boolean hasData) { // ignore hasData
            ++countSuccess;
        }

        @Override
        public void onFail() {
            // failures are reflected by the success count
        }

        /**
         * With maxScore 3, three completions give success, zero give failure, and one or two give
         * mixed.
         */
        String report() {
            return countSuccess == maxScore
                    ? BackendData.RESULT_SUCCESS
                    : countSuccess == 0
                    ? BackendData.RESULT_FAILURE
                    : BackendData.RESULT_MIXED;
        }
    }
}
