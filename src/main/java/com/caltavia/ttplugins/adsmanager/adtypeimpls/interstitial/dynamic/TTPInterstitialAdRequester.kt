/*
 * Lets a unit's interstitial load be swapped through its constructor. DEFAULT builds the request
 * with TTPAdmobRequestHandler from the consent data and the optional cpm, then hands it to the
 * SDK.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic

import android.app.Activity
import com.caltavia.ttplugins.adsmanager.TTPAdmobRequestHandler
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * Loads one interstitial for an ad unit; [DEFAULT] builds the request with the consent extras and
 * the floor ("rusd", none when [adUnitCpm] is null) and loads through the SDK.
 */
fun interface TTPInterstitialAdRequester {
    fun load(activity: Activity, adUnitId: String, consentData: TTPConsentData, adUnitCpm: Double?, callback: InterstitialAdLoadCallback)

    companion object {
        // A new request handler is made for every load, and the result arrives only through
        // callback, asynchronously from the SDK.
        val DEFAULT = TTPInterstitialAdRequester { activity, adUnitId, consentData, adUnitCpm, callback ->
            InterstitialAd.load(activity, adUnitId, TTPAdmobRequestHandler().createAdRequestWithExtras(consentData, adUnitCpm), callback)
        }
    }
}
