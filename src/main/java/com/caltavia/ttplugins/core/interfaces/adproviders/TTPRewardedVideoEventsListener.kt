package com.caltavia.ttplugins.core.interfaces.adproviders

/** The host's listener for rewarded ad readiness. */
fun interface TTPRewardedVideoEventsListener {
    /**
     * A rewarded ad can be shown; networkName is the network of the provider's getLoadedAdInfo(): the
     * primary's loaded ad whenever there is one, else CloudX's, even when the arbiter later shows CloudX's.
     */
    fun onAdLoaded(networkName: String?)
}
