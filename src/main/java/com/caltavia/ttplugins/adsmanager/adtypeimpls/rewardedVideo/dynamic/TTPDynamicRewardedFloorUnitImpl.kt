/*
 * A floor-driven rewarded unit that asks a coordinator for a CPM floor and picks one of three
 * loads: dashboard floor, explicit floor or zero floor. When useDashboardFloor is set, it loads
 * with no CPM. When requestDelay is null, it loads now with the given floor; if cpm is also null,
 * it tracks a sentinel and retries at zero floor after a backoff. Otherwise it loads with cpm, or
 * 0.0 if cpm is null, either now or after a backoff. Every load records a request row in the
 * collector before calling loadCurrentKey.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic

import android.util.Log

import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener

open class TTPDynamicRewardedFloorUnitImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    key: String,
    rewardedAdsListener: TTPRewardedAdsListener,
    delegate: TTPDynamicRewardedUnitDelegate,
    collector: TTPAdHistoryCollector,
    private val coordinator: TTPDynamicModeCoordinator,
    adRequester: TTPRewardedAdRequester = TTPRewardedAdRequester.DEFAULT
) : TTPDynamicRewardedAdUnitImpl(serviceMap, key, rewardedAdsListener, delegate, collector, adRequester) {

    /**
     * True when the last floor answer had both cpm and requestDelay null; it makes
     * handleLoadFailure retry at zero floor instead of asking the coordinator again.
     */
    private var jsReturnedNil = false
    /**
     * Floor of the last delayed-path request, or null after a dashboard load. If it changes, the
     * backoff restarts: 1.5 then 2.0 resets the counter, while 1.5 then 1.5 keeps the delays
     * growing.
     */
    private var lastRequestedCpm: Double? = null

    override fun getTag(): String = TAG

    override fun startCaching() {
        if (disabled) return

        Log.d(TAG, "startCaching: requesting floor for key=$key")
        coordinator.getFloorForAdUnit(key) { cpm, requestDelay, useDashboardFloor ->
            if (disabled) return@getFloorForAdUnit

            when {
                // Load without an explicit floor, using the dashboard configuration
                useDashboardFloor -> {
                    jsReturnedNil = false
                    // Moving from an explicit floor to the dashboard floor restarts the backoff.
                    if (lastRequestedCpm != null) resetCachingRetryAttempt()
                    lastRequestedCpm = null
                    Log.d(TAG, "startCaching: dashboard floor delay=$requestDelay key=$key")
                    if (requestDelay == true) {
                        cacheAdWithDelay { loadWithDashboardFloor() }
                    } else {
                        loadWithDashboardFloor()
                    }
                }

                requestDelay == null -> {
                    if (cpm == null) {
                        Log.d(TAG, "startCaching: JS returned null, tracking sentinel key=$key")
                        jsReturnedNil = true
                        collector?.trackSentinelData(TTPAdType.REWARDED_ADS, key)
                        cacheAdWithDelay { loadWithZeroFloor() }
                    } else {
                        Log.d(TAG, "startCaching: floor=$cpm key=$key")
                        jsReturnedNil = false
                        loadWithFloor(cpm)
                    }
                }

                else -> {
                    jsReturnedNil = false
                    val actualCpm = cpm ?: 0.0
                    if (actualCpm != lastRequestedCpm) resetCachingRetryAttempt()
                    lastRequestedCpm = actualCpm
                    Log.d(TAG, "startCaching: cpm=$actualCpm delay=$requestDelay key=$key")
                    if (requestDelay) {
                        cacheAdWithDelay { request(actualCpm) }
                    } else {
                        request(actualCpm)
                    }
                }
            }
        }
    }

    private fun request(cpm: Double) {
        // A zero or negative cpm, including the 0.0 used for a null cpm, goes to the zero-floor
        // load.
        if (cpm > 0) loadWithFloor(cpm) else loadWithZeroFloor()
    }

    private fun loadWithFloor(cpm: Double) {
        if (disabled) return
        adUnitCpm = cpm
        currentRowId = collector?.trackAdRequest(TTPAdType.REWARDED_ADS, null, cpm, key)
        loadCurrentKey()
    }

    private fun loadWithZeroFloor() {
        if (disabled) return
        Log.d(TAG, "loadWithZeroFloor: key=$key")
        adUnitCpm = 0.0
        currentRowId = collector?.trackAdRequest(TTPAdType.REWARDED_ADS, null, 0.0, key)
        loadCurrentKey()
    }

    private fun loadWithDashboardFloor() {
        if (disabled) return
        Log.d(TAG, "loadWithDashboardFloor: key=$key")
        adUnitCpm = null
        // A null floor is recorded for dashboard-configured requests, matching adUnitCpm being
        // null.
        currentRowId = collector?.trackAdRequest(TTPAdType.REWARDED_ADS, null, null, key)
        loadCurrentKey()
    }

    override fun handleLoadFailure(error: String) {
        // After a null-floor answer, the unit keeps retrying at zero floor with growing delays.
        // Any other failure goes back to the coordinator for a new floor.
        if (jsReturnedNil) {
            cacheAdWithDelay { loadWithZeroFloor() }
        } else {
            startCaching()
        }
    }

    companion object {
        private const val TAG = "TTPDynRvFloorUnit"
    }
}
