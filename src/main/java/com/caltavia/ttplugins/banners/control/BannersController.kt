/*
 * Builds and starts the two banner sources a host shows: AdMob banners run by the banner manager,
 * and a house ads WebView served from files in the banner folder. Each source's events go to a
 * per-source listener object built around this controller, and results reach the host as a
 * BannerLoadState. The AdMob banners' ILRD data is flattened into JSON before it is handed on.
 * start launches the house ads config refresh on an IO coroutine but does not wait for it. The
 * page load and the banner requests begin in the same call.
 */
package com.caltavia.ttplugins.banners.control

import android.app.Activity
import android.util.Log
import android.webkit.WebView
import com.caltavia.ttplugins.adsmanager.adtypeimpls.banner.TTPBannerManagerImpl
import com.caltavia.ttplugins.banners.control.interfaces.BannerSourceType
import com.caltavia.ttplugins.banners.interfaces.BannerIlrdListener
import com.caltavia.ttplugins.banners.utils.BannerLoadCallback
import com.caltavia.ttplugins.banners.utils.BannerLoadState
import com.caltavia.ttplugins.banners.utils.house_ads.HouseAdsConfigLoader
import com.caltavia.ttplugins.banners.utils.house_ads.HouseAdsExceptionHandler
import com.caltavia.ttplugins.banners.utils.house_ads.HouseAdsWebViewController
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Joins the two banner sources to the host: the AdMob banner manager (real banners) and the house ads web view,
 * whose house ads config is refreshed from [houseAdsBaseURL] into [bannerFilesDir]. Each source's load result
 * reaches [loadCallback] tagged by source; a real banner's ILRD reaches [ilrdListener].
 */
class BannersController(
    activity: Activity,
    serviceMap: TTPServiceManager.ServiceMap,
    connectorFactory: TTPHttpConnectorFactory,
    houseAdsBaseURL: String,
    partnerId: String,
    bannerFilesDir: String,
    isCreativeForSpecificUserSupported: (bundleId: String) -> Boolean,
    loadCallback: BannerLoadCallback,
) {
    fun interface SourceLoadListener {
        fun onSourceLoad(success: Boolean, source: BannerSourceType)
    }

    /**
     * Wraps every result in a BannerLoadState for the host's callback with no filtering, so
     * repeated loads from a source produce repeated callbacks.
     */
    @JvmField
    val loadListener = SourceLoadListener { success, source -> loadCallback.onComplete(BannerLoadState(success, source)) }

    @JvmField
    var ilrdListener: BannerIlrdListener? = null

    /**
     * Declared before realBanners and houseAds, because property initializers run in order and the
     * callbacks built below read these listeners.
     */
    private val realBannersListener = RealBannersListener(this)
    private val houseBannersListener = HouseBannersListener(this)

    /** The AdMob banners; the host sets their key and request cycle before [start]. */
    val realBanners: TTPBannerManager = TTPBannerManagerImpl(serviceMap, object : TTPBannerAdsListener {
        // Request events are only logged; nothing is passed on to the host.
        override fun sendAdRequestEvent(adKey: String?, adRequestId: String) {
            Log.d("BannersController", "realBannersSource.onRequest:: adKey = $adKey, adRequestId = $adRequestId")
        }

        // Loaded and failed both go to the same listener call and differ only in the success flag;
        // the ad, its info and the failure message are not forwarded.
        override fun onAdLoaded(ad: TTPAd, adInfo: TTPLoadedAdInfo?) = realBannersListener.onRealBannersLoaded(true)

        override fun onAdFailedToLoad(ad: TTPAd, message: String) = realBannersListener.onRealBannersLoaded(false)

        // Copies six named ILRD fields into a new JSON object; any field not listed here does not
        // reach the listener.
        override fun onILRDData(ad: TTPAd, data: TTPILRDData) = realBannersListener.onRealBannersIlrd(
            JSONObject().put("revenue", data.revenue).put("rawRevenue", data.rawRevenue).put("currency", data.currency)
                .put("precision", data.precision).put("responseId", data.responseId).put("adUnitId", data.adUnitId),
        )
    })

    /**
     * Page load results from the WebView go to the house banners listener.
     */
    private val houseAds = HouseAdsWebViewController(activity, bannerFilesDir) { houseBannersListener.onHouseBannersLoaded(it) }
    private val houseAdsConfigLoader = HouseAdsConfigLoader(
        connectorFactory, houseAdsBaseURL, partnerId, bannerFilesDir, isCreativeForSpecificUserSupported,
    )
    /**
     * SupervisorJob keeps one failed refresh from cancelling the scope, so later launches in it
     * still run.
     */
    private val houseAdsScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + HouseAdsExceptionHandler(CoroutineExceptionHandler.Key))

    /** The house ads web view, for the host to show; null until the main looper has created it. */
    val houseAdsView: WebView? get() = houseAds.webView

    /**
     * Starts both sources: the house ads config refresh, then the house ads page at the given size, and the real
     * banners' requests. Returns the refresh's job.
     */
    fun start(width: Int, height: Int, idfa: String): Job {
        // Launched first but not awaited. The page load and banner requests below begin whether or
        // not the refresh has finished or succeeded.
        val refresh = houseAdsScope.launch { houseAdsConfigLoader.load() }
        houseAds.loadHouseAds(width, height, idfa)
        realBanners.startRequesting()
        // The job is handed back so the caller can join or cancel the refresh.
        return refresh
    }
}
