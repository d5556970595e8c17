/*
 * Gathers CloudX's setup state, consent forwarding and mediation init, builds its per-format
 * managers around the host's listeners, and compares a primary mediation's loaded ad with CloudX's
 * through arbitrate, whose ArbiterListener names the winner.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders

/** The CloudX mediation service. */
interface TTPCloudXAdsManager {
    val forwardConsent: TTPForwardConsent
    val mediationProvider: TTPMediationProvider
    val adPlatform: String
    val isConfigured: Boolean
    val isDisabled: Boolean
    val defaultNetworkName: String

    /**
     * The multi providers receive this as a bound reference, and the tests tie it to holding a
     * lone primary ad while CloudX is still in play.
     */
    fun waitForBothAdsCached(): Boolean

    fun isAdTypeEnabled(adType: TTPAdType): Boolean

    fun createInterstitialManager(interstitialListener: TTPInterstitialAdListener): TTPInterstitialManager

    fun createRewardedVideoManager(rewardedAdsListener: TTPRewardedAdsListener): TTPRewardedVideoManager

    /** Puts the loaded CloudX ad of adType against the primary's ad; listener hears the winner's platform. */
    fun arbitrate(
        adType: TTPAdType,
        primaryPlatformName: String,
        primaryBidType: TTPArbiterBidType,
        primaryAdInfo: TTPLoadedAdInfo,
        listener: ArbiterListener,
    )

    fun reportPrimaryRevenue(
        adType: TTPAdType,
        primaryPlatformName: String,
        primaryBidType: TTPArbiterBidType,
        networkName: String?,
        ilrdData: TTPILRDData,
    )

    fun interface ArbiterListener {
        /** winner: "cloudx", the primary platform's name, or null for no winner. */
        fun onArbiterCompleted(winner: String?)
    }
}
