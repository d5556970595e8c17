package com.caltavia.ttplugins.cloudx.ads

import android.app.Activity
import android.util.Log

import com.caltavia.ttplugins.cloudx.bridge.AdRevenueListenerAdapter
import com.caltavia.ttplugins.cloudx.bridge.CloudXBridgeListener
import com.caltavia.ttplugins.cloudx.bridge.CloudXSdkBridge
import com.caltavia.ttplugins.cloudx.bridge.FullscreenAdHandle
import com.caltavia.ttplugins.cloudx.bridge.InterstitialListenerAdapter
import com.caltavia.ttplugins.cloudx.common.CloudXAdapterNames
import com.caltavia.ttplugins.cloudx.common.MainThreadDispatcher
import com.caltavia.ttplugins.cloudx.config.CloudXConfigListener
import com.caltavia.ttplugins.cloudx.config.CloudXConfigParser
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.enums.TTPInterMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo

import io.cloudx.sdk.CloudX

import java.util.UUID

import kotlin.math.pow

/**
 * CloudX interstitial: one key from remote config, loaded and shown via CloudX.
 *
 * The CloudX SDK callbacks drive the lifecycle:
 *  - [onAdLoaded]        — ad ready; emitted via [TTPInterstitialAdListener.onLoaded] with the key.
 *  - [onRevenue]         — revenue paid; emitted as ILRD data and via `onAdRevenuePaid`.
 *  - [onAdShown]         — ad shown; emitted via `onShown`, then the next ad is loaded unless the
 *                           network does not allow caching on show.
 *  - [onAdClicked]       — emitted via `onClick`.
 *  - [onAdShowFailed]    — SHOW failure (emitted via `onShowFailed`, never `onFailedToLoad`).
 *  - [onAdClosed]        — closed; emitted via `onClosed`, then the next ad is loaded.
 *  - [onAdLoadFailed]    — LOAD failure (emitted via `onFailedToLoad`, then a retry is scheduled).
 *
 * A cached (unshown) load is torn down when the config removes the key.
 *
 * **One ad at a time.** The cached ad lives in `currentHandle` until it becomes the showing ad
 * (`showingHandle`, destroyed after hidden or show failure) or is torn down. [show] only presents
 * a ready cached handle and does nothing while another ad is showing.
 *
 * **Retry.** Load failures are retried with exponential backoff (`2^min(5, attempt)` seconds).
 * Retries stop on disable. There is no retry on display failure.
 *
 * The SDK is reached through [bridge]; retries are scheduled on [scheduler]; [activityProvider]
 * supplies the host Activity for loading and showing.
 */
internal class CloudXInterstitialManager(
    private val listener: TTPInterstitialAdListener,
    private val parser: CloudXConfigParser,
    private val bridge: CloudXSdkBridge,
    private val scheduler: MainThreadDispatcher,
    private val activityProvider: () -> Activity,
) : TTPInterstitialManager, CloudXBridgeListener, CloudXConfigListener {

    /** Interstitial disabled by the host. */
    private var hostDisabled = false

    /** Host called [startCaching]. */
    private var cachingRequested = false

    /** A load is in flight and not yet resolved by a callback. */
    private var loadInProgress = false

    /** The cached (unshown) CloudX handle, if any. Created in [maybeLoad], moved to
     *  [showingHandle] on [show], destroyed on load failure and teardown. */
    private var currentHandle: FullscreenAdHandle? = null

    /** The handle of the ad currently being shown; destroyed after hidden or show failure. */
    private var showingHandle: FullscreenAdHandle? = null

    // Per-ad metadata:
    //  - [pendingAdInfo]/[loadedKey]: the ad being LOADED, promoted to [shownAdInfo]/[shownKey] on [show].
    //  - [shownAdInfo]/[shownKey]: the ad being SHOWN, snapshot at show time.
    private var pendingAdInfo: CloudXAdInfo? = null
    private var shownAdInfo: CloudXAdInfo? = null
    private var loadedKey: String? = null
    private var shownKey: String? = null

    /** Consecutive load-failure count; drives 2^n backoff. Reset on load success and on [startCaching]. */
    private var retryAttempt = 0

    /** The pending retry task; cancelled when rescheduled or on teardown. */
    private var retryTask: Runnable? = null

    init {
        // Guards against registering the same manager twice with the parser.
        if (!parser.listeners.contains(this)) {
            parser.listeners.add(this)
        }
    }

    /**
     * Remote config changed:
     *  - key → null: drop any cached or in-flight load and report it as failed
     *  - otherwise: [maybeLoad] with whatever key is current now
     */
    @Synchronized
    override fun onCloudXConfigChanged() {
        val newKey = parser.getInterstitialKey()
        Log.d(
            TAG,
            "onCloudXConfigChanged: key=$newKey loadedKey=$loadedKey " +
                "handleReady=${currentHandle?.ad?.isAdReady() == true} loadInProgress=$loadInProgress"
        )
        if (newKey == null) {
            // Nothing cached and nothing loading means there is nothing to report as failed.
            if (currentHandle == null && !loadInProgress) return
            Log.d(TAG, "onCloudXConfigChanged: interstitial disabled by config")
            // Capture the key and the ad record first: teardown() resets loadedKey and
            // pendingAdInfo, which holds the request id.
            val failedKey = loadedKey
            val failedInfo = pendingAdInfo ?: CloudXAdInfo()
            teardown()
            listener.onFailedToLoad(failedInfo, "disabled by remote config", failedKey, true)
            return
        }
        maybeLoad()
    }

    @Synchronized
    override fun onAdClicked() {
        Log.d(TAG, "onClicked: key=$shownKey network=${shownAdInfo?.adNetwork}")
        // Listeners always receive a non-null ad; an empty CloudXAdInfo is used when no shown ad is
        // recorded.
        listener.onClick(shownAdInfo ?: CloudXAdInfo())
    }

    @Synchronized
    override fun onAdClosed() {
        Log.d(TAG, "onHidden: key=$shownKey network=${shownAdInfo?.adNetwork}")
        listener.onClosed(shownAdInfo ?: CloudXAdInfo())
        cleanupAfterShow()
    }

    /** Destroy the showing handle and load the next ad if caching was requested. */
    fun cleanupAfterShow() {
        Log.d(TAG, "cleanupAfterShow: cachingRequested=$cachingRequested hostDisabled=$hostDisabled")
        showingHandle?.destroy()
        showingHandle = null
        // Host-disabled or never-requested caching leaves the slot empty after a show.
        if (cachingRequested && !hostDisabled) {
            maybeLoad()
        }
    }

    /** The cached handle if it is ready to show, else null. */
    fun readyHandle(): FullscreenAdHandle? {
        val handle: FullscreenAdHandle
        val loaded: Boolean
        // readyHandle is not itself synchronized, so the handle and its ready state are read
        // together under the lock. It returns null while the host has disabled the interstitial,
        // because isLoaded checks hostDisabled.
        synchronized(this) {
            handle = currentHandle ?: return null
            loaded = isLoaded()
        }
        return if (loaded) handle else null
    }

    // ======== load lifecycle (CloudX) ========

    /**
     * Load a CloudX interstitial when caching was requested, the host has not disabled it, no load
     * is in flight, a key is configured and no ready ad is cached. Any stale handle is destroyed
     * before the new one is created.
     */
    fun maybeLoad() {
        if (cachingRequested && !hostDisabled && !loadInProgress) {
            val key = parser.getInterstitialKey()
            if (key == null) {
                Log.d(TAG, "maybeLoad: interstitial key disabled/missing")
                return
            }
            // A ready ad is kept even when the configured key has changed since it loaded.
            // loadedKey can then differ from the current key until the ad is shown or torn down.
            if (currentHandle?.ad?.isAdReady() == true) {
                Log.d(TAG, "maybeLoad: ad already cached (loadedKey=$loadedKey currentKey=$key)")
                return
            }

            // A handle that exists but is not ready is discarded before its replacement is
            // created.
            currentHandle?.destroy()

            // Set before the SDK call, so a re-entrant maybeLoad is skipped. Every caller shown
            // here already holds the manager's lock.
            loadInProgress = true
            loadedKey = key
            // A fresh adRequestId joins the ad-request event with the later loaded/failed events.
            val adRequestId = UUID.randomUUID().toString()
            pendingAdInfo = CloudXAdInfo().also { it.adRequestId = adRequestId }
            listener.sendAdRequest(key, adRequestId)
            Log.d(TAG, "maybeLoad: loading key=$key adRequestId=$adRequestId retryAttempt=$retryAttempt")

            val context = activityProvider()
            Log.d("TTPCloudXSdkBridge", "createInterstitial: adUnitId=$key")
            val ad = CloudX.createInterstitial(context, key)
            val handle = FullscreenAdHandle(ad, this, bridge)
            // Both listeners are attached before load(), so no early callback is missed.
            ad.setListener(InterstitialListenerAdapter(handle))
            ad.setRevenueListener(AdRevenueListenerAdapter(handle))
            // Assign before load() so that a failure callback arriving during load() finds this
            // handle and destroys it, instead of leaving it cached.
            currentHandle = handle
            handle.loadAd()
            return
        }
        Log.d(
            TAG,
            "maybeLoad: skipped (cachingRequested=$cachingRequested " +
                "hostDisabled=$hostDisabled loadInProgress=$loadInProgress)"
        )
    }

    @Synchronized
    override fun getLoadedAdInfo(): TTPLoadedAdInfo? {
        val handle = currentHandle ?: return null
        if (!isLoaded()) return null
        val ad = handle.loadedAd
        // NaN marks revenue that is unknown, as opposed to zero.
        val revenue = ad?.revenue ?: Double.NaN
        val network = ad?.networkName
            ?.let { TTPUtils.convertCloudXMedName(it) } ?: "cloudx-unknown"
        // An empty string stands in when no key is recorded.
        return TTPLoadedAdInfo(revenue, network, loadedKey.orEmpty(), "cloudx_bid")
    }

    @Synchronized
    override fun getShownInterstitial(): TTPAd? = shownAdInfo

    /**
     * Schedule the next load retry with exponential backoff:
     * `delay = 2^(min(5, retryAttempt)) s`. No-op once disabled or when caching was not requested.
     */
    fun scheduleRetry() {
        if (hostDisabled || !cachingRequested) {
            Log.d(
                TAG,
                "scheduleRetry: skipped (hostDisabled=$hostDisabled cachingRequested=$cachingRequested)"
            )
            return
        }
        retryAttempt += 1
        // The counter is bumped before the delay is computed, so the first retry waits 2 s.
        // Attempts 1, 2 and 3 give 2 s, 4 s and 8 s; attempt 5 and every later one give 32 s.
        val step = minOf(RETRY_BACKOFF_CAP, retryAttempt)  // caps growth at 32 s
        val delaySeconds = 2.0.pow(step).toLong()
        Log.d(TAG, "scheduleRetry: retry=$retryAttempt, delay=${delaySeconds}s key=$loadedKey")
        // Only one retry stays queued; a newer schedule replaces an older one.
        retryTask?.let { scheduler.handler.removeCallbacks(it) }
        val task = Runnable { retryLoad() }
        retryTask = task
        scheduler.handler.postDelayed(task, delaySeconds * 1000)
    }

    /**
     * The retry runs on the main-thread handler, so it takes the manager lock itself. retryTask is
     * cleared first because the task has already run and cannot be removed.
     */
    private fun retryLoad() = synchronized(this) {
        retryTask = null
        maybeLoad()
    }

    /**
     * Destroy the cached handle, remove any pending retry, and forget that anything was loaded.
     * Called on a host disable and when the config removes the key. [retryAttempt] is kept.
     * Does not clear [cachingRequested].
     */
    fun teardown() {
        Log.d(
            TAG,
            "teardown: hadHandle=${currentHandle != null} loadInProgress=$loadInProgress " +
                "pendingRetry=${retryTask != null} loadedKey=$loadedKey"
        )
        retryTask?.let { scheduler.handler.removeCallbacks(it) }
        retryTask = null
        // Cleared so that a later maybeLoad can start at once, even if the destroyed load never
        // calls back.
        loadInProgress = false
        currentHandle?.destroy()
        currentHandle = null
        pendingAdInfo = null
        loadedKey = null
    }

    // ======== TTPInterstitialManager ========

    @Synchronized
    override fun isLoaded(): Boolean =
        !hostDisabled && currentHandle?.ad?.isAdReady() == true

    @Synchronized
    override fun setConfiguration(mode: TTPInterMode) {
        Log.d(
            TAG,
            "setConfiguration: mode=${mode::class.java.simpleName} hostDisabled(prev)=$hostDisabled"
        )
        if (mode is TTPInterMode.Disabled) {
            // Host disabled the interstitial surface: drop any cached (unshown) ad.
            Log.d(TAG, "setConfiguration: disabled by host \u2014 tearing down")
            // The flag is set before teardown, and cachingRequested is kept. Re-enabling through
            // setConfiguration does not load by itself; a config change or startCaching does.
            hostDisabled = true
            teardown()
            return
        }
        // This only clears the flag; it does not start a load.
        hostDisabled = false
    }

    @Synchronized
    override fun show() {
        if (showingHandle != null) {
            // Manager allows one ad at a time.
            Log.d(TAG, "show: an interstitial is already showing")
            return
        }
        val handle = currentHandle ?: run {
            Log.d(TAG, "show: no CloudX interstitial to show (loadInProgress=$loadInProgress loadedKey=$loadedKey)")
            return
        }
        // A handle with a load still in flight is not shown and stays cached.
        if (!handle.ad.isAdReady()) {
            Log.d(TAG, "show: no CloudX interstitial to show (loadInProgress=$loadInProgress loadedKey=$loadedKey)")
            return
        }
        // Promote the cached ad to the showing ad and snapshot its metadata for the fullscreen
        // callbacks.
        showingHandle = handle
        // Clear the cached slot before presenting. The maybeLoad call in onAdShown destroys any
        // currentHandle, so leaving the showing handle here would destroy the ad on screen.
        currentHandle = null
        // Snapshot the ad's metadata, because the next load overwrites pendingAdInfo and loadedKey
        // while this ad is still showing.
        shownAdInfo = pendingAdInfo
        shownKey = loadedKey
        pendingAdInfo = null
        Log.d(
            TAG,
            "show: presenting interstitial key=$shownKey network=${shownAdInfo?.adNetwork} " +
                "revenue=${handle.loadedAd?.revenue}"
        )
        TTPBreadCrumbs.writeBreadCrumb("TTPCloudXInterstitial:show")
        handle.show(activityProvider())
    }

    @Synchronized
    override fun startCaching() {
        Log.d(
            TAG,
            "startCaching: cachingRequested(prev)=$cachingRequested loadInProgress=$loadInProgress " +
                "alreadyLoaded=${currentHandle?.ad?.isAdReady() == true}"
        )
        cachingRequested = true
        // An explicit caching request restarts the backoff at 2 s.
        retryAttempt = 0
        maybeLoad()
    }

    // ======== CloudX callbacks ========

    @Synchronized
    override fun onAdLoaded(revenue: Double?, networkName: String?, adFormat: String?, adUnitId: String?) {
        Log.d(TAG, "onLoaded: revenue=$revenue network=$networkName key=$loadedKey")
        TTPBreadCrumbs.writeBreadCrumb("TTPCloudXInterstitial:onAdLoaded")
        loadInProgress = false
        retryAttempt = 0
        // If pendingAdInfo was dropped, for example by teardown, the load callback gets a fresh
        // record.
        val adInfo = pendingAdInfo ?: CloudXAdInfo().also { pendingAdInfo = it }
        adInfo.loaded = true
        if (!networkName.isNullOrEmpty()) {
            adInfo.networkName = networkName
            adInfo.adNetwork = TTPUtils.convertCloudXMedName(networkName)
        }
        adInfo.adFormat = adFormat
        adInfo.adUnitId = adUnitId
        listener.onLoaded(adInfo, revenue, loadedKey, false)
    }

    @Synchronized
    override fun onAdLoadFailed(error: String?) {
        val reason = error ?: "unknown"
        Log.d(TAG, "onLoadFailed: $reason key=$loadedKey retryAttempt=$retryAttempt")
        TTPBreadCrumbs.writeBreadCrumb("TTPCloudXInterstitial:onAdFailedToLoad:error=$reason")
        loadInProgress = false
        val adInfo = pendingAdInfo ?: CloudXAdInfo()
        // The failed handle is dropped, so the next maybeLoad creates a new one.
        currentHandle?.destroy()
        currentHandle = null
        pendingAdInfo = null
        listener.onFailedToLoad(adInfo, reason, loadedKey, true)
        // The failure is reported before the retry is scheduled. Retries are skipped once the host
        // disables the interstitial or caching was never requested.
        scheduleRetry()
    }

    @Synchronized
    override fun onAdShowFailed(error: String?) {
        Log.d(TAG, "onDisplayFailed: ${error ?: "unknown"} key=$shownKey network=${shownAdInfo?.adNetwork}")
        listener.onShowFailed(shownAdInfo ?: CloudXAdInfo(), error ?: "unknown", shownKey)
        cleanupAfterShow()
    }

    @Synchronized
    override fun onAdShown() {
        Log.d(TAG, "onDisplayed: key=$shownKey network=${shownAdInfo?.adNetwork}")
        val shown = shownAdInfo
        // Marks the shown ad as consumed before listeners see it.
        shown?.loaded = false
        listener.onShown(shown ?: CloudXAdInfo())
        val network = shownAdInfo?.adNetwork ?: "cloudx-unknown"
        // Some networks cannot load the next ad while one is showing; they reload on hidden.
        if (CloudXAdapterNames.adapterNames.contains(network)) {
            Log.d(TAG, "onDisplayed: cache-on-show not allowed for $network; next load waits for hidden")
            return
        }
        // The showing handle has already left currentHandle, so this starts a separate load
        // alongside the shown ad.
        maybeLoad()
    }

    @Synchronized
    override fun onRevenue(revenue: Double?, precision: String?, networkName: String?) {
        Log.d(
            TAG,
            "onRevenuePaid: revenue=$revenue precision=$precision network=$networkName " +
                "key=${shownKey ?: loadedKey}"
        )
        // Revenue is attributed to the shown ad when there is one, otherwise to the ad being
        // loaded.
        val adInfo = shownAdInfo ?: pendingAdInfo ?: CloudXAdInfo()
        // A paid event without a revenue value is still reported, with revenue 0.
        val data = TTPILRDData((revenue ?: 0.0).toFloat(), "USD", precision ?: "NA", null)
        data.setAdUnitId(shownKey ?: loadedKey)
        listener.onILRDDataReceived(adInfo, data, shownKey ?: loadedKey)
        listener.onAdRevenuePaid(adInfo, data)
    }

    override fun onAdEarnedReward(amount: Int, label: String?) {}

    companion object {
        private const val TAG = "TTPCloudXInterstitialManager"
        /** Backoff: delay = 2^min(retryAttempt, cap) seconds. */
        private const val RETRY_BACKOFF_CAP = 5
    }
}
