package com.caltavia.ttplugins.adsmanager

import android.os.Bundle
import android.util.Log
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Handles AdMob request preparation and extras management
 */
class TTPAdmobRequestHandler {

    companion object {
        private const val TAG = "TTPAdmobRequestHandler"
    }

    /**
     * Create AdMob request with consent parameters and optional CPM floor
     */
    fun createAdRequestWithExtras(consentData: TTPConsentData, cpmFloor: Double? = null): AdRequest {
        val requestBuilder = AdRequest.Builder()
        val hasPersonalizedConsent = consentData.gotConsent()
        // The extras bundle is only attached when it has something to carry; with consent and no
        // floor the request is left plain.
        if (!hasPersonalizedConsent || cpmFloor != null) {
            val bundle = Bundle()

            if (!hasPersonalizedConsent) {
                // CCPA jurisdictions get "rdp", others "npa"; either is set to "1" to request
                // non-personalized handling.
                val personalizedAdsParam = if (consentData.isCcpaJurisdiction()) {
                    "rdp"
                } else {
                    "npa"
                }
                Log.v(TAG, "addExtrasToRequest " + personalizedAdsParam + " - 1")
                bundle.putString(personalizedAdsParam, "1")
            }

            cpmFloor?.let {
                // The floor's decimal value is rounded down to whole cents and sent as a string,
                // e.g. 1.239 becomes "123" and 0.57 stays "57".
                val cents = BigDecimal.valueOf(it).movePointRight(2).setScale(0, RoundingMode.FLOOR).toPlainString()
                Log.v(TAG, "addExtrasToRequest rusd - $cents")
                bundle.putString("rusd", cents)
            }

            requestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, bundle)
        }

        return requestBuilder.build()
    }

}
