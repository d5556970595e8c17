/*
 * Loads one interstitial key at a floor price supplied by the coordinator. startCaching asks
 * getFloorForAdUnit and branches on three cases: a dashboard floor loads with no CPM; a null
 * shouldWait loads at the given floor, or at zero after a delay when the floor is null; any other
 * reply passes the floor, or 0, to request, delayed when shouldWait is true. Each load path sets
 * adUnitCpm, opens a collector row and calls loadCurrentKey. On failure, handleLoadFailure either
 * retries at zero floor or asks for a new floor.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic

import android.util.Log

import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener

/**
 * Floor-mode interstitial ad unit.
 * Requests a floor from the coordinator and loads the ad with it,
 * retrying with backoff on failure.
 */
internal class TTPDynamicInterstitialFloorUnitImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    key: String,
    interstitialAdsListener: TTPInterstitialAdListener,
    delegate: TTPDynamicInterstitialUnitDelegate,
    collector: TTPAdHistoryCollector,
    private val coordinator: TTPDynamicModeCoordinator,
    adRequester: TTPInterstitialAdRequester = TTPInterstitialAdRequester.DEFAULT,
) : TTPDynamicInterstitialAdUnitImpl(serviceMap, key, interstitialAdsListener, delegate, collector, adRequester) {

    companion object {
        private const val TAG = "TTPDynInterFloorUnit"
    }

    override fun getTag(): String = TAG

    /**
     * CPM of the last reply that carried shouldWait; the backoff resets when it changes, so 1.5
     * then 1.5 keeps growing while 1.5 then 1.2 starts over at 2 s.
     */
    private var lastRequestedCpm: Double? = null
    /**
     * True only after the coordinator gave neither a floor nor shouldWait, and routes later
     * failures to zero-floor retries.
     */
    private var jsReturnedNil: Boolean = false

    override fun startCaching() {
        if (disabled) return
        Log.d(TAG, "startCaching: requesting floor for key=$key")
        coordinator.getFloorForAdUnit(key) { floor, shouldWait, isDashboardFloor ->
            if (disabled) return@getFloorForAdUnit

            if (isDashboardFloor) {
                jsReturnedNil = false
                // Resets the backoff only when switching over from a CPM-based path.
                if(lastRequestedCpm != null)
                    resetCachingRetryAttempt()
                lastRequestedCpm = null
                Log.d(TAG, "startCaching: dashboard floor delay=$shouldWait key=$key")
                if (shouldWait == true) {
                    cacheAdWithDelay { loadWithDashboardFloor() }
                } else {
                    loadWithDashboardFloor()
                }
                return@getFloorForAdUnit
            }

            // With no shouldWait, a floor is loaded at once, without a delay and without touching
            // lastRequestedCpm.
            if (shouldWait == null) {
                if (floor == null) {
                    Log.d(TAG, "startCaching: JS returned null, tracking sentinel key=$key")
                    jsReturnedNil = true
                    // The sentinel is tracked, and the zero-floor load is always delayed by the
                    // backoff.
                    collector?.trackSentinelData(TTPAdType.INTERSTITIALS, key)
                    cacheAdWithDelay { loadWithZeroFloor() }
                    return@getFloorForAdUnit
                }
                Log.d(TAG, "startCaching: floor=$floor key=$key")
                jsReturnedNil = false
                loadWithFloor(floor)
                return@getFloorForAdUnit
            }

            jsReturnedNil = false
            // A null floor becomes 0.0, which request turns into a zero-floor load.
            val cpm = floor ?: 0.0
            if (cpm != lastRequestedCpm) {
                resetCachingRetryAttempt()
            }
            lastRequestedCpm = cpm
            Log.d(TAG, "startCaching: cpm=$cpm delay=$shouldWait key=$key")
            if (shouldWait == true) {
                cacheAdWithDelay { request(cpm) }
            } else {
                request(cpm)
            }
        }
    }

    private fun request(cpm: Double) {
        // Zero or a negative CPM loads at zero floor.
        if (cpm > 0) {
            loadWithFloor(cpm)
        } else {
            loadWithZeroFloor()
        }
    }

    private fun loadWithFloor(cpm: Double) {
        if (disabled) return
        adUnitCpm = cpm
        currentRowId = collector?.trackAdRequest(TTPAdType.INTERSTITIALS, network = null, cpm, key)
        loadCurrentKey()
    }

    private fun loadWithZeroFloor() {
        if (disabled) return
        Log.d(TAG, "loadWithZeroFloor: key=$key")
        adUnitCpm = 0.0
        currentRowId = collector?.trackAdRequest(TTPAdType.INTERSTITIALS, network = null, 0.0, key)
        loadCurrentKey()
    }

    private fun loadWithDashboardFloor() {
        if (disabled) return
        Log.d(TAG, "loadWithDashboardFloor: key=$key")
        // A null adUnitCpm sends the request and the reports with no CPM.
        adUnitCpm = null
        currentRowId = collector?.trackAdRequest(TTPAdType.INTERSTITIALS, network = null, null, key)
        loadCurrentKey()
    }

    /** Retries the zero-floor load if JS returned no floor, otherwise requests a new floor. */
    override fun handleLoadFailure(error: String) {
        // Sentinel replies keep retrying at zero floor without asking the coordinator again.
        if (jsReturnedNil) {
            cacheAdWithDelay { loadWithZeroFloor() }
        } else {
            startCaching()
        }
    }
}
