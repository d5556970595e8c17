/*
 * Drives one banner slot: the key and optional cycle interval are set, requesting is started or
 * stopped, and the adaptive size and current view, which may be null, can be read.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders

import android.util.Size
import android.view.View

interface TTPBannerManager {
    fun setAdKey(adKey: String)

    fun setRequestCycleInterval(interval: Int?)

    fun startRequesting()

    fun stopRequesting()

    fun getAdaptiveBannerSize(): Size

    fun getCurrentAdView(): View?

    fun notifyBannerActive(isActive: Boolean)
}
