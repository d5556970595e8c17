/*
 * Simplest dynamic rewarded unit: it passes null to the shared unit base in place of a floor and
 * relies on the default requester. Both the first load and every retry go to loadCurrentKey, so
 * this unit never moves to another key.
 */
package com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic

import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener

/**
 * No-floor rewarded ad unit: loads its key without a floor and, after a failure, again after
 * the backoff.
 */
class TTPDynamicRewardedNoFloorUnitImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    key: String,
    rewardedAdsListener: TTPRewardedAdsListener,
    delegate: TTPDynamicRewardedUnitDelegate,
    adRequester: TTPRewardedAdRequester = TTPRewardedAdRequester.DEFAULT,
) : TTPDynamicRewardedAdUnitImpl(serviceMap, key, rewardedAdsListener, delegate, null, adRequester) {

    override fun getTag(): String = TAG

    override fun startCaching() {
        loadCurrentKey()
    }

    override fun handleLoadFailure(error: String) {
        // Retries the same key after the base's backoff delay, whatever the error text says.
        cacheAdWithDelay { loadCurrentKey() }
    }

    companion object {
        private const val TAG = "TTPDynRvNoFloorUnit"
    }
}
