package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic

import android.util.Log

import com.caltavia.ttplugins.adsmanager.TTPAdmobLoadedAdInfoFactory
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.ShowingCallback
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.enums.TTPRvMode
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeAdUnitConfiguration
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoManager

/**
 * Loads + shows a rewarded-video ad across the dynamic floor, hard-floor and no-floor units,
 * presenting the loaded unit with the highest revenue.
 *
 * Cache-on-show: when the shown unit's returned network is in [ALLOWED_CACHE_NETWORKS], a fresh
 * cache is started for that unit as soon as it is shown. At most one recache per lifecycle; the
 * recache on `onDismiss` is then skipped.
 */
class TTPDynamicRewardedAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    adUnitConfig: TTPDynamicModeAdUnitConfiguration,
    coordinator: TTPDynamicModeCoordinator,
    collector: TTPAdHistoryCollector,
    private val rewardedAdsListener: TTPRewardedAdsListener,
    adRequester: TTPRewardedAdRequester = TTPRewardedAdRequester.DEFAULT,
) : ShowingCallback, TTPDynamicRewardedUnitDelegate, TTPRewardedVideoManager {

    companion object {
        private const val TAG = "TTPDynamicRewardedAd"
        private val ALLOWED_CACHE_NETWORKS = listOf(
            "admob",
            "admob-applovin",
            "admob-mintegral",
            "admob-facebook",
            "admob-unityads",
            "admob-vungle",
        )
    }

    private val noFloorUnit: TTPDynamicRewardedNoFloorUnitImpl?
    private val floorUnits: List<TTPDynamicRewardedFloorUnitImpl>
    private val allUnits: List<TTPDynamicRewardedAdUnitImpl>

    /** The unit currently being shown, set in [show]. null while idle. */
    private var shownUnit: TTPDynamicRewardedAdUnitImpl? = null

    /** Guards the one-recache-per-lifecycle invariant for the cache-on-show feature. */
    private var recachedOnShow: Boolean = false

    init {
        noFloorUnit = adUnitConfig.noFloorAdUnit?.let {
            TTPDynamicRewardedNoFloorUnitImpl(serviceMap, it, rewardedAdsListener, this, adRequester)
        }
        // Floor units come before hard-floor units here. That order breaks ties in bestLoadedUnit.
        floorUnits = (adUnitConfig.floorAdUnits + adUnitConfig.hardFloorAdUnits).map {
            TTPDynamicRewardedFloorUnitImpl(
                serviceMap, it, rewardedAdsListener, this, collector, coordinator, adRequester
            )
        }
        allUnits = floorUnits + listOfNotNull(noFloorUnit)
        Log.d(TAG, "init: floorUnits=${adUnitConfig.floorAdUnits.size} " +
            "hardFloorUnits=${adUnitConfig.hardFloorAdUnits.size} " +
            "noFloor=${adUnitConfig.noFloorAdUnit ?: "nil"}")
    }

    /** Start caching every unit. */
    override fun startCaching() = loadAd()

    override fun setConfiguration(mode: TTPRvMode) { if (mode is TTPRvMode.Disabled) disable() }

    fun loadAd() {
        Log.d(TAG, "loadAd: starting ${allUnits.size} unit(s)")
        allUnits.forEach {
            // The disabled flag is cleared first, so a unit disabled earlier caches again.
            it.disabled = false
            it.startCaching()
        }
    }

    override fun isLoaded(): Boolean = allUnits.any { it.isLoaded() }

    /** The ad currently being shown, or null if none. */
    override fun getShownRewardedAd(): TTPAd? = shownUnit

    /** Loaded ad info for the unit a `show()` would present. */
    override fun getLoadedAdInfo(): TTPLoadedAdInfo? {
        val unit = bestLoadedUnit() ?: return null
        return TTPAdmobLoadedAdInfoFactory.create(unit, unit.loadedAdUnitKey())
    }

    /** Show the top-ranked loaded unit, with this instance as its showing callback. */
    override fun show(rewardListener: TTPEarnedRewardListener) {
        val unit = bestLoadedUnit()
        if (unit == null) {
            Log.d(TAG, "show: no loaded unit available")
            return
        }
        // Set before unit.show so that onShow and onDismiss, even if called during show, find the
        // unit.
        shownUnit = unit
        logDebugCurrentAdShow()
        Log.d(TAG, "show: unit=${unit.key} revenue=${unit.loadedRevenue}")
        unit.show(rewardListener, this)
    }

    /** Disable every unit and notify the outer listener. */
    fun disable() {
        Log.d(TAG, "disable")
        // Cleared so that an onDismiss arriving after disable neither recaches nor skips a later
        // recache.
        recachedOnShow = false
        shownUnit = null
        rewardedAdsListener.disableAd()
        allUnits.forEach { it.disable() }
    }

    // ----- Ranking (Select Ad Unit) --------------------------------------------------

    /** Max-revenue unit among those currently holding a successful load. */
    private fun bestLoadedUnit(): TTPDynamicRewardedAdUnitImpl? =
        allUnits.filter { it.isLoaded() }.maxByOrNull { rankValue(it) }

    private fun rankValue(unit: TTPDynamicRewardedAdUnitImpl): Double {
        val revenue = unit.loadedRevenue
        // A NaN revenue ranks below every real value. Such a unit is chosen only when no other
        // loaded unit reports revenue.
        if (revenue.isNaN()) return Double.NEGATIVE_INFINITY
        return revenue
    }

    // ----- Debug visibility ----------------------------------------------------------

    private fun logDebugCurrentAdShow() {
        val keys = allUnits.map { it.key }
        val networks = allUnits.map { unit ->
            if (unit.isLoaded() && unit.network.isNotEmpty()) unit.network else "NA"
        }
        val revenues = allUnits.map { unit ->
            val rev = unit.loadedRevenue
            // Units that are not loaded, or whose revenue is NaN, report 0.0. The three lists stay
            // index-aligned with allUnits.
            if (unit.isLoaded() && !rev.isNaN()) rev else 0.0
        }
        rewardedAdsListener.onDebugCurrentAdShow(keys, networks, revenues)
    }

    // =================== ShowingCallback ===================

    /** Restarts caching of the shown unit when its network allows cache-on-show. */
    override fun onShow(adNetwork: String) {
        val unit = shownUnit ?: return
        // The match is exact and case-sensitive. Any other network string falls back to recaching
        // on dismiss.
        if (adNetwork !in ALLOWED_CACHE_NETWORKS) return
        recachedOnShow = true
        Log.d(TAG, "onShow: cache-on-show caching unit=${unit.key} network=$adNetwork")
        unit.startCaching()
    }

    override fun onDismiss() {
        val unit = shownUnit
        shownUnit = null
        // shownUnit is cleared before the check, so onDismiss ends the lifecycle on both paths.
        // Resetting recachedOnShow lets the next show use cache-on-show again, and the unit is not
        // cached a second time.
        if (recachedOnShow) {
            recachedOnShow = false
            return
        }
        if (unit != null) {
            Log.d(TAG, "onDismiss: re-caching unit=${unit.key}")
            // Re-enabled before caching, as in loadAd.
            unit.disabled = false
            unit.startCaching()
        }
    }

    // =================== TTPDynamicRewardedUnitDelegate ===================

    override fun onUnitFailedToLoad(unit: TTPDynamicRewardedAdUnitImpl, error: String, network: String) {
        // Forward to the outer listener; no unit is disabled here.
        rewardedAdsListener.onFailedToLoad(unit, error, unit.key, true, false, null, unit.adUnitCpm)
    }

    override fun onUnitReady(unit: TTPDynamicRewardedAdUnitImpl, network: String) {
        // Nothing to forward.
    }
}
