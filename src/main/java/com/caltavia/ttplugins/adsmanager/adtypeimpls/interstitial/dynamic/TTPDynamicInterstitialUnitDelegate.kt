/*
 * Callback contract through which dynamic interstitial units tell their owner that a unit failed,
 * with its error, or became ready, each with the network name.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic

/** Hears the load results of the dynamic interstitial units. */
interface TTPDynamicInterstitialUnitDelegate {
    fun onUnitFailedToLoad(unit: TTPDynamicInterstitialAdUnitImpl, error: String, network: String)

    fun onUnitReady(unit: TTPDynamicInterstitialAdUnitImpl, network: String)
}
