/*
 * A rewarded-ad unit bound to one key, which loads ads through an injectable requester and reports
 * results to both the rewarded listener and a unit delegate. Subclasses set adUnitCpm and
 * currentRowId, then call loadCurrentKey, which sends a request event and waits on the requester
 * callback. On success the callback records the ad, its revenue and CPM and reports it as loaded.
 * On failure it tells the delegate, then hands off to the subclass's handleLoadFailure, which may
 * retry through a single backoff timer. disable stops later callbacks and timer actions and drops
 * any held ads.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic

import android.util.Log

import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.ShowingCallback
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.TTPBaseRewardedAdImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import kotlin.math.pow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class TTPDynamicRewardedAdUnitImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    val key: String,
    rewardedAdsListener: TTPRewardedAdsListener,
    protected val delegate: TTPDynamicRewardedUnitDelegate,
    protected val collector: TTPAdHistoryCollector?,
    private val adRequester: TTPRewardedAdRequester = TTPRewardedAdRequester.DEFAULT
) : TTPBaseRewardedAdImpl(serviceMap, rewardedAdsListener) {

    /**
     * Collector row for the pending request; cleared once its response is tracked, so each row
     * gets at most one response.
     */
    protected var currentRowId: Long? = null
    var adUnitCpm: Double? = null
    /**
     * Read from the Timer thread and from load callbacks; once it is true, those callbacks and
     * delayed actions return without doing anything.
     */
    @Volatile var disabled = false
    private var cachingTimer: Timer? = null
    private var cachingRetryAttempt = 0

    /**
     * Copy of adUnitCpm taken when an ad loads, so a floor set later does not change the CPM tied
     * to that ad; show moves it into shownAdUnitCpm.
     */
    var loadedAdUnitCpm: Double? = null
        private set
    var shownAdUnitCpm: Double? = null
        private set
    private var showingAd: RewardedAd? = null

    /**
     * NaN until a load succeeds, and again after a load whose ad has no adValue.
     */
    var loadedRevenue: Double = Double.NaN
        private set

    override fun getNextAdUnitKey(): String = key

    override fun getCurrentAdUnitKey(): String = key

    override fun reportAdLoaded(key: String, networkName: String, adRequestId: String) {
        this.adRequestId = adRequestId
        // The listener hears first, then the revenue event if adValue exists, and the delegate is
        // told the unit is ready last.
        rewardedAdsListener.onLoaded(this, loadedRevenue, key, true, null, adUnitCpm)
        adValue?.let { rewardedAdsListener.onAdRevenueReceived(it) }
        delegate.onUnitReady(this, networkName)
    }

    override fun reportAdFailedToLoad(
        key: String,
        error: String,
        isLast: Boolean,
        adRequestId: String
    ) {
        // Load failures are reported to the delegate from loadCurrentKey
    }

    override fun reportOnILRD(ilrdData: TTPILRDData, key: String) {
        // Uses the CPM of the ad actually shown, not that of a newer load.
        rewardedAdsListener.onILRDDataReceived(this, ilrdData, key, null, shownAdUnitCpm)
    }

    protected fun loadCurrentKey() {
        if (disabled) return
        // A fresh id per request ties the request event to its later loaded or failure report.
        val adRequestId = UUID.randomUUID().toString()
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")

        rewardedAdsListener.sendAdRequest(key, adRequestId, null, adUnitCpm)

        adRequester.load(
            mAppInfo.activity, key, consentData, adUnitCpm,
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    if (disabled) return
                    // A success restarts the backoff, so the next failure waits 2 seconds again.
                    cachingRetryAttempt = 0
                    sendAdLoadedBreadcrumb(rewardedAd.responseInfo, "REWARDED_VIDEO")
                    configureAd(rewardedAd, key)
                    loadedRevenue = adValue ?: Double.NaN
                    loadedAdUnitCpm = adUnitCpm
                    currentRowId?.let {
                        // Revenue is scaled by 1000 before tracking: 0.002 becomes 2.0, and NaN
                        // stays NaN.
                        collector?.trackAdResponse(it, true, loadedRevenue * 1000, network)
                        currentRowId = null
                    }
                    Log.d(getTag(), "onAdLoaded: key=$key revenue=$loadedRevenue network=$network")
                    reportAdLoaded(key, network, adRequestId)
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    if (disabled) return
                    TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "false")
                    updateResponseInfoAndNetworkName(loadAdError.responseInfo)
                    currentRowId?.let {
                        collector?.trackAdResponse(it, false, null, null)
                        currentRowId = null
                    }
                    Log.d(getTag(), "onAdFailedToLoad: key=$key error=${loadAdError.message}")
                    // Set before the delegate is called, so the unit holds the failed request's id
                    // when the delegate is notified.
                    this@TTPDynamicRewardedAdUnitImpl.adRequestId = adRequestId
                    delegate.onUnitFailedToLoad(
                        this@TTPDynamicRewardedAdUnitImpl,
                        loadAdError.message,
                        network
                    )
                    // The delegate is notified before the subclass's retry logic runs.
                    handleLoadFailure(loadAdError.message)
                }
            }
        )
    }

    protected abstract fun handleLoadFailure(error: String)

    abstract fun startCaching()

    protected fun resetCachingRetryAttempt() {
        cachingRetryAttempt = 0
    }

    protected open fun cacheAdWithDelay(action: () -> Unit) {
        // Exponential backoff: 2^attempt seconds, capped at 2^6
        cachingRetryAttempt++
        val delaySeconds = 2.0.pow(Math.min(6, cachingRetryAttempt)).toLong()
        Log.d(getTag(), "cacheAdWithDelay: attempt=$cachingRetryAttempt delay=${delaySeconds}s key=$key")

        // Cancelling first keeps at most one delayed action pending.
        cancelTimer()
        cachingTimer = Timer().also { timer ->
            timer.schedule(object : TimerTask() {
                override fun run() {
                    // This runs on the Timer's own thread, and the check covers disable being
                    // called after scheduling.
                    if (!disabled) action()
                }
            }, delaySeconds * 1000)
        }
    }

    private fun cancelTimer() {
        cachingTimer?.let {
            it.cancel()
            it.purge()
            cachingTimer = null
        }
    }

    /**
     * The ad and network are captured locally and rewardedAd is cleared, so the same ad cannot be
     * shown twice. The ad stays in showingAd until it is dismissed, and the showing itself is
     * posted to the main thread.
     */
    override fun show(rewardListener: TTPEarnedRewardListener, showingCallback: ShowingCallback) {
        this.showingCallback = showingCallback
        val adToShow = rewardedAd
        val netToShow = network
        showingAd = adToShow
        shownAdUnitCpm = loadedAdUnitCpm
        rewardedAd = null
        CoroutineScope(Dispatchers.Main).launch {
            showRewardedAd(adToShow, this@TTPDynamicRewardedAdUnitImpl, rewardListener, netToShow)
        }
    }

    override fun dismissAd() {
        showingAd = null
        showingCallback?.onDismiss()
    }

    /**
     * After this, load callbacks, timer actions and loadCurrentKey all return early.
     */
    override fun disable() {
        disabled = true
        rewardedAd = null
        showingAd = null
        cancelTimer()
    }
}
