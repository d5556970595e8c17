/*
 * Shared base for AdMob interstitial units. Subclasses load ads and pass each one to configureAd,
 * which stores it as the loaded ad and hooks the SDK's show, dismiss and paid callbacks. A show is
 * reported first to the showing callback the subclass stored through setShowingCallback, then to
 * the listener. A dismissal reports onClosed and then leaves what follows to the subclass's
 * dismissAd. Paid events become ILRD data tagged with the key the ad was configured under.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

import android.util.Log
import com.caltavia.ttplugins.adsmanager.TTPAdmobBaseAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.interstitial.InterstitialAd

/**
 * Base of the AdMob interstitial units: holds the loaded ad, registers the SDK's full-screen and
 * paid-event callbacks on it and presents it on the host's activity.
 */
abstract class TTPBaseInterstitialAdImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    protected val interstitialAdsListener: TTPInterstitialAdListener,
) : TTPAdmobBaseAd(serviceMap) {

    /**
     * The unit counts as loaded exactly while this is non-null. Storing null through
     * setInterstitialAd is therefore what marks the unit empty.
     */
    private var loadedAd: InterstitialAd? = null
    private var callback: ShowingCallback? = null

    /** The loaded ad, null until a load succeeds and once it is taken for a show. */
    protected val interstitialAd: InterstitialAd? get() = loadedAd
    protected val showingCallback: ShowingCallback? get() = callback
    /**
     * Read when a show is reported, so it gives whatever mAdNetwork holds at that moment, not a
     * value captured at load time.
     */
    val network: String get() = mAdNetwork

    /**
     * loadedAdUnitKey reports currentAdUnitKey only while an ad is held.
     */
    abstract val nextAdUnitKey: String
    abstract val currentAdUnitKey: String

    abstract fun reportAdLoaded(key: String, networkName: String, adRequestId: String)
    abstract fun reportAdFailedToLoad(key: String, error: String, isLast: Boolean, adRequestId: String)
    abstract fun reportOnILRD(ilrdData: TTPILRDData, key: String)
    abstract fun show(showingCallback: ShowingCallback)
    abstract fun dismissAd()
    abstract fun disable()

    override fun isLoaded(): Boolean = loadedAd != null

    /** The units load through their own caching flow, so the key given here is not used. */
    override fun loadAd(networkAdId: String) {}

    /** The key of the loaded ad, or null when none is loaded. */
    fun loadedAdUnitKey(): String? = if (isLoaded()) currentAdUnitKey else null

    protected fun setInterstitialAd(ad: InterstitialAd?) {
        loadedAd = ad
    }

    protected fun setShowingCallback(showingCallback: ShowingCallback?) {
        callback = showingCallback
    }

    /**
     * Takes [ad] as the loaded ad: its response names the network, a show reaches the showing
     * callback and the listener, a dismissal ends in [dismissAd], a paid event reports ILRD.
     */
    protected fun configureAd(ad: InterstitialAd, key: String) {
        // The response info is applied before the ad is stored. By the time isLoaded turns true,
        // the network name has already been taken from this ad's response.
        updateResponseInfoAndNetworkName(ad.responseInfo)
        loadedAd = ad
        // Marks in the crash breadcrumbs that an interstitial has been cached.
        TTPBreadCrumbs.setCustomKey(TTPBreadCrumbs.INTER_CACHED, "true")
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                Log.d(getTag(), "onAdShowedFullScreenContent: key=$key network=$network")
                // showingCallback is read when the ad shows, not when it is configured. The
                // callback most recently stored through setShowingCallback receives onShow.
                showingCallback?.onShow(network)
                interstitialAdsListener.onShown(this@TTPBaseInterstitialAdImpl)
            }

            override fun onAdDismissedFullScreenContent() {
                Log.d(getTag(), "onAdDismissedFullScreenContent: key=$key")
                // onClosed is sent before dismissAd, so listeners see the close first. The
                // subclass decides in dismissAd what follows a dismissal.
                interstitialAdsListener.onClosed(this@TTPBaseInterstitialAdImpl)
                dismissAd()
            }
        }
        // Each paid event builds ILRD data from the ad value and tags it with the key captured
        // here, not the unit's current key. It reports that data through the subclass, then runs
        // mintegralROASDataPostback with the same value and key.
        ad.onPaidEventListener = OnPaidEventListener { adValue ->
            val ilrdData = createILRDData(adValue)
            ilrdData.adUnitId = key
            reportOnILRD(ilrdData, key)
            mintegralROASDataPostback(adValue, key)
        }
    }

    /** Presents [ad] on the host's activity; [ttpAd] is the unit it is shown for. */
    protected fun showAd(ad: InterstitialAd, ttpAd: TTPAd) {
        Log.d(getTag(), "showAd: network=${ttpAd.adNetwork}")
        // Shows on the activity held by mAppInfo; show and dismiss events then arrive through the
        // callbacks set in configureAd.
        ad.show(mAppInfo.activity)
    }
}
