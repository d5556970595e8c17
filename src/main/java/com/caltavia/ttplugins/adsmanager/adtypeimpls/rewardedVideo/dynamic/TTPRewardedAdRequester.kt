/*
 * Lets a unit's rewarded load be swapped through its constructor. DEFAULT builds the request with
 * TTPAdmobRequestHandler from the consent data and the optional cpm, then hands it to the SDK.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic

import android.app.Activity
import com.caltavia.ttplugins.adsmanager.TTPAdmobRequestHandler
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * Loads one rewarded ad for an ad unit; [DEFAULT] builds the request with the consent extras and
 * the floor ("rusd", none when [adUnitCpm] is null) and loads through the SDK.
 */
fun interface TTPRewardedAdRequester {
    fun load(activity: Activity, adUnitId: String, consentData: TTPConsentData, adUnitCpm: Double?, callback: RewardedAdLoadCallback)

    companion object {
        // A new request handler is made for every load, and the result arrives only through
        // callback, asynchronously from the SDK.
        val DEFAULT = TTPRewardedAdRequester { activity, adUnitId, consentData, adUnitCpm, callback ->
            RewardedAd.load(activity, adUnitId, TTPAdmobRequestHandler().createAdRequestWithExtras(consentData, adUnitCpm), callback)
        }
    }
}
