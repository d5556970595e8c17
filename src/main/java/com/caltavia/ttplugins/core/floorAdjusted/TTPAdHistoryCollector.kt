package com.caltavia.ttplugins.core.floorAdjusted

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType

/** The host's record of the dynamic-floor ad requests and their responses. */
interface TTPAdHistoryCollector {
    /** Records a request and returns the row id its response is recorded under. */
    fun trackAdRequest(adType: TTPAdType, network: String?, cpm: Double?, adUnitId: String): Long?

    fun trackAdResponse(rowId: Long, success: Boolean, revenue: Double?, network: String?)

    /** Records that no floor was given for the ad unit. */
    fun trackSentinelData(adType: TTPAdType, adUnitId: String)
}
