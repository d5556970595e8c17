package com.caltavia.ttplugins.core.interfaces

/** The host's popup manager. */
interface PopupMgr {
    /** Whether the next ad is cached while one is shown. */
    fun cacheAdsOnShow(): Boolean
}
