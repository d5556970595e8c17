/*
 * Holds the state and helpers shared by the AdMob ad formats. At construction it reads privacy
 * settings, the attribution service and app info from the service map. It then caches the last
 * ResponseInfo passed to updateResponseInfoAndNetworkName. Source name, instance id, mediation
 * extras, adapter latencies and the ad value are all read from that cached response, so they give
 * null or "NA" until it is set. An AdValue can be turned into capped revenue data by
 * createILRDData, or sent with the cached response to Mintegral's revenue tracker by
 * mintegralROASDataPostback.
 */
package com.caltavia.ttplugins.adsmanager

import android.text.TextUtils
import android.util.Log
import android.util.Pair
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.interfaces.AppsFlyer
import com.caltavia.ttplugins.core.interfaces.PrivacySettings
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.ResponseInfo
import com.mbridge.msdk.out.reveue.MBridgeRevenueManager
import com.mbridge.msdk.out.reveue.MBridgeRevenueParamsEntityForAdmob
import java.util.HashMap

/**
 * Abstract base class for all AdMob ad formats
 * Handles consent, ROAS postback, and common ad functionality
 */
abstract class TTPAdmobBaseAd(
    serviceMap: TTPServiceManager.ServiceMap
) : TTPAd {

    private var mPrivacySettings: PrivacySettings? = serviceMap.getService(PrivacySettings::class.java)
    private val mAppsFlyer: AppsFlyer? = serviceMap.getService(AppsFlyer::class.java)
    var mRequestHandler: TTPAdmobRequestHandler = TTPAdmobRequestHandler()
        protected set
    /**
     * Starts as "admob-unknown" and is replaced on every updateResponseInfoAndNetworkName call.
     * Passing null resets it to that default.
     */
    var mAdNetwork: String = "admob-unknown"
    private var mResponseInfo: ResponseInfo? = null
    var mAppInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)
        protected set
    private var adRequestId: String? = null

    open fun getTag() = TAG

    companion object {
        private const val TAG = "TTPAdmobBaseAd"
    }
    override fun getAdNetwork(): String? {
        return mAdNetwork
    }

    /**
     * Returns the mediation adapter's ad source name, or null if unavailable.
     */
    override fun getAdSourceName(): String? {
        return mResponseInfo?.loadedAdapterResponseInfo?.adSourceName
    }

    /**
     * Unlike getAdSourceName, this gives "NA" instead of null when there is no response or loaded
     * adapter.
     */
    override fun getAdSourceInstanceId(): String {
        return mResponseInfo?.loadedAdapterResponseInfo?.adSourceInstanceId ?: "NA"
    }

    /**
     * Get the ad value when available
     */
    val adValue: Double? get() {
        val bundle = mResponseInfo?.responseExtras
        // The key is checked first so that a missing entry gives null rather than a bundle
        // default. TTPAdmobLoadedAdInfoFactory turns that null into 0.0 tagged no_value.
        return if (bundle != null && bundle.containsKey("ad_value")) {
            bundle.getDouble("ad_value")
        } else null
    }

    override fun getMediationAbTestName(): String {
        return mResponseInfo?.responseExtras?.getString("mediation_ab_test_name") ?: "NA"
    }

    override fun getMediationGroupName(): String {
        return mResponseInfo?.responseExtras?.getString("mediation_group_name") ?: "NA"
    }

    override fun getAbTestVariantName(): String {
        return mResponseInfo?.responseExtras?.getString("mediation_ab_test_variant") ?: "NA"
    }

    override fun getAdapterResponseInfo(): List<Pair<String, Long>>? {
        // No cached response gives null, not an empty list. Otherwise there is one pair per
        // adapter response, in ResponseInfo's order.
        val info = mResponseInfo ?: return null
        return info.adapterResponses.map { Pair(it.adapterClassName, it.latencyMillis) }
    }

    /**
     * Call this once a load completes and before the getters or revenue helpers run, or they read
     * the previous response.
     */
    fun updateResponseInfoAndNetworkName(responseInfo: ResponseInfo?) {
        mResponseInfo = responseInfo
        mAdNetwork = extractAdNetwork(responseInfo)
    }

    protected fun mintegralROASDataPostback(adValue: AdValue, adUnitId: String) {
        Log.d(getTag(), "mintegralROASDataPostback:")

        // A null attribution service gives the label "AppsFlyer" and a null id.
        val attributionPlatformString = if (mAppsFlyer?.isAdjustIncluded == true) "Adjust" else "AppsFlyer"
        val attributionPlatformId = mAppsFlyer?.getAppsflyerId()

        Log.d(getTag(), "mintegralROASDataPostback: adUnitId=$adUnitId attributionPlatformString=$attributionPlatformString, attributionPlatformId=$attributionPlatformId")

        val revenueParamsEntity = MBridgeRevenueParamsEntityForAdmob(attributionPlatformString, attributionPlatformId)
        
        revenueParamsEntity.setAdmobRevenueInfo(
            adValue.precisionType,
            adValue.valueMicros,
            adValue.currencyCode
        )
        
        // With no cached response, Kotlin's toString on a null receiver sends the text "null".
        revenueParamsEntity.setAdmobResponseInfo(mResponseInfo.toString())

        Log.d(getTag(), "mintegralROASDataPostback: precisionType=${adValue.precisionType}, valueMicros=${adValue.valueMicros}, currencyCode=${adValue.currencyCode}, responseInfo=$mResponseInfo")

        MBridgeRevenueManager.track(mAppInfo.activity, revenueParamsEntity)
    }
    
    private fun extractAdNetwork(responseInfo: ResponseInfo?): String {
        return responseInfo?.let { info ->
            val networkClassName = info.mediationAdapterClassName
            // TextUtils.isEmpty is true for null, so the class name is non-null where the !! is
            // applied.
            if (TextUtils.isEmpty(networkClassName)) {
                "admob-unknown"
            } else {
                val adSourceName = info.loadedAdapterResponseInfo?.adSourceName
                TTPUtils.convertAdMobMedName(networkClassName!!, adSourceName)
            }
        } ?: "admob-unknown"
    }

    fun createILRDData(adValue: AdValue): TTPILRDData {
        // Revenue is capped but rawRevenue is not. For example, 20,000,000 micros gives revenue
        // 15.0 and rawRevenue 20.0, while 2,500,000 micros gives 2.5 for both.
        val revenue = getNormalizedRevenueValueFromMicros(adValue.valueMicros)
        val currency = adValue.currencyCode
        val precision = convertPrecisionType(adValue.precisionType)
        val responseId = mResponseInfo?.responseId ?: "NA"

        return TTPILRDData(
            revenue,
            currency,
            precision,
            responseId
        ).apply {
            rawRevenue = adValue.valueMicros / 1_000_000.0
        }
    }

    private fun convertPrecisionType(precisionType: Int): String {
        // Precision codes this switch does not list map to "UNKNOWN" rather than failing.
        return when (precisionType) {
            AdValue.PrecisionType.ESTIMATED -> "ESTIMATED"
            AdValue.PrecisionType.PUBLISHER_PROVIDED -> "PUBLISHER_PROVIDED"
            AdValue.PrecisionType.PRECISE -> "PRECISE"
            else -> "UNKNOWN"
        }
    }

    private fun getNormalizedRevenueValue(revenue: Float): Float {
        // Values above 15 are clamped to 15; smaller and negative values pass through unchanged.
        val ILRD_SATURATION_VALUE = 15f
        return if (revenue > ILRD_SATURATION_VALUE) ILRD_SATURATION_VALUE else revenue
    }

    protected fun getNormalizedRevenueValueFromMicros(costInMicro: Long): Float {
        // Float division keeps fractions, so 1,250,000 micros gives 1.25 rather than 1.
        return getNormalizedRevenueValue(costInMicro / 1_000_000f)
    }


    val consentData: TTPConsentData get() {
        // A new object is built on each read. If the PrivacySettings service is missing, it wraps
        // an empty map.
        return TTPConsentData(mPrivacySettings?.getPrivacyMap() ?: HashMap<String, Any>())
    }

    override fun getAdRequestId(): String? {
        return adRequestId
    }

    override fun setAdRequestId(adRequestId: String?) {
        this.adRequestId = adRequestId
    }

    /**
     * A null responseInfo still writes the breadcrumb, with "null" in both fields.
     */
    fun sendAdLoadedBreadcrumb(responseInfo: ResponseInfo?, adType: String) {
        TTPBreadCrumbs.writeBreadCrumb(
            "Ad Loaded: adType=$adType, mediationAdapterClassName=${responseInfo?.getMediationAdapterClassName()}, responseId=${responseInfo?.getResponseId()}"
        )
    }
}
