/*
 * Callback contract through which a single banner ad reports its load, its load failure message
 * and its impression-level revenue data.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.banner

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData

/**
 * Events of one [TTPBannerAdImpl], heard by the banner manager.
 */
interface InternalBannerListener {
    fun onAdFailedToLoad(message: String)

    fun onAdLoaded()

    fun onILRDDataReceived(data: TTPILRDData)
}
