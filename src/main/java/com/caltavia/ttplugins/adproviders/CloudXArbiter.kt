/*
 * Maps an arbitration by the CloudX manager onto a MediationSource. The primary ad's info is
 * submitted as an ADMOB bid, and the winner string the manager reports back is translated into
 * PRIMARY, CLOUDX or NONE.
 */
package com.caltavia.ttplugins.adproviders

import android.util.Log
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPArbiterBidType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPCloudXAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo

/**
 * [AdArbiter] that puts the primary (AdMob) ad against CloudX's loaded ad through
 * [TTPCloudXAdsManager.arbitrate]. The CloudX side of the pair is the one CloudX holds, so
 * fallbackAd is not passed on. Without the primary ad's info there is no bid to put up: NONE,
 * and the provider shows by its fallback order.
 */
class CloudXArbiter(private val cloudX: TTPCloudXAdsManager) : AdArbiter {

    override fun decide(
        adType: TTPAdType,
        primaryAd: TTPLoadedAdInfo?,
        fallbackAd: TTPLoadedAdInfo?,
        onDecided: (MediationSource) -> Unit,
    ) {
        // Returning the callback's Unit result ends decide at once, so arbitrate is never reached
        // without a bid to submit.
        if (primaryAd == null) return onDecided(MediationSource.NONE)
        cloudX.arbitrate(adType, PRIMARY_PLATFORM, TTPArbiterBidType.ADMOB, primaryAd) { winner ->
            Log.d(TAG, "decide: adType=$adType winner=$winner")
            // Any winner string other than the two known ones becomes NONE, so every winner
            // callback reaches onDecided once with a defined source.
            onDecided(when (winner) {
                "cloudx" -> MediationSource.CLOUDX
                PRIMARY_PLATFORM -> MediationSource.PRIMARY
                else -> MediationSource.NONE
            })
        }
    }

    private companion object {
        const val TAG = "TTPCloudXArbiter"
        /**
         * Sent as the primary platform and also matched against the winner, so both sides of the
         * mapping change together.
         */
        const val PRIMARY_PLATFORM = "admob"
    }
}
