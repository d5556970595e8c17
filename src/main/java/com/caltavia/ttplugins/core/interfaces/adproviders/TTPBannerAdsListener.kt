/*
 * Receives a banner's request event, its load or load failure, and its impression revenue data.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders

interface TTPBannerAdsListener {
    fun sendAdRequestEvent(adKey: String?, adRequestId: String)

    fun onAdLoaded(ad: TTPAd, adInfo: TTPLoadedAdInfo?)

    fun onAdFailedToLoad(ad: TTPAd, message: String)

    fun onILRDData(ad: TTPAd, data: TTPILRDData)
}
