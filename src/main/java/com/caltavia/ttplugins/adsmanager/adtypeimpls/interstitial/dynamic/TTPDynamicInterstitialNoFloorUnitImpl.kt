/*
 * Simplest dynamic interstitial unit: it passes null to the shared unit base in place of a floor
 * and relies on the default requester. Both the first load and every retry go to loadCurrentKey,
 * so this unit never moves to another key.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic

import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener

/**
 * No-floor interstitial ad unit: loads its key without a floor and, after a failure, again after
 * the backoff.
 */
internal class TTPDynamicInterstitialNoFloorUnitImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    key: String,
    interstitialAdsListener: TTPInterstitialAdListener,
    delegate: TTPDynamicInterstitialUnitDelegate,
    adRequester: TTPInterstitialAdRequester = TTPInterstitialAdRequester.DEFAULT,
) : TTPDynamicInterstitialAdUnitImpl(serviceMap, key, interstitialAdsListener, delegate, null, adRequester) {

    override fun getTag(): String = TAG

    override fun startCaching() {
        loadCurrentKey()
    }

    override fun handleLoadFailure(error: String) {
        // Retries the same key after the base's backoff delay, whatever the error text says.
        cacheAdWithDelay { loadCurrentKey() }
    }

    companion object {
        private const val TAG = "TTPDynInterNoFloorUnit"
    }
}
