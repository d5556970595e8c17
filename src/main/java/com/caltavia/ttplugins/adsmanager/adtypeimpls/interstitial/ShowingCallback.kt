/*
 * Callback contract a presenting interstitial unit uses to report the show, with its serving
 * network, and the dismissal.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial

/**
 * Hears when the interstitial a unit presents is shown (with the network that served it) and when
 * it is dismissed.
 */
interface ShowingCallback {
    fun onShow(adNetwork: String)

    fun onDismiss()
}
