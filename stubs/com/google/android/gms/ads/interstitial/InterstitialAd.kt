// Stand-in for Google Mobile Ads' interstitials (com.google.android.gms.ads.interstitial); outcomes and
// the show sequence are described in ../AdOutcomes.kt.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdOutcomes
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo

class InterstitialAd private constructor(private val outcome: AdOutcomes.Outcome, val responseInfo: ResponseInfo) {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    var onPaidEventListener: OnPaidEventListener? = null

    /**
     * The activity is ignored in this stub, unlike the library, which shows the ad over that
     * activity.
     */
    fun show(activity: Activity) = AdOutcomes.present(outcome, fullScreenContentCallback, onPaidEventListener, null)

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: InterstitialAdLoadCallback) =
            AdOutcomes.load(adUnitId, adRequest) { outcome, info ->
                val error = outcome.error
                if (error == null) loadCallback.onAdLoaded(InterstitialAd(outcome, info))
                else loadCallback.onAdFailedToLoad(LoadAdError(error, info))
            }
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}
