package com.caltavia.ttplugins.core.interfaces.adproviders

/** The host's listener for rewarded ad readiness. */
fun interface TTPRewardedVideoEventsListener {
    /** A rewarded ad can be shown; networkName is the network of the ad that would be shown. */
    fun onAdLoaded(networkName: String?)
}
