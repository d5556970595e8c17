/*
 * Manages one CloudX rewarded ad for the host: it loads the ad when caching is requested, hands it
 * off to show, and reports each lifecycle event to TTPRewardedAdsListener. maybeLoad creates the
 * SDK ad and wraps it in a FullscreenAdHandle, and the bridge callbacks then drive the state. Load
 * failures go to scheduleRetry, which backs off exponentially on the main-thread handler. show
 * moves the ready handle, its ad record and its key from the loaded slots to the shown slots, so
 * another ad can load while one is on screen. Public and callback methods lock this instance, and
 * the retry runnable locks the same monitor.
 */
package com.caltavia.ttplugins.cloudx.ads

import android.app.Activity
import android.content.Context
import com.caltavia.ttplugins.cloudx.bridge.AdRevenueCallbackAdapter
import com.caltavia.ttplugins.cloudx.bridge.CloudXBridgeListener
import com.caltavia.ttplugins.cloudx.bridge.CloudXSdkBridge
import com.caltavia.ttplugins.cloudx.bridge.FullscreenAdHandle
import com.caltavia.ttplugins.cloudx.bridge.RewardedListenerAdapter
import com.caltavia.ttplugins.cloudx.common.CloudXAdapterNames
import com.caltavia.ttplugins.cloudx.common.MainThreadDispatcher
import com.caltavia.ttplugins.cloudx.config.CloudXConfigListener
import com.caltavia.ttplugins.cloudx.config.CloudXConfigParser
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.enums.TTPRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoManager
import io.cloudx.sdk.CloudX
import java.util.UUID
import kotlin.math.pow

/**
 * activityProvider is called again on every load and every show, so it must return a usable
 * Activity each time.
 */
class CloudXRewardedManager(
    private val listener: TTPRewardedAdsListener,
    private val parser: CloudXConfigParser,
    private val bridge: CloudXSdkBridge,
    private val scheduler: MainThreadDispatcher,
    private val activityProvider: () -> Activity,
) : TTPRewardedVideoManager, CloudXBridgeListener, CloudXConfigListener {

    /**
     * Set only by setConfiguration; while true, loads and retries are skipped and isLoaded reports
     * false.
     */
    private var hostDisabled = false
    /**
     * Set only by startCaching and never cleared here, so nothing loads until the host first calls
     * startCaching.
     */
    private var cachingRequested = false
    /**
     * Keeps maybeLoad from starting a second load; it is cleared by onAdLoaded, onAdLoadFailed and
     * teardown.
     */
    private var loadInProgress = false

    /**
     * Holds the ad that is loading or cached; show moves it to shownAdHandle and nulls this slot.
     */
    internal var adHandle: FullscreenAdHandle? = null
    private var shownAdHandle: FullscreenAdHandle? = null
    /**
     * The record for adHandle, created in maybeLoad with a fresh request id and filled in by
     * onAdLoaded.
     */
    private var pendingAdInfo: CloudXAdInfo? = null
    private var shownAdInfo: CloudXAdInfo? = null
    /**
     * loadedKey names the unit being loaded or cached, and shownKey names the unit on screen, so
     * events for each are reported against the right key.
     */
    private var loadedKey: String? = null
    private var shownKey: String? = null

    /**
     * Reset by onAdLoaded and startCaching and raised by scheduleRetry; its exponent stops growing
     * at 5.
     */
    private var retryAttempt = 0
    private var retryTask: Runnable? = null
    private var earnedRewardListener: TTPEarnedRewardListener? = null

    /**
     * Registers once for onCloudXConfigChanged, so a repeated listener list entry cannot double
     * the callbacks.
     */
    init {
        if (!parser.listeners.contains(this)) {
            parser.listeners.add(this)
        }
    }

    // ─────────────────────── Bridge callbacks ───────────────────────

    @Synchronized
    override fun onAdLoaded(
        revenue: Double?,
        networkName: String?,
        adFormat: String?,
        adUnitId: String?,
    ) {
        android.util.Log.d("TTPCloudXRewardedVideoManager", "onLoaded: revenue=$revenue network=$networkName key=$loadedKey")
        TTPBreadCrumbs.writeBreadCrumb("TTPCloudXRewarded:onAdLoaded")
        loadInProgress = false
        retryAttempt = 0
        // If teardown has cleared the record, a fresh one is created and stored so that show can
        // still pick it up.
        val info = pendingAdInfo ?: CloudXAdInfo().also { pendingAdInfo = it }
        info.loaded = true
        // A null or empty network name leaves any earlier networkName and adNetwork unchanged.
        networkName?.takeIf { it.isNotEmpty() }?.let {
            info.networkName = it
            info.adNetwork = TTPUtils.convertCloudXMedName(it)
        }
        info.adFormat = adFormat
        info.adUnitId = adUnitId
        listener.onLoaded(info, revenue, loadedKey, false)
    }

    @Synchronized
    override fun onAdLoadFailed(
        error: String?,
    ) {
        val message = error ?: "unknown"
        android.util.Log.d("TTPCloudXRewardedVideoManager", "onLoadFailed: $message key=$loadedKey retryAttempt=$retryAttempt")
        TTPBreadCrumbs.writeBreadCrumb("TTPCloudXRewarded:onAdFailedToLoad:error=$message")
        loadInProgress = false
        // The record is taken before pendingAdInfo is cleared, so the failure is reported against
        // the request that failed.
        val info = pendingAdInfo ?: CloudXAdInfo()
        // The failed handle is destroyed and dropped so the next maybeLoad builds a new ad instead
        // of reusing it.
        adHandle?.destroy()
        adHandle = null
        pendingAdInfo = null
        listener.onFailedToLoad(info, message, loadedKey, true, false)
        scheduleRetry()
    }

    @Synchronized
    override fun onAdShown() {
        android.util.Log.d("TTPCloudXRewardedVideoManager", "onDisplayed: key=$shownKey network=${shownAdInfo?.adNetwork}")
        // The shown record is no longer a cached ad, so its loaded flag drops.
        shownAdInfo?.let { it.loaded = false }
        listener.onShown(shownAdInfo ?: CloudXAdInfo())
        val network = shownAdInfo?.adNetwork ?: "cloudx-unknown"
        if (network in CloudXAdapterNames.adapterNames) {
            // Listed networks may not cache while an ad is on screen; the next load waits until it is hidden.
            android.util.Log.d("TTPCloudXRewardedVideoManager", "onDisplayed: cache-on-show not allowed for $network; next load waits for hidden")
        } else {
            // show has already nulled adHandle, so maybeLoad creates a new ad while this one is
            // still on screen.
            maybeLoad()
        }
    }

    @Synchronized
    override fun onAdShowFailed(error: String?) {
        val message = error ?: "unknown"
        android.util.Log.d("TTPCloudXRewardedVideoManager", "onDisplayFailed: $message key=$shownKey network=${shownAdInfo?.adNetwork}")
        // The reward listener is dropped so that a reward event arriving after a failed show is
        // not passed on.
        earnedRewardListener = null
        listener.onShowFailed(shownAdInfo ?: CloudXAdInfo(), message, shownKey)
        cleanupAfterShow()
    }

    @Synchronized
    override fun onAdClicked() {
        android.util.Log.d("TTPCloudXRewardedVideoManager", "onClicked: key=$shownKey network=${shownAdInfo?.adNetwork}")
        listener.onClick(shownAdInfo ?: CloudXAdInfo())
    }

    @Synchronized
    override fun onAdClosed() {
        android.util.Log.d("TTPCloudXRewardedVideoManager", "onHidden: key=$shownKey network=${shownAdInfo?.adNetwork}")
        listener.onClosed(shownAdInfo ?: CloudXAdInfo())
        cleanupAfterShow()
    }

    @Synchronized
    override fun onRevenue(
        revenue: Double?,
        precision: String?,
        networkName: String?,
    ) {
        android.util.Log.d("TTPCloudXRewardedVideoManager", "onRevenuePaid: revenue=$revenue precision=$precision network=$networkName key=${shownKey ?: loadedKey}")
        // Revenue is credited to the shown ad first, then to the ad being loaded, and otherwise to
        // an empty record.
        val info = shownAdInfo ?: pendingAdInfo ?: CloudXAdInfo()
        // A paid event without a revenue value is still reported, with revenue 0.
        val ilrd = TTPILRDData((revenue ?: 0.0).toFloat(), "USD", precision ?: "NA", null).apply {
            // The key follows the same order, shown key first and then loaded key.
            setAdUnitId(shownKey ?: loadedKey)
        }
        listener.onILRDDataReceived(info, ilrd, shownKey ?: loadedKey)
        listener.onAdRevenuePaid(info, ilrd)
    }

    @Synchronized
    override fun onAdEarnedReward(
        amount: Int,
        label: String?,
    ) {
        val network = (shownAdInfo ?: pendingAdInfo)?.adNetwork ?: "cloudx-unknown"
        android.util.Log.d("TTPCloudXRewardedVideoManager", "onUserRewarded: amount=$amount label=$label network=$network hasEarnedRewardListener=${earnedRewardListener != null}")
        // At most one reward is delivered per show, because the listener is cleared after the
        // first event.
        earnedRewardListener?.onUserEarnedReward(amount, label.orEmpty(), network)
        earnedRewardListener = null
    }

    // ─────────────────────── Loading ───────────────────────

    private fun maybeLoad() {
        // Each of these guards makes the call a no-op; a retry or a hidden event will call it
        // again later.
        if (!cachingRequested || hostDisabled || loadInProgress) {
            android.util.Log.d("TTPCloudXRewardedVideoManager", "maybeLoad: skipped (cachingRequested=$cachingRequested hostDisabled=$hostDisabled loadInProgress=$loadInProgress)")
            return
        }
        val key = parser.getRewardedKey()
        if (key == null) {
            android.util.Log.d("TTPCloudXRewardedVideoManager", "maybeLoad: rewarded key disabled/missing")
            return
        }
        // A ready ad is kept even if the config key has changed since it loaded; only a handle
        // that is not ready gets replaced.
        if (adHandle?.ad?.isAdReady == true) {
            android.util.Log.d("TTPCloudXRewardedVideoManager", "maybeLoad: ad already cached (loadedKey=$loadedKey currentKey=$key)")
            return
        }

        adHandle?.destroy()
        loadInProgress = true
        loadedKey = key
        // The request id ties the host's ad-request event to the record that onAdLoaded and
        // onAdLoadFailed later report.
        val requestId = UUID.randomUUID().toString()
        pendingAdInfo = CloudXAdInfo().apply { adRequestId = requestId }
        listener.sendAdRequest(key, requestId)
        android.util.Log.d("TTPCloudXRewardedVideoManager", "maybeLoad: loading key=$key adRequestId=$requestId retryAttempt=$retryAttempt")

        val context: Context = activityProvider()
        android.util.Log.d("TTPCloudXSdkBridge", "createRewarded: adUnitId=$key")
        val ad = CloudX.createRewarded(context, key)
        // The handle receives this manager as its listener, so SDK events come back through the
        // bridge callbacks above.
        val handle = FullscreenAdHandle(ad, this, bridge)
        ad.setListener(RewardedListenerAdapter(handle))
        ad.setRevenueListener(AdRevenueCallbackAdapter(handle))
        // The handle is stored before loadAd, so a callback that fires during loadAd finds it, and
        // onAdLoadFailed can destroy it.
        adHandle = handle
        handle.loadAd()
    }

    private fun scheduleRetry() {
        if (hostDisabled || !cachingRequested) {
            android.util.Log.d("TTPCloudXRewardedVideoManager", "scheduleRetry: skipped (hostDisabled=$hostDisabled cachingRequested=$cachingRequested)")
            return
        }
        retryAttempt += 1
        // The delay is 2^min(5, attempt) seconds: attempt 1 gives 2 s, attempt 3 gives 8 s, and
        // attempt 5 or later gives 32 s.
        val backoffSeconds = 2.0.pow(minOf(5, retryAttempt)).toLong()
        android.util.Log.d("TTPCloudXRewardedVideoManager", "scheduleRetry: retry=$retryAttempt, delay=${backoffSeconds}s key=$loadedKey")
        // Any retry still pending is cancelled, so at most one retry is queued at a time.
        retryTask?.let { scheduler.handler.removeCallbacks(it) }
        val task = Runnable {
            // The retry runs on the handler thread, so it takes the same lock as the @Synchronized
            // methods before it touches state.
            synchronized(this) {
                retryTask = null
                maybeLoad()
            }
        }
        retryTask = task
        scheduler.handler.postDelayed(task, backoffSeconds * 1000)
    }

    // ─────────────────────── Show lifecycle ───────────────────────

    @Synchronized
    override fun show(earnedListener: TTPEarnedRewardListener) {
        // Only one ad can be on screen; a second show call is ignored until cleanupAfterShow
        // clears the slot.
        if (shownAdHandle != null) {
            android.util.Log.d("TTPCloudXRewardedVideoManager", "show: a rewarded ad is already showing")
            return
        }
        val handle = adHandle
        if (handle == null || !handle.ad.isAdReady) {
            android.util.Log.d("TTPCloudXRewardedVideoManager", "show: no CloudX rewarded ad to show (loadInProgress=$loadInProgress loadedKey=$loadedKey)")
            return
        }
        // The ownership handoff: the loaded slots move to the shown slots and are emptied, so
        // later load callbacks cannot overwrite the data of the showing ad.
        earnedRewardListener = earnedListener
        shownAdHandle = handle
        adHandle = null
        shownAdInfo = pendingAdInfo
        shownKey = loadedKey
        pendingAdInfo = null
        android.util.Log.d("TTPCloudXRewardedVideoManager", "show: presenting rewarded ad key=$shownKey network=${shownAdInfo?.adNetwork} revenue=${handle.loadedAd?.revenue}")
        TTPBreadCrumbs.writeBreadCrumb("TTPCloudXRewarded:show")
        handle.show(activityProvider())
    }

    private fun cleanupAfterShow() {
        android.util.Log.d("TTPCloudXRewardedVideoManager", "cleanupAfterShow: cachingRequested=$cachingRequested hostDisabled=$hostDisabled")
        // Only the shown ad is destroyed; a newer ad cached during the show stays in adHandle.
        shownAdHandle?.destroy()
        shownAdHandle = null
        if (cachingRequested && !hostDisabled) {
            maybeLoad()
        }
    }

    // ─────────────────────── Host-facing API ───────────────────────

    @Synchronized
    override fun startCaching() {
        android.util.Log.d("TTPCloudXRewardedVideoManager", "startCaching: cachingRequested(prev)=$cachingRequested loadInProgress=$loadInProgress alreadyLoaded=${adHandle?.ad?.isAdReady == true}")
        cachingRequested = true
        // An explicit request from the host restarts the backoff at 2 seconds.
        retryAttempt = 0
        maybeLoad()
    }

    @Synchronized
    override fun isLoaded(): Boolean = !hostDisabled && adHandle?.ad?.isAdReady == true

    @Synchronized
    override fun getLoadedAdInfo(): TTPLoadedAdInfo? {
        val handle = adHandle ?: return null
        // This check also turns the result to null while the host has disabled rewarded ads.
        if (!isLoaded()) return null
        // NaN marks revenue the SDK did not report, so it is not mistaken for a real zero.
        val revenue = handle.loadedAd?.revenue ?: Double.NaN
        val network = handle.loadedAd?.networkName
            ?.let { TTPUtils.convertCloudXMedName(it) }
            ?: "cloudx-unknown"
        return TTPLoadedAdInfo(revenue, network, loadedKey.orEmpty(), "cloudx_bid")
    }

    @Synchronized
    override fun getShownRewardedAd(): TTPAd? = shownAdInfo

    @Synchronized
    override fun setConfiguration(mode: TTPRvMode) {
        android.util.Log.d("TTPCloudXRewardedVideoManager", "setConfiguration: mode=${mode::class.java.simpleName} hostDisabled(prev)=$hostDisabled")
        // Disabled tears down any pending load, but a showing ad is left alone; other modes only
        // clear the flag and start no load.
        if (mode is TTPRvMode.Disabled) {
            android.util.Log.d("TTPCloudXRewardedVideoManager", "setConfiguration: disabled by host — tearing down")
            hostDisabled = true
            teardown()
        } else {
            hostDisabled = false
        }
    }

    @Synchronized
    override fun onCloudXConfigChanged() {
        val key = parser.getRewardedKey()
        android.util.Log.d("TTPCloudXRewardedVideoManager", "onCloudXConfigChanged: key=$key loadedKey=$loadedKey handleReady=${adHandle?.ad?.isAdReady == true} loadInProgress=$loadInProgress")
        // A null key means the config has turned rewarded ads off.
        if (key == null) {
            // A failure is reported only when a load was running or a handle existed; otherwise
            // the change is silent.
            if (adHandle != null || loadInProgress) {
                android.util.Log.d("TTPCloudXRewardedVideoManager", "onCloudXConfigChanged: rewarded disabled by config")
                // Capture the key and the ad record before teardown() clears them, so the failure
                // is reported against the key and request that were loading.
                val failedKey = loadedKey
                val failedInfo = pendingAdInfo ?: CloudXAdInfo()
                teardown()
                listener.onFailedToLoad(failedInfo, "disabled by remote config", failedKey, true, false)
            }
            return
        }
        // With a key present, this starts a load if caching was requested and nothing is cached or
        // loading.
        maybeLoad()
    }

    /**
     * Clears all load-side state and any queued retry; the shown slots and retryAttempt are left
     * as they are.
     */
    private fun teardown() {
        android.util.Log.d("TTPCloudXRewardedVideoManager", "teardown: hadHandle=${adHandle != null} loadInProgress=$loadInProgress pendingRetry=${retryTask != null} loadedKey=$loadedKey")
        retryTask?.let { scheduler.handler.removeCallbacks(it) }
        retryTask = null
        loadInProgress = false
        adHandle?.destroy()
        adHandle = null
        pendingAdInfo = null
        loadedKey = null
    }
}
