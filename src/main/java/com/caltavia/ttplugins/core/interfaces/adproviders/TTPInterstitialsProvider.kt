/*
 * The host-facing facade over the mediations: the host sets a mode and starts caching, hears
 * readiness through its listener, then shows at a named location, optionally with a
 * TTPInterstitialRvMode.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders

import com.caltavia.ttplugins.core.enums.TTPInterMode
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode

/** The interstitials the host drives. */
interface TTPInterstitialsProvider {
    fun setListener(listener: TTPInterstitialEventsListener)

    fun setConfiguration(mode: TTPInterMode)

    fun startCaching()

    fun loaded(): Boolean

    fun getLoadedAdInfo(): TTPLoadedAdInfo?

    fun show(location: String)

    fun show(location: String, mode: TTPInterstitialRvMode)
}
