/*
 * Logs breadcrumbs, custom keys and non-fatal exceptions through android.util.Log; custom keys
 * accumulate in one shared concurrent map, and every later non-fatal report prints the whole map.
 */
package com.caltavia.ttplugins.core.common;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Crash-report breadcrumbs: trail lines, custom keys and non-fatal exceptions, written to the log
 * under the tag "TTPBreadCrumbs".
 */
public final class TTPBreadCrumbs {
    public static final String INTER_CACHED = "INTER_CACHED";
    public static final String RV_CACHED = "RV_CACHED";

    private static final String TAG = "TTPBreadCrumbs";
    private static final Map<String, String> customKeys = new ConcurrentHashMap<>();

    private TTPBreadCrumbs() {
    }

    public static void writeBreadCrumb(String breadCrumb) {
        Log.i(TAG, "breadcrumb: " + breadCrumb);
    }

    public static void setCustomKey(String key, String value) {
        // A repeated key overwrites its value and keys are never removed; a null key or value
        // throws, since ConcurrentHashMap accepts no nulls.
        customKeys.put(key, value);
        Log.i(TAG, "customKey: " + key + "=" + value);
    }

    public static void reportNonFatalException(Throwable throwable) {
        Log.e(TAG, "non-fatal: " + throwable + " customKeys=" + customKeys, throwable);
    }
}
