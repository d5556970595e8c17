package com.caltavia.ttplugins.adsmanager

import android.util.Log
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo

/**
 * Maps a loaded AdMob-mediated ad into a [TTPLoadedAdInfo].
 *
 * The network label comes from [TTPAdmobBaseAd.getAdSourceName] and the revenue from
 * [TTPAdmobBaseAd.getAdValue]. When an ad value is present it is emitted and tagged
 * [REVENUE_SOURCE_AD_VALUE]; otherwise 0.0 is emitted tagged [REVENUE_SOURCE_NO_VALUE].
 */
object TTPAdmobLoadedAdInfoFactory {
    const val REVENUE_SOURCE_AD_VALUE = "ad_value"
    const val REVENUE_SOURCE_NO_VALUE = "no_value"

    private const val TAG = "TTPAdmobLoadedAdInfoFactory"

    /**
     * @param ad the loaded [TTPAdmobBaseAd].
     * @param adUnitId the ad unit id, or null (treated as empty).
     *
     * Returns `null` only when [ad] is null.
     */
    fun create(ad: TTPAdmobBaseAd?, adUnitId: String?): TTPLoadedAdInfo? {
        // This is the only path that returns null; every non-null ad yields an info object.
        if (ad == null) {
            Log.d(TAG, "create: ad is not a TTPAdmobBaseAd — no arbiter info")
            return null
        }
        // A null ad unit id becomes the empty string, as does a null source name below.
        val adUnit = adUnitId.orEmpty()
        val network = ad.getAdSourceName().orEmpty()
        val adValue = ad.adValue

        // A value of 0.0 here is still tagged ad_value; only a missing value gets the no_value
        // tag.
        if (adValue != null) {
            Log.d(TAG, "create: ad_value revenue=$adValue network=$network adUnit=$adUnit")
            return TTPLoadedAdInfo(adValue, network, adUnit, REVENUE_SOURCE_AD_VALUE)
        }

        // No ad value available — emit 0.0 tagged as no_value.
        Log.d(TAG, "create: ad has no value — using 0 network=$network adUnit=$adUnit")
        return TTPLoadedAdInfo(0.0, network, adUnit, REVENUE_SOURCE_NO_VALUE)
    }
}
