package com.privotec.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAd
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPEarnedRewardListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedVideoManager
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A [TTPRewardedVideoManager] implementation which also handles caching and waterfalling.
 *
 * Only one rewarded ad is cached at a time.
 */
class TTPRewardedVideoManagerImpl(
    private val serviceMap: TTPServiceManager.ServiceMap,
    private val rewardedAdsListener: TTPRewardedAdsListener,
) : TTPRewardedVideoManager {

    companion object {
        private val TAG = TTPRewardedVideoManagerImpl::class.java.simpleName

        // It defines the network names for which the next ad for cache will be loaded on ad show
        private val ALLOWED_CACHE_NETWORKS = listOf(
            "admob",
            "admob-applovin",
            "admob-mintegral",
            "admob-facebook",
            "admob-unityads",
            "admob-vungle",
        )
    }

    /**
     * It holds at most one ad, because cacheNextAd returns while it is non-empty. It is read from
     * Main; the retry timer hands its loads to Main too.
     */
    private var rewardedAdQueue: ConcurrentLinkedQueue<TTPBaseRewardedAdImpl> = ConcurrentLinkedQueue()

    /**
     * Contains the current rewarded ad object created for the purpose of showing
     */
    private var showingRewardedAd: TTPBaseRewardedAdImpl? = null

    // Rewarded video metadata (used for creating the underlying TTPBaseRewardedAdImpl
    // objects when needed).
    // A non-empty [waterfall] creates a TTPWaterfallRewardedAdImpl, otherwise a
    // TTPRewardedAdImpl is created with [key].
    // This field is set in the setKey method
    private var key: String = ""
    // This field is set in the setWaterfall method
    private var waterfall: List<String> = listOf()

    // If caching is disabled, then no new ad will be loaded after the current one has been shown.
    // This variable starts as false. It's set to true when disable() is called and back to false
    // when startCaching is called.
    private var disabled: Boolean = false

    // Indicates if the caching timer is active (might need to be canceled if disable is called).
    private var cachingTimer: Timer? = null

    // Indicates that startCaching has already been called; no ad is cached before that.
    private var readyToCache: Boolean = false

    // Set while an ad is being loaded, so that only one load runs at a time.
    private var isCachingInProgress: Boolean = false

    // The ad of the load in progress; a load that disable() abandoned no longer matches it.
    private var cachingAd: TTPBaseRewardedAdImpl? = null

    // On caching failure, the exponential back-off logic will increase this value to make sure
    // we don't load too often after failures
    private var cachingRetryAttempt: Int = 0

    override fun setKey(key: String, hadPriorRemoteConfig: Boolean) {
        Log.d(TAG, "setKey: key=$key")
        this.key = key
    }

    override fun setWaterfall(waterfall: List<String>, hadPriorRemoteConfig: Boolean) {
        this.waterfall = waterfall
    }

    override fun getLocationsWithTheSameKey(location: String): List<String> {
        return listOf(location)
    }

    override fun updateLocationsConfiguration(configuration: JSONObject?) {
        Log.d(TAG, "updateLocationsConfiguration: not implemented in Admob")
    }

    override fun getKey(): String {
        return key
    }

    override fun getLocation(): String {
        return "default"
    }

    override fun startCaching() {
        Log.d(TAG, "startCaching: ")
        // disable() leaves readyToCache true, so this call turns caching back on and starts a load
        // straight away.
        readyToCache = true
        disabled = false
        cacheNextAd()
    }

    // Creates and loads the next rewarded ad, unless caching has not started yet, an ad is
    // already queued or another load is in progress.
    private fun cacheNextAd() {
        Log.d(TAG, "cacheNextAd: ")
        if (!readyToCache) {
            Log.d(TAG, "cacheNextAd: not ready to cache yet")
            return
        }

        if (!rewardedAdQueue.isEmpty()) {
            // Only one ad is cached at a time.
            Log.d(TAG, "cacheNextAd: queue full")
            return
        }

        if (isCachingInProgress) {
            Log.d(TAG, "cacheNextAd: caching already in progress")
            return
        }

        // The waterfall ad removes keys as it tries them, so it gets a copy and this.waterfall
        // stays whole for the next ad.
        val ad = if (waterfall.isEmpty()) {
            // No waterfall, just a key
            TTPRewardedAdImpl(
                serviceMap,
                key,
                rewardedAdsListener,
            )
        } else {
            // We have a waterfall, always use waterfall logic
            TTPWaterfallRewardedAdImpl(
                serviceMap,
                ArrayList(waterfall),
                rewardedAdsListener,
            )
        }
        // The flag is set before the coroutine starts, so a second call that arrives before the
        // load begins returns early.
        isCachingInProgress = true
        cachingAd = ad
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // Load an ad...
                val loaded = ad.loadAd {
                    // The ad reported a successful load, queue it for showing, unless disable()
                    // abandoned its load meanwhile
                    if (cachingAd === ad) rewardedAdQueue.offer(ad) else ad.disable()
                }

                if (!loaded) {
                    Log.d(TAG, "startCaching: caching failed")
                    cacheNextAdWithDelay()
                    return@launch
                }

                Log.d(TAG, "startCaching: caching succeeded")
                // The counter is reset only after a successful load, so the next failure starts
                // the back-off again at 2s.
                cachingRetryAttempt = 0
            } catch (e: Throwable) {
                Log.w(TAG, "cacheNextAd: loadAd failed with exception", e)
                Log.d(TAG, "startCaching: caching failed")
                cacheNextAdWithDelay()
            } finally {
                // This runs after success, failure and exception alike. On failure the retry fires
                // at least 2s later, and by then the flag has been cleared. A load that disable()
                // abandoned leaves the flag to the load that followed it.
                if (cachingAd === ad) isCachingInProgress = false
            }
        }
    }

    private fun cacheNextAdWithDelay() {
        cachingRetryAttempt++
        // This is exponential back-off with a maximal 32 secs (2 to the power of 5)
        val delaySecs = 2.0.pow(minOf(5, cachingRetryAttempt)).toLong()
        Log.d(TAG, "cacheNextAdWithDelay: retry=$cachingRetryAttempt, delay=${delaySecs}s")
        // A pending retry is cancelled first, so at most one retry timer exists and disable() can
        // always reach it through cachingTimer.
        cancelCachingTimer()
        cachingTimer = Timer()
        cachingTimer?.schedule(object : TimerTask() {
            override fun run() {
                // This runs on the Timer's own thread, so it hops to Main, where every other
                // cacheNextAd call and the flags it checks live. disabled is read again there in
                // case disable() was called after the retry was scheduled.
                CoroutineScope(Dispatchers.Main).launch {
                    if (!disabled) {
                        cacheNextAd()
                    }
                }
            }
        }, delaySecs*1000)
    }

    private fun cancelCachingTimer() {
        cachingTimer?.run {
            cancel()
            purge()
            cachingTimer = null
        }
    }

    override fun isLoaded(location: String?): Boolean {
        val rewardedToShow = rewardedAdQueue.peek()
        // Only the head of the queue is checked, and location is ignored because one ad serves
        // every location.
        return rewardedToShow != null && rewardedToShow.isLoaded()
    }

    override fun getShownRewardedAd(): TTPAd? {
        return showingRewardedAd
    }

    override fun show(location: String, listener: TTPEarnedRewardListener) {
        // The ad is removed before it is shown, so the queue becomes empty and cacheNextAd may
        // load a replacement during the show or after it.
        val rewardedAd = rewardedAdQueue.poll()
        if (rewardedAd == null) {
            Log.d(TAG, "show: no RV to show")
            return
        }
        showingRewardedAd = rewardedAd
        showingRewardedAd?.let {
            it.show(listener, object: ShowingCallback {
                override fun onShow(adNetwork: String) {
                    val isNetworkAllowed = isNetworkAllowedForCacheOnShow(adNetwork)

                    // For networks not in ALLOWED_CACHE_NETWORKS the next load waits until the ad
                    // is dismissed.
                    if (isNetworkAllowed && !disabled) {
                        // Only the allowed networks start caching the next ad while one is showing
                        cacheNextAd()
                    }
                }

                override fun onDismiss() {
                    handleDismissAd()
                }
            })
        } ?: run {
            TTPBreadCrumbs.reportNonFatalException(Throwable("show: showingRewardedAd is null"))
            Log.d(TAG, "show: no RV to show")
        }
    }

    private fun handleDismissAd() {
        // Remove reference to it
        showingRewardedAd = null

        // If a next ad was already queued during the show, nothing new is loaded.
        val next = rewardedAdQueue.peek()

        // If the next is null, it means that we have to load a new one
        if (next == null && !disabled) {
            cacheNextAd()
        }
    }

    private fun isNetworkAllowedForCacheOnShow(adNetwork: String): Boolean {
        return ALLOWED_CACHE_NETWORKS.contains(adNetwork)
    }

    override fun disable() {
        Log.d(TAG, "disable: ")
        disabled = true
        cancelCachingTimer()
        isCachingInProgress = false
        cachingAd = null
        rewardedAdQueue.forEach {
            it.disable()
        }
        rewardedAdQueue.clear()
        showingRewardedAd?.disable()
        showingRewardedAd = null
        // The next startCaching begins its back-off at 2s again.
        cachingRetryAttempt = 0
    }
}
