package com.caltavia.ttplugins.core.interfaces.adproviders

/** The host's listener for interstitial readiness. */
fun interface TTPInterstitialEventsListener {
    /**
     * An interstitial can be shown; networkName is the network of the provider's getLoadedAdInfo(): the
     * primary's loaded ad whenever there is one, else CloudX's, even when the arbiter later shows CloudX's.
     */
    fun onAdLoaded(networkName: String?)
}
