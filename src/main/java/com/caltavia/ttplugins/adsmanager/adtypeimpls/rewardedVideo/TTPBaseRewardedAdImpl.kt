/*
 * Shared base for AdMob rewarded units. Subclasses load ads and pass each one to configureAd,
 * which stores it as the loaded ad and hooks the SDK's show, dismiss and paid callbacks. A show is
 * reported first to showingCallback, which subclasses assign directly, then to the listener. A
 * dismissal reports onClosed and then leaves what follows to dismissAd. showRewardedAd presents
 * the ad and routes the SDK's reward to a caller-given listener under a caller-given network name.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo

import android.util.Log
import com.caltavia.ttplugins.adsmanager.TTPAdmobBaseAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.rewarded.RewardedAd

/**
 * Base of the AdMob rewarded units: holds the loaded ad, registers the SDK's full-screen and
 * paid-event callbacks on it and presents it on the host's activity, passing the reward on.
 */
abstract class TTPBaseRewardedAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    protected val rewardedAdsListener: TTPRewardedAdsListener,
) : TTPAdmobBaseAd(serviceMap) {

    /** The loaded ad, null until a load succeeds and once it is taken for a show. */
    protected var rewardedAd: RewardedAd? = null
    /**
     * Read when the ad shows, not when it is configured, so whichever callback a subclass assigned
     * last receives onShow.
     */
    protected var showingCallback: ShowingCallback? = null
    /**
     * Read at show time, so it gives whatever mAdNetwork holds at that moment.
     */
    val network: String get() = mAdNetwork

    abstract fun getNextAdUnitKey(): String
    /**
     * loadedAdUnitKey reports getCurrentAdUnitKey only while rewardedAd is non-null; failed shows
     * are also reported under the current key.
     */
    abstract fun getCurrentAdUnitKey(): String

    abstract fun reportAdLoaded(key: String, networkName: String, adRequestId: String)
    abstract fun reportAdFailedToLoad(key: String, error: String, isLast: Boolean, adRequestId: String)
    abstract fun reportOnILRD(ilrdData: TTPILRDData, key: String)
    abstract fun show(rewardListener: TTPEarnedRewardListener, showingCallback: ShowingCallback)
    abstract fun dismissAd()
    abstract fun disable()

    override fun isLoaded(): Boolean = rewardedAd != null

    /** The units load through their own caching flow, so the key given here is not used. */
    override fun loadAd(networkAdId: String) {}

    /** The key of the loaded ad, or null when none is loaded. */
    fun loadedAdUnitKey(): String? = if (isLoaded()) getCurrentAdUnitKey() else null

    /**
     * Takes [ad] as the loaded ad: its response names the network, a show reaches the showing
     * callback and the listener, a dismissal ends in [dismissAd], a paid event reports ILRD.
     */
    protected fun configureAd(ad: RewardedAd, key: String) {
        // The response info is applied before the ad is stored, so by the time isLoaded turns true
        // the network name has already been taken from this ad.
        updateResponseInfoAndNetworkName(ad.responseInfo)
        rewardedAd = ad
        // Marks in the crash breadcrumbs that a rewarded ad has been cached.
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.RV_CACHED, "true")
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                Log.d(getTag(), "onAdShowedFullScreenContent: key=$key network=$network")
                showingCallback?.onShow(network)
                rewardedAdsListener.onShown(this@TTPBaseRewardedAdImpl)
            }

            override fun onAdDismissedFullScreenContent() {
                Log.d(getTag(), "onAdDismissedFullScreenContent: key=$key")
                // onClosed is sent before dismissAd, so listeners see the close first; the
                // subclass decides in dismissAd what follows a dismissal.
                rewardedAdsListener.onClosed(this@TTPBaseRewardedAdImpl)
                dismissAd()
            }
        }
        // Each paid event builds ILRD data tagged with the key captured here, not the unit's
        // current key. It reports that data through the subclass, then runs
        // mintegralROASDataPostback with the same value and key.
        ad.onPaidEventListener = OnPaidEventListener { adValue ->
            val ilrdData = createILRDData(adValue)
            ilrdData.adUnitId = key
            reportOnILRD(ilrdData, key)
            mintegralROASDataPostback(adValue, key)
        }
    }

    /**
     * Presents [ad] on the host's activity; its reward reaches [rewardListener] with [network].
     * With no ad the show fails and the listener hears it for [ttpAd].
     */
    protected fun showRewardedAd(ad: RewardedAd?, ttpAd: TTPAd, rewardListener: TTPEarnedRewardListener, network: String) {
        // With no ad, the failure is reported under the current key and nothing is shown, so
        // callers may call this without checking isLoaded first.
        if (ad == null) {
            rewardedAdsListener.onShowFailed(ttpAd, "No rewarded ad loaded", getCurrentAdUnitKey())
            return
        }
        // Shows on the activity held by mAppInfo; the reward callback runs whenever the SDK grants
        // the reward.
        ad.show(mAppInfo.activity) { reward ->
            Log.d(getTag(), "onUserEarnedReward: amount=${reward.amount} label=${reward.type} network=$network")
            // Uses the network argument, not the network property, so the caller decides which
            // name the reward carries; the reward's type is passed as the label.
            rewardListener.onUserEarnedReward(reward.amount, reward.type, network)
        }
    }
}
