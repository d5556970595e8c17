/*
 * Loads a rewarded ad by walking an ordered list of ad unit keys. The base class does the loading
 * and pulls each key through nextAdUnitKey, so the list shrinks as keys are taken. It times each
 * attempt and the whole walk, and reports each loaded or failed key to the listener with the
 * waterfall flag set.
 */
package com.privotec.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.common.TTPErrorCenter
import com.privotec.ttplugins.ttpcore.common.TTPErrorCode
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPRewardedAdsListener

/**
 * Implements [TTPBaseRewardedAdImpl] to support rewarded videos with waterfall
 */
class TTPWaterfallRewardedAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    private val waterfall: MutableList<String>,
    rewardedAdsListener: TTPRewardedAdsListener,
) : TTPBaseRewardedAdImpl(serviceMap, rewardedAdsListener) {

    /**
     * Guards initialLoadStartTime so it is set only on the first loadAd call, while loadStartTime
     * resets on every call.
     */
    private var isFirstLoad = true
    private var currentKey: String = ""
    private var loadStartTime: Long = 0L
    private var initialLoadStartTime: Long = 0L

    override val tag: String
        get() = TTPWaterfallRewardedAdImpl::class.java.simpleName

    /**
     * Records the load start times and loads the ad units of the waterfall through the base implementation.
     *
     * @return boolean indicates if the rewarded ad caching was successful.
     */
    override suspend fun loadAd(callbackAdLoadedSuccessfully: () -> Unit): Boolean {
        if (isFirstLoad) {
            initialLoadStartTime = System.currentTimeMillis()
            isFirstLoad = false
        }
        loadStartTime = System.currentTimeMillis()

        Log.d(tag, "loadAd start of the rewardedAdWaterfall count = ${waterfall.size}")
        return super.loadAd(callbackAdLoadedSuccessfully)
    }

    /**
     * Removes and returns the head key, e.g. ["a","b"] yields "a", then "b". Once the list is
     * empty it records an empty-waterfall error and returns null. currentKey keeps the last key
     * handed out.
     */
    override val nextAdUnitKey: String?
        get() {
            if (waterfall.isEmpty()) {
                TTPErrorCenter.sharedInstance().recordErrorCode(TTPErrorCode.Monetization_RV_Waterfall_Empty)
                return null
            }
            currentKey = waterfall.removeAt(0)
            return currentKey
        }

    override fun isLastAdUnit(): Boolean {
        // Becomes true once every key has been taken; the logged total counts from the first
        // loadAd.
        if (waterfall.isEmpty()) {
            val totalLoadTime = getLoadingTimeInSeconds(initialLoadStartTime)
            Log.d(tag, "onAdFailedToLoad total loading time = $totalLoadTime seconds")
            return true
        }
        return false
    }

    override fun reportAdLoaded(key: String, networkName: String, adRequestId: String) {
        val loadingTime = getLoadingTimeInSeconds(loadStartTime)
        val totalLoadingTime = getLoadingTimeInSeconds(initialLoadStartTime)
        Log.d(tag, "onAdLoaded from key = $key and loading time of $loadingTime seconds")
        Log.d(tag, "onAdLoaded adNetwork = $networkName, total loading time = $totalLoadingTime seconds")

        setAdRequestId(adRequestId)

        rewardedAdsListener.onLoaded(
            this,
            null,
            location,
            key,
            true,
        )
    }

    override fun reportAdFailedToLoad(key: String, error: String, isLast: Boolean, adRequestId: String) {
        val loadingTime = getLoadingTimeInSeconds(loadStartTime)
        Log.d(tag, "onAdFailedToLoad from key = $key and loading time of $loadingTime seconds")
        Log.d(tag, "onAdFailedToLoad rewardedAdsWaterfall count = ${waterfall.size}")

        // The request id is stored on this ad before the listener is told; isLast comes from the
        // caller, not from the remaining list.
        setAdRequestId(adRequestId)

        rewardedAdsListener.onFailedToLoad(this, error, location, key, isLast, true)
    }

    private fun getLoadingTimeInSeconds(loadStartTime: Long): Double {
        // Elapsed wall-clock time in fractional seconds, e.g. a start 1500 ms ago gives 1.5.
        return (System.currentTimeMillis() - loadStartTime) / 1000.0
    }

    override fun getCurrentAdUnitKey(): String {
        return currentKey
    }

}
