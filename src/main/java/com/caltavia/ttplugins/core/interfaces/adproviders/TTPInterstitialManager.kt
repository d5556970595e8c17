/*
 * Per-mediation interstitial control; getLoadedAdInfo supplies what arbitration compares, and
 * getShownInterstitial may return null.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders

import com.caltavia.ttplugins.core.enums.TTPInterMode

/** One mediation's interstitials. */
interface TTPInterstitialManager {
    fun startCaching()

    fun isLoaded(): Boolean

    fun getLoadedAdInfo(): TTPLoadedAdInfo?

    fun show()

    fun getShownInterstitial(): TTPAd?

    fun setConfiguration(mode: TTPInterMode)
}
