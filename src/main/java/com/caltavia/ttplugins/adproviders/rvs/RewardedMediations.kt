/*
 * Wraps each mediation's rewarded manager so that its load events reach both the host listener and
 * a per-side listener, which re-runs the arbitration and announces a showable ad. A shown ad's
 * reward is routed through a reward listener that is read at reward time, not at show time. Both
 * listeners are attached after the manager is built.
 */
package com.caltavia.ttplugins.adproviders.rvs

import com.caltavia.ttplugins.adproviders.MediationSource
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoManager

/**
 * One mediation's side of [MultiRewardedAdsProvider]. [source] is built by [create] on a listener
 * that passes every event on to [hostListener] and reports each load to [listener]; a shown ad's
 * reward goes to [rewardListener].
 */
open class RewardedMediation(
    hostListener: TTPRewardedAdsListener,
    create: (TTPRewardedAdsListener) -> TTPRewardedVideoManager,
) {
    /**
     * Null until the owner assigns it; loads reported while it is null reach only the host
     * listener.
     */
    var listener: RewardedMediationListener? = null
    var rewardListener: TTPEarnedRewardListener? = null

    /**
     * Every callback except onLoaded is forwarded to hostListener by delegation. onLoaded notifies
     * the host first and then the side's listener, so the host has seen the load before
     * arbitration runs.
     */
    val source: TTPRewardedVideoManager = create(object : TTPRewardedAdsListener by hostListener {
        override fun onLoaded(ad: TTPAd, revenue: Double?, key: String?, isBidding: Boolean, adRequestId: String?, adUnitCpm: Double?) {
            hostListener.onLoaded(ad, revenue, key, isBidding, adRequestId, adUnitCpm)
            listener?.onAdLoaded()
        }
    })

    fun startCaching() = source.startCaching()

    /**
     * The reward's amount, label and network pass through unchanged. If rewardListener is null
     * when the reward arrives, nobody receives it.
     */
    fun show(location: String) = source.show { amount, label, network ->
        rewardListener?.onUserEarnedReward(amount, label, network)
    }
}

/** The primary (AdMob) side. */
class PrimaryRewardedMediation(
    hostListener: TTPRewardedAdsListener,
    create: (TTPRewardedAdsListener) -> TTPRewardedVideoManager,
) : RewardedMediation(hostListener, create)

/** The CloudX side. */
class CloudXRewardedMediation(
    hostListener: TTPRewardedAdsListener,
    create: (TTPRewardedAdsListener) -> TTPRewardedVideoManager,
) : RewardedMediation(hostListener, create)

/** Hears a side's loads: re-runs the arbitration and tells the host when an ad can be shown. */
class RewardedMediationListener(
    private val provider: MultiRewardedAdsProvider,
    private val source: MediationSource,
) {
    /**
     * Arbitration runs on every load from either side. The host hears onAdLoaded only when the
     * provider reports an ad loaded after that run, with the loaded ad's network name, or null
     * without info.
     */
    fun onAdLoaded() {
        provider.runArbitration("$source loaded")
        if (provider.loaded()) provider.rewardedListener?.onAdLoaded(provider.getLoadedAdInfo()?.networkName)
    }
}
