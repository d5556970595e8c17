package com.caltavia.ttplugins.core.floorAdjusted

/** The host's floor source for the dynamic-floor ad units. */
interface TTPDynamicModeCoordinator {
    /**
     * Answers with the floor CPM (null for none), whether the request is to wait for the backoff
     * (null when not told) and whether the dashboard floor is to be used instead.
     */
    fun getFloorForAdUnit(adUnitId: String, callback: (cpm: Double?, requestDelay: Boolean?, useDashboardFloor: Boolean) -> Unit)
}
