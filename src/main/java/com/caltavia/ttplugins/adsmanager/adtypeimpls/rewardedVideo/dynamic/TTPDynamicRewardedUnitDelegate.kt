/*
 * Callback contract through which dynamic rewarded units tell their owner that a unit failed, with
 * its error, or became ready, with the network name.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic

/** Hears the load results of the dynamic rewarded units. */
interface TTPDynamicRewardedUnitDelegate {
    fun onUnitFailedToLoad(unit: TTPDynamicRewardedAdUnitImpl, error: String, network: String)

    fun onUnitReady(unit: TTPDynamicRewardedAdUnitImpl, network: String)
}
