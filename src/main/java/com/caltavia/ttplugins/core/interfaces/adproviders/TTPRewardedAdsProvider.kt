/*
 * The host-facing rewarded facade; unlike the interstitial one it also takes a nullable reward
 * listener, and show takes only a location.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders

import com.caltavia.ttplugins.core.enums.TTPRvMode

/** The rewarded ads the host drives. */
interface TTPRewardedAdsProvider {
    fun setListener(listener: TTPRewardedVideoEventsListener)

    fun setRewardListener(listener: TTPEarnedRewardListener?)

    fun setConfiguration(mode: TTPRvMode)

    fun startCaching()

    fun loaded(): Boolean

    fun getLoadedAdInfo(): TTPLoadedAdInfo?

    fun show(location: String)
}
