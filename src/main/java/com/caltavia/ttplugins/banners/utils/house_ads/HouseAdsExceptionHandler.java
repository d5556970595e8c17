/*
 * Coroutine exception handler for house ads work. An uncaught throwable in a coroutine whose
 * context holds this element is logged as an error and reported as a non-fatal exception through
 * the breadcrumbs reporter.
 */
package com.caltavia.ttplugins.banners.utils.house_ads;

import android.util.Log;

import com.caltavia.ttplugins.core.common.TTPBreadCrumbs;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

public final class HouseAdsExceptionHandler extends AbstractCoroutineContextElement
        implements CoroutineExceptionHandler {
    
    /**
     * The given key becomes this element's context key, and coroutines look up exception handlers
     * under CoroutineExceptionHandler.Key.
     */
    public HouseAdsExceptionHandler(CoroutineExceptionHandler.Key key) {
        super(key);
    }

    @Override
    public void handleException(CoroutineContext context, Throwable throwable) {
        Log.e("HouseAdsFileUtils", "uncaught exception in house ads coroutine", throwable);
        TTPBreadCrumbs.reportNonFatalException(throwable);
    }
}
