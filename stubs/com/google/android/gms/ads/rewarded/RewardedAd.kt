// Stand-in for Google Mobile Ads' rewarded ads (com.google.android.gms.ads.rewarded); outcomes and the
// show sequence (the reward comes between the paid event and the dismissal) are in ../AdOutcomes.kt.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdOutcomes
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.ResponseInfo

class RewardedAd private constructor(private val outcome: AdOutcomes.Outcome, val responseInfo: ResponseInfo) {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    var onPaidEventListener: OnPaidEventListener? = null

    /**
     * The activity is ignored in this stub, unlike the library, which shows the ad over that
     * activity.
     */
    fun show(activity: Activity, onUserEarnedRewardListener: OnUserEarnedRewardListener) =
        AdOutcomes.present(outcome, fullScreenContentCallback, onPaidEventListener) {
            onUserEarnedRewardListener.onUserEarnedReward(RewardItem(outcome.rewardAmount, outcome.rewardType))
        }

    companion object {
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, loadCallback: RewardedAdLoadCallback) =
            AdOutcomes.load(adUnitId, adRequest) { outcome, info ->
                val error = outcome.error
                if (error == null) loadCallback.onAdLoaded(RewardedAd(outcome, info))
                else loadCallback.onAdFailedToLoad(LoadAdError(error, info))
            }
    }
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(rewardedAd: RewardedAd) {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}

/**
 * This is a class in this stub, while the library's RewardItem is an interface.
 */
class RewardItem(val amount: Int, val type: String)
