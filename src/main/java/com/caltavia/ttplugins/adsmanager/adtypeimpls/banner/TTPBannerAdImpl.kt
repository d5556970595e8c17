package com.caltavia.ttplugins.adsmanager.adtypeimpls.banner

import android.graphics.Color
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import com.caltavia.ttplugins.adsmanager.TTPAdmobBaseAd
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener

/**
 * AdMob implementation of banner ads.
 */
internal class TTPBannerAdImpl(serviceMap: TTPServiceManager.ServiceMap)
    : TTPAdmobBaseAd(serviceMap) {

    private var adView: AdView? = null
    private var loaded: Boolean = false
    private var listener: InternalBannerListener? = null

    /**
     * Creates a new banner ad view with the given key.
     *
     * @param key The unique key for the banner ad.
     */
    private fun createAdView(key: String?) {
        // The view is built only once per instance. Later loads reuse it with its original unit id
        // and ignore the key passed in. A new key therefore needs a new TTPBannerAdImpl.
        if (adView == null) {
            // With a null or empty key, adView stays null. The failure goes to the listener, and
            // the later adView?.loadAd in loadAd does nothing.
            if (key.isNullOrEmpty()) {
                Log.d(TAG, "createBannerAd:: key is null or empty, doing nothing")
                listener?.onAdFailedToLoad("Key empty or null")
                return
            }
            Log.d(TAG, "createBannerAd:: key = $key")
            // A freshly built view has not loaded yet, so isLoaded() must report false until
            // onAdLoaded fires.
            loaded = false
            adView = AdView(mAppInfo.activity).apply {
                setBackgroundColor(Color.TRANSPARENT)
            }
            // The size is taken from the window width at creation time and is not recomputed for
            // this view afterwards.
            adView?.setAdSize(calculateAdaptiveBannerSize())
            // Revenue data is reported from the paid event, not from onAdImpression, which is left
            // empty.
            adView?.onPaidEventListener = OnPaidEventListener { adValue ->
                val ilrdData = createILRDData(adValue)
                ilrdData.adUnitId = key
                // Notify impression event through listener
                listener?.onILRDDataReceived(ilrdData)
                val adUnitId = adView?.adUnitId.orEmpty()
                mintegralROASDataPostback(adValue, adUnitId)
            }
            adView?.adListener = object: AdListener() {
                override fun onAdClicked() {
                    Log.d(TAG, "onAdClicked:: key = ${adView?.adUnitId}")
                    TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdClicked:adNetwork=${mAdNetwork}")
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    Log.d(TAG, "onAdFailedToLoad:: key = ${adView?.adUnitId}")
                    // loaded reflects only the latest outcome, so a failed reload after a success
                    // makes isLoaded() false again.
                    loaded = false
                    updateResponseInfoAndNetworkName(adError.responseInfo)
                    listener?.onAdFailedToLoad(adError.message)
                }

                override fun onAdImpression() {
                    // Impression data is reported through the paid event listener.
                }

                override fun onAdOpened() {
                    Log.d(TAG, "onAdOpened:: key = ${adView?.adUnitId}")
                    TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdOpened:adNetwork=${mAdNetwork}")
                }

                override fun onAdClosed() {
                    Log.d(TAG, "onAdClosed:: key = ${adView?.adUnitId}")
                    TTPBreadCrumbs.writeBreadCrumb("AdmobBannersProvider:onAdClosed:adNetwork=${mAdNetwork}")
                }

                override fun onAdLoaded() {
                    Log.d(TAG, "onAdLoaded:: key = ${adView?.adUnitId}")
                    loaded = true
                    updateResponseInfoAndNetworkName(adView?.responseInfo)
                    listener?.onAdLoaded()
                }
            }
            adView?.setAdUnitId(key)
        } else {
            Log.d(TAG, "createBannerAd:: ad is already created, doing nothing")
        }
    }

    /**
     * Loads an ad with the provided key.
     *
     * @param key The unique key for the ad in order to load.
     */
    override fun loadAd(key: String?) {
        Log.d(TAG, "loadAd:: key = $key")

        createAdView(key)

        // createAdView runs on the calling thread; the actual load request is posted to the UI
        // thread.
        mAppInfo.activity.runOnUiThread {
            adView?.loadAd(mRequestHandler.createAdRequestWithExtras(consentData))
        }
    }

    /**
     * Gets the banner ad loaded state.
     *
     * @return Indicates if the banner ad loaded or not.
     */
    override fun isLoaded(): Boolean {
        return loaded
    }

    /**
     * Sets the banner ad as active or not. This will pause or resume the ad.
     * If the app goes into background, perform a set `setBannerActive(false)`. When the app goes
     * into foreground again, perform a `setBannerActive(true)` to resume the ad.
     *
     * @param isActive Indicates if the banner is seen by the user or not. When a banner ad is not
     * seen by the user it must be paused and should be resumed when it comes back into view.
     * If the app goes into background, the banner should be also deactivated since it is not being
     * seen by the user as well.
     */
    fun setBannerActive(isActive: Boolean) {
        Log.d(TAG, "setBannerActive:: isActive = $isActive")
        mAppInfo.activity.runOnUiThread {
            // Pausing stops the SDK's activity on a banner the user cannot see. Resuming restarts
            // it.
            if (isActive) adView?.resume() else adView?.pause()
        }
    }

    /**
     * Gets the banner ad view instance.
     * The ad view can be added to the app's view tree at this point.
     *
     * @return The banner ad view instance.
     */
    fun getAdView(): View? {
        return adView
    }

    /**
     * Sets the listener for events in this banner ad.
     *
     * @param listener The listener to be called when the banner ad requires.<br><br>
     * Set to null if no longer required, preventing leaks.
     */
    fun setListener(listener: InternalBannerListener?) {
        Log.d(TAG, "setListener:: listener of class = ${listener?.javaClass?.simpleName ?: "null"}")
        this.listener = listener
    }

    /**
     * Gets the key for the currently loaded ad.
     *
     * @return the ad key for the sub-impl banner.
     */
    fun getKey(): String? {
        return adView?.adUnitId
    }

    /**
     * Destroy the current banner ad.
     */
    fun destroyBanner() {
        if (adView == null) {
            Log.d(TAG, "destroyBanner:: no banner to destroy")
        } else {
            Log.d(TAG, "destroyBanner:: with key = ${adView?.adUnitId}")
        }

        // Clear class vars before bouncing to UI thread
        val oldAdView = adView
        adView = null
        loaded = false

        mAppInfo.activity.runOnUiThread {
            val parent = oldAdView?.parent
            // The view is detached from whatever layout holds it before destroy, so the host tree
            // never keeps a destroyed AdView.
            if (parent is ViewGroup) {
                parent.removeView(oldAdView)
            }
            oldAdView?.destroy()
        }
    }

    /**
     * Gets the adaptive banner size.
     *
     * @return The size of the adaptive banner based on the display aspect and screen size with
     * width and height in pixels.
     */
    fun getAdaptiveBannerSize(): Size {
        // AdSize works in dp; this converts to pixels for callers that size layouts directly.
        val size = calculateAdaptiveBannerSize()
        return Size(size.getWidthInPixels(mAppInfo.activity), size.getHeightInPixels(mAppInfo.activity))
    }

    // *****************************************************************************************
    // ************************************ Helper methods *************************************
    // *****************************************************************************************

    /**
     * Calculates the adaptive banner ad size
     *
     * @return The adaptive banner ad size
     */
    private fun calculateAdaptiveBannerSize(): AdSize {
        val adWidthPixels: Int
        // On API 30+ the width excludes navigation bar and display cutout insets. Older versions
        // use the full display width.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val windowMetrics = mAppInfo.activity.windowManager.currentWindowMetrics
            val bounds = windowMetrics.bounds
            val windowInsets = windowMetrics.windowInsets
            val insets = windowInsets.getInsetsIgnoringVisibility(
                WindowInsets.Type.navigationBars() or WindowInsets.Type.displayCutout())
            adWidthPixels = bounds.width() - (insets.left + insets.right)
        } else {
            val outMetrics = DisplayMetrics()
            @Suppress("DEPRECATION")
            mAppInfo.activity.windowManager.defaultDisplay.getMetrics(outMetrics)
            adWidthPixels = outMetrics.widthPixels
        }
        val density = mAppInfo.activity.resources.displayMetrics.density
        // AdSize expects dp, and the result is truncated. Example: 1080 px at density 2.75 gives
        // 392.7, so 392 dp.
        val adWidth = (adWidthPixels.toFloat() / density).toInt()
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mAppInfo.activity, adWidth)
    }

    override fun getTag() = TAG

    override fun adImpressionAdUnitId(): String? {
        return null
    }

    override fun adImpressionNetworkName(): String? {
        return null
    }

    override fun adImpressionAdFormat(): String? {
        return null
    }

    companion object {
        private const val TAG = "TTPBannerAdImpl"
    }
}
