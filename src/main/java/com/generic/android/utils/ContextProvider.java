package com.generic.android.utils;

import android.content.Context;

/**
 * Interface for objects, that provide application context.
 */
public interface ContextProvider {

    /**
     * Retrieves application context.
     * 
     * @return Instance of {@link Context}.
     */
    public Context getContext();

}
