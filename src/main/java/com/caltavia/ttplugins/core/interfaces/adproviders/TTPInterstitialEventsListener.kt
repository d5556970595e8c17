package com.caltavia.ttplugins.core.interfaces.adproviders

/** The host's listener for interstitial readiness. */
fun interface TTPInterstitialEventsListener {
    /** An interstitial can be shown; networkName is the network of the ad that would be shown. */
    fun onAdLoaded(networkName: String?)
}
