package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic

import android.util.Log
import com.caltavia.ttplugins.adsmanager.TTPAdmobLoadedAdInfoFactory
import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.ShowingCallback
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.enums.TTPInterMode
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeAdUnitConfiguration
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.interfaces.PopupMgr
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo

/**
 * Coordinator that manages ad-unit-specific implementations
 * (no-floor / floor / hard-floor) for the interstitial dynamic flow.
 *
 *   1. `loadAd()` enables every impl (`disabled=false`) and kicks off
 *      `startCaching()` per impl in array order.
 *   2. `show()` selects the best-loaded impl by descending `loadedRevenue`
 *      (NaN revenue ranks lowest), tracks it as current, fires
 *      `logDebugCurrentAdShow()`, then dispatches `show(this)` on that one impl.
 *   3. The coordinator is itself a `ShowingCallback`: `onShow(adNetwork)`
 *      checks the allow-list against `adNetwork`, then `startCaching()` on
 *      the shown impl; `onDismiss()` re-caches the same impl that was just shown.
 *   4. `disable()` clears the `recachedOnShow` flag, clears `shownUnit`,
 *      disables the listener, then calls `disable()` on every impl in array order.
 */
class TTPDynamicInterstitialAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    adUnitConfig: TTPDynamicModeAdUnitConfiguration,
    coordinator: TTPDynamicModeCoordinator,
    collector: TTPAdHistoryCollector,
    private val interstitialAdsListener: TTPInterstitialAdListener,
    adRequester: TTPInterstitialAdRequester = TTPInterstitialAdRequester.DEFAULT
) : ShowingCallback, TTPDynamicInterstitialUnitDelegate, TTPInterstitialManager {

    // Set when the shown unit was already re-cached from `onShow`.
    private var recachedOnShow: Boolean = false

    // The impl that scored best at `show()`-time. Used by
    // `getShownInterstitial()`, `onShow()` and `onDismiss()`.
    private var shownUnit: TTPDynamicInterstitialAdUnitImpl? = null

    private val noFloorUnit: TTPDynamicInterstitialNoFloorUnitImpl?
    private val floorUnits: List<TTPDynamicInterstitialFloorUnitImpl>
    private val allUnits: List<TTPDynamicInterstitialAdUnitImpl>

    // `null` means the service is not available; in that case `onShow`
    // drops the re-cache silently.
    private val popupMgr: PopupMgr?

    init {
        // One impl per ad-unit declared in the config; floor and hard-floor
        // units first, the no-floor unit (if any) last.
        noFloorUnit = adUnitConfig.noFloorAdUnit?.let { noFloor ->
            TTPDynamicInterstitialNoFloorUnitImpl(
                serviceMap,
                noFloor,
                interstitialAdsListener,
                this,
                adRequester
            )
        }
        // Hard-floor configs build the same floor impl type, so both kinds share one list in
        // config order.
        floorUnits = (adUnitConfig.floorAdUnits + adUnitConfig.hardFloorAdUnits).map { config ->
            TTPDynamicInterstitialFloorUnitImpl(
                serviceMap,
                config,
                interstitialAdsListener,
                this,
                collector,
                coordinator,
                adRequester
            )
        }
        // Order matters: floor units, then hard-floor units, then the no-floor unit.
        // `bestLoadedUnit` keeps the first of equal-revenue units, so on a tie a floor unit beats
        // a hard-floor unit, and both beat the no-floor unit.
        allUnits = floorUnits + listOfNotNull(noFloorUnit)

        popupMgr = serviceMap.getService(PopupMgr::class.java)

        Log.d(
            TAG,
            "init: floorUnits=${adUnitConfig.floorAdUnits.size} " +
                "hardFloorUnits=${adUnitConfig.hardFloorAdUnits.size} " +
                "noFloor=${adUnitConfig.noFloorAdUnit ?: "nil"}"
        )
    }

    /**
     * Re-enables and begins caching every unit in array order.
     */
    override fun startCaching() = loadAd()

    override fun setConfiguration(mode: TTPInterMode) { if (mode is TTPInterMode.Disabled) disable() }

    fun loadAd() {
        Log.d(TAG, "loadAd: starting ${allUnits.size} unit(s)")
        for (impl in allUnits) {
            // Re-arms units that a previous `disable()` switched off; otherwise `startCaching`
            // would run on a disabled unit.
            impl.disabled = false
            impl.startCaching()
        }
    }

    /** True if any ad unit (including no-floor) is currently loaded. */
    override fun isLoaded(): Boolean = allUnits.any { it.isLoaded() }

    /**
     * The ad unit currently selected by `show()`, or `null` if nothing has
     * been selected yet (or after dismissal / `disable()`).
     */
    override fun getShownInterstitial(): TTPAd? = shownUnit

    /**
     * `TTPLoadedAdInfo` snapshot of the best loaded impl (highest revenue),
     * built via [TTPAdmobLoadedAdInfoFactory.create]. Returns `null` when no
     * unit is loaded.
     */
    override fun getLoadedAdInfo(): TTPLoadedAdInfo? {
        val unit = bestLoadedUnit() ?: return null
        // The key comes from the same unit as the info, so both describe one loaded ad.
        return TTPAdmobLoadedAdInfoFactory.create(unit, unit.loadedAdUnitKey())
    }

    /**
     * Selects the loaded impl with the highest `loadedRevenue` and forwards
     * the `show` call. Loaded units with NaN revenue stay eligible but rank lowest.
     */
    override fun show() {
        val unit = bestLoadedUnit() ?: run {
            Log.d(TAG, "show: no loaded unit available")
            return
        }
        // Set before `unit.show(this)` so that an `onShow` or `onDismiss` arriving from inside
        // that call already finds the unit.
        shownUnit = unit
        // Logged before the unit shows, so the snapshot reflects the loaded state that the
        // selection was based on.
        logDebugCurrentAdShow()
        Log.d(TAG, "show: unit=${unit.key} revenue=${unit.loadedRevenue}")
        unit.show(this)
    }

    /**
     * Resets the re-cache flag, clears the current-unit tracker, disables the
     * event listener, and disables every unit in array order.
     */
    fun disable() {
        Log.d(TAG, "disable")
        // Without this reset, a leftover flag from a show that never dismissed would make the next
        // `onDismiss` skip its re-cache.
        recachedOnShow = false
        // With no current unit, late `onShow` returns early and late `onDismiss` re-caches
        // nothing.
        shownUnit = null
        interstitialAdsListener.disableAd()
        for (impl in allUnits) {
            impl.disable()
        }
    }

    // ---------- helpers ----------

    /**
     * Picks the loaded impl with the highest rank value; on ties the first
     * one in array order wins.
     */
    private fun bestLoadedUnit(): TTPDynamicInterstitialAdUnitImpl? =
        allUnits.filter { it.isLoaded() }.maxByOrNull { rankValue(it) }

    /** Loaded revenue, or negative infinity when the revenue is NaN. */
    private fun rankValue(unit: TTPDynamicInterstitialAdUnitImpl): Double =
        unit.loadedRevenue.takeUnless { it.isNaN() } ?: Double.NEGATIVE_INFINITY

    /**
     * One entry per inner unit: key, network ("NA" when not loaded or empty)
     * and revenue (0.0 when not loaded or NaN).
     */
    private fun logDebugCurrentAdShow() {
        val keys = allUnits.map { it.key }
        val networks = allUnits.map { unit ->
            if (unit.isLoaded() && unit.network.isNotEmpty()) unit.network else "NA"
        }
        // The three lists are index-aligned with `allUnits`. Not-loaded or NaN revenue is reported
        // as 0.0, for example [1.2, 0.0, 0.4].
        val revenues = allUnits.map { unit ->
            if (unit.isLoaded() && !unit.loadedRevenue.isNaN()) unit.loadedRevenue else 0.0
        }
        interstitialAdsListener.onDebugCurrentAdShow(keys, networks, revenues)
    }

    // ---------- ShowingCallback (receives events from the shown unit) ----------

    /**
     * Only re-caches when `popupMgr.cacheAdsOnShow()` is true AND the network
     * is on the hard-coded allow-list. Sets `recachedOnShow = true` so the
     * following `onDismiss` skips its own re-cache.
     */
    override fun onShow(adNetwork: String) {
        // A show event with no tracked unit, for example after `disable()`, is ignored.
        val unit = shownUnit ?: return
        if (!cacheAdsOnShow(adNetwork)) return
        // The flag stays set until the next `onDismiss` or `disable()`, and only one of the two
        // clears it.
        recachedOnShow = true
        Log.d(TAG, "onShow: cache-on-show caching unit=${unit.key} network=$adNetwork")
        unit.startCaching()
    }

    /**
     * `popupMgr.cacheAdsOnShow()` combined with the hard-coded network allow-list.
     */
    private fun cacheAdsOnShow(adNetwork: String): Boolean =
        popupMgr != null && popupMgr.cacheAdsOnShow() && ALLOWED_CACHE_NETWORKS.contains(adNetwork)

    override fun onDismiss() {
        val unit = shownUnit
        // Cleared before the early return, so `getShownInterstitial()` is null after every
        // dismissal.
        shownUnit = null
        if (recachedOnShow) {
            // Already re-cached on show — skip to avoid double-cache.
            recachedOnShow = false
            return
        }
        unit?.let {
            Log.d(TAG, "onDismiss: re-caching unit=${it.key}")
            // Re-arm the unit before re-caching so the request is not skipped.
            it.disabled = false
            it.startCaching()
        }
    }

    /**
     * The `network` argument is not forwarded; the failure is reported with the unit's own key and
     * CPM.
     */
    override fun onUnitFailedToLoad(unit: TTPDynamicInterstitialAdUnitImpl, error: String, network: String) {
        // Forward unit-specific failures to the host listener, with the unit's CPM.
        interstitialAdsListener.onFailedToLoad(
            unit,
            error,
            unit.key,
            true,
            null,
            unit.adUnitCpm
        )
    }

    /**
     * Readiness needs no action here, because `show()` rechecks `isLoaded()` on every call.
     */
    override fun onUnitReady(unit: TTPDynamicInterstitialAdUnitImpl, network: String) {
    }

    companion object {
        private const val TAG = "TTPDynamicInterstitialAd"

        /**
         * Networks for which the shown unit is re-cached on show.
         */
        private val ALLOWED_CACHE_NETWORKS = listOf(
            "admob",
            "admob-applovin",
            "admob-mintegral",
            "admob-facebook",
            "admob-unityads",
            "admob-vungle"
        )
    }
}
