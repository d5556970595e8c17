/*
 * Per-mediation rewarded control; show takes the reward listener on every call, so rewards go to
 * whichever listener the caller passes that time.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders

import com.caltavia.ttplugins.core.enums.TTPRvMode

/** One mediation's rewarded ads. */
interface TTPRewardedVideoManager {
    fun startCaching()

    fun isLoaded(): Boolean

    fun getLoadedAdInfo(): TTPLoadedAdInfo?

    fun show(rewardListener: TTPEarnedRewardListener)

    fun getShownRewardedAd(): TTPAd?

    fun setConfiguration(mode: TTPRvMode)
}
