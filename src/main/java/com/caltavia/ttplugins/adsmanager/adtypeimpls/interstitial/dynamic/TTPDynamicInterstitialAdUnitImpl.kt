/*
 * Loads and shows interstitials for one fixed ad unit key. Subclasses decide how loading starts
 * (startCaching) and what follows a failed load (handleLoadFailure). A subclass sets adUnitCpm and
 * currentRowId, then calls loadCurrentKey, which sends the request through adRequester. The load
 * callback records revenue and the CPM used, closes the collector row, and notifies the listener
 * and the delegate. Retries go through cacheAdWithDelay, whose timer and attempt counter belong to
 * this instance; disable stops callbacks and timers and drops the held ads.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic

import android.util.Log

import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.ShowingCallback
import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.TTPBaseInterstitialAdImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import kotlin.math.min
import kotlin.math.pow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Dynamic Interstitial ad unit implementation.
 * Loads an interstitial for a single key and reports to the listener and delegate.
 * Supports exponential backoff retry on load failure.
 */
abstract class TTPDynamicInterstitialAdUnitImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    val key: String,
    interstitialAdsListener: TTPInterstitialAdListener,
    protected val delegate: TTPDynamicInterstitialUnitDelegate,
    protected val collector: TTPAdHistoryCollector?,
    private val adRequester: TTPInterstitialAdRequester = TTPInterstitialAdRequester.DEFAULT,
) : TTPBaseInterstitialAdImpl(serviceMap, interstitialAdsListener) {

    /**
     * Checked by the load entry point, both load callbacks and the retry timer task, so any work
     * still pending after disable does nothing; it is volatile because the timer runs on its own
     * thread.
     */
    @Volatile
    var disabled = false

    /**
     * Both the next and the current key return the same key because this unit serves a single ad
     * unit.
     */
    override val nextAdUnitKey: String
        get() = key

    override val currentAdUnitKey: String
        get() = key

    /**
     * Stays NaN until a load succeeds, and is NaN again when the loaded ad reports no adValue.
     */
    var loadedRevenue: Double = Double.NaN
        private set
    /**
     * CPM sent with each request and with the listener reports; a subclass sets it before each
     * call to loadCurrentKey.
     */
    var adUnitCpm: Double? = null
    /**
     * Snapshot of adUnitCpm taken when a load succeeds, so a new CPM set for the next request does
     * not change the value tied to the loaded ad.
     */
    var loadedAdUnitCpm: Double? = null
        private set
    /**
     * Copied from loadedAdUnitCpm in show and used by reportOnILRD for the ad on screen.
     */
    var shownAdUnitCpm: Double? = null
        private set
    /**
     * Collector row for the pending request; it is cleared once its response is tracked, so each
     * row gets one response.
     */
    protected var currentRowId: Long? = null

    /**
     * Keeps the ad on screen after the cached interstitialAd has been cleared in show.
     */
    private var showingAd: InterstitialAd? = null

    private var cachingRetryAttempt = 0
    private var cachingTimer: Timer? = null

    protected abstract fun handleLoadFailure(error: String)
    abstract fun startCaching()

    protected fun loadCurrentKey() {
        if (disabled) return
        // A fresh id for each request, shared by the request report and whichever load outcome
        // follows.
        val adRequestId = UUID.randomUUID().toString()
        // Marks that no interstitial is cached while the request is in flight.
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
        interstitialAdsListener.sendAdRequest(key, adRequestId, null, adUnitCpm)

        adRequester.load(
            activity = mAppInfo.activity,
            adUnitId = key,
            consentData = consentData,
            adUnitCpm = adUnitCpm,
            callback = object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    if (disabled) return
                    // Resets the backoff, so the next failure waits 2 seconds again.
                    cachingRetryAttempt = 0
                    sendAdLoadedBreadcrumb(ad.responseInfo, "INTERSTITIAL")
                    configureAd(ad, key)
                    loadedRevenue = adValue ?: Double.NaN
                    loadedAdUnitCpm = adUnitCpm
                    currentRowId?.let {
                        // Revenue is scaled by 1000 for the collector; for example 0.002 is
                        // tracked as 2.0.
                        collector?.trackAdResponse(it, true, loadedRevenue * 1000.0, network)
                        currentRowId = null
                    }
                    Log.d(getTag(), "onAdLoaded: key=$key revenue=$loadedRevenue network=${network}")
                    reportAdLoaded(key, network, adRequestId)
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    if (disabled) return
                    TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "false")
                    updateResponseInfoAndNetworkName(error.responseInfo)
                    currentRowId?.let {
                        collector?.trackAdResponse(it, false, null, null)
                        currentRowId = null
                    }
                    Log.d(getTag(), "onAdFailedToLoad: key=$key error=${error.message}")
                    // The request id is set before the delegate and handleLoadFailure run.
                    setAdRequestId(adRequestId)
                    delegate.onUnitFailedToLoad(this@TTPDynamicInterstitialAdUnitImpl, error.message, network)
                    // The subclass decides whether and how to retry.
                    handleLoadFailure(error.message)
                }
            },
        )
    }

    protected fun resetCachingRetryAttempt() {
        cachingRetryAttempt = 0
    }

    /**
     * Each call raises the attempt count and waits 2^attempt seconds: attempts 1, 2 and 3 wait 2,
     * 4 and 8 s, and attempt 6 or later waits 64 s.
     */
    protected open fun cacheAdWithDelay(action: () -> Unit) {
        cachingRetryAttempt++
        // Backoff grows as 2^attempt seconds, capped at 2^6
        val sec = 2.0.pow(min(6, cachingRetryAttempt)).toLong()
        Log.d(getTag(), "cacheAdWithDelay: attempt=$cachingRetryAttempt delay=${sec}s key=$key")
        // Only one retry can be pending; scheduling a new one cancels the earlier timer.
        cancelTimer()
        cachingTimer = Timer().also { timer ->
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // Checks disabled again, since disable may be called while the timer is
                    // waiting.
                    if (!disabled) action()
                }
            }, sec * 1000)
        }
    }

    private fun cancelTimer() {
        cachingTimer?.cancel()
        cachingTimer?.purge()
        cachingTimer = null
    }

    override fun show(showingCallback: ShowingCallback) {
        setShowingCallback(showingCallback)
        val ad = interstitialAd
        showingAd = ad
        shownAdUnitCpm = loadedAdUnitCpm
        // Clears the cached ad so it cannot be shown twice; if nothing was cached, the launch
        // returns and nothing is shown.
        setInterstitialAd(null)
        CoroutineScope(Dispatchers.Main).launch {
            showAd(ad ?: return@launch, this@TTPDynamicInterstitialAdUnitImpl)
        }
    }

    override fun dismissAd() {
        showingAd = null
        showingCallback?.onDismiss()
    }

    override fun reportOnILRD(ilrdData: TTPILRDData, key: String) {
        interstitialAdsListener.onILRDDataReceived(this, ilrdData, key, null, shownAdUnitCpm)
    }

    override fun reportAdLoaded(key: String, networkName: String, adRequestId: String) {
        setAdRequestId(adRequestId)
        interstitialAdsListener.onLoaded(
            ad = this,
            revenue = loadedRevenue,
            key = key,
            isBidding = true,
            adRequestId = null,
            adUnitCpm = adUnitCpm,
        )
        // Revenue is reported only when adValue is not null.
        adValue?.let { interstitialAdsListener.onAdRevenueReceived(it) }
        delegate.onUnitReady(this, networkName)
    }

    override fun disable() {
        // Sets the flag first so that callbacks or timer tasks already under way stop, then drops
        // both ads and cancels any pending retry.
        disabled = true
        setInterstitialAd(null)
        showingAd = null
        cancelTimer()
    }

    /** Load failures are reported through [delegate] and [handleLoadFailure]. */
    override fun reportAdFailedToLoad(key: String, error: String, isLast: Boolean, adRequestId: String) {
    }
}
