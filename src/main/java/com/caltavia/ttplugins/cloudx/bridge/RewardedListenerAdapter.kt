/*
 * Adapts CloudX rewarded-ad callbacks to a FullscreenAdHandle using the same mapping as the
 * interstitial adapter, plus onUserRewarded.
 */
package com.caltavia.ttplugins.cloudx.bridge

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedListener

class RewardedListenerAdapter(
    private val handle: FullscreenAdHandle,
) : CloudXRewardedListener {
    override fun onAdLoaded(cloudXAd: CloudXAd) = handle.handleLoaded(cloudXAd)
    override fun onAdLoadFailed(failedAdUnitId: String, error: CloudXError) = handle.notifyLoadFailed(error)
    override fun onAdDisplayed(cloudXAd: CloudXAd) = handle.notifyDisplayed()
    override fun onAdClicked(cloudXAd: CloudXAd) = handle.notifyClicked()
    override fun onAdHidden(cloudXAd: CloudXAd) = handle.notifyHidden()
    override fun onAdDisplayFailed(cloudXAd: CloudXAd, error: CloudXError) = handle.handleDisplayFailed(error)
    /**
     * The CloudXAd argument is ignored. Only the reward's amount and label are passed on to
     * onAdEarnedReward.
     */
    override fun onUserRewarded(cloudXAd: CloudXAd, reward: CloudXReward) = handle.handleReward(reward)
}
