/*
 * Wraps each mediation's interstitial manager so that its load events reach both the host listener
 * and a per-side decision listener. The decision listener re-runs the arbitration and announces a
 * showable ad. A side is built from a factory that receives the wrapping listener, and the
 * decision listener is attached afterwards.
 */
package com.caltavia.ttplugins.adproviders.interstitials

import com.caltavia.ttplugins.adproviders.MediationSource
import com.caltavia.ttplugins.core.interfaces.TTPInterstitialRvMode
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialManager

/**
 * One mediation's side of [MultiInterstitialsProvider]. [network] is built by [create] on a listener
 * that passes every event on to [hostListener] and reports each load to [decisionListener].
 */
open class InterstitialMediation(
    hostListener: TTPInterstitialAdListener,
    create: (TTPInterstitialAdListener) -> TTPInterstitialManager,
) {
    /**
     * Null until the owner assigns it; loads reported while it is null reach only the host
     * listener.
     */
    var decisionListener: MediationDecisionListener? = null

    /**
     * Every callback except onLoaded is forwarded to hostListener by delegation. onLoaded notifies
     * the host first and then the decision listener, so the host has seen the load before
     * arbitration runs.
     */
    val network: TTPInterstitialManager = create(object : TTPInterstitialAdListener by hostListener {
        override fun onLoaded(ad: TTPAd, revenue: Double?, key: String?, isBidding: Boolean, adRequestId: String?, adUnitCpm: Double?) {
            hostListener.onLoaded(ad, revenue, key, isBidding, adRequestId, adUnitCpm)
            decisionListener?.onAdLoaded()
        }
    })

    fun startCaching() = network.startCaching()

    fun show(location: String, mode: TTPInterstitialRvMode) = network.show()
}

/** The primary (AdMob) side. */
class PrimaryMediation(
    hostListener: TTPInterstitialAdListener,
    create: (TTPInterstitialAdListener) -> TTPInterstitialManager,
) : InterstitialMediation(hostListener, create)

/** The CloudX side. */
class CloudXMediation(
    hostListener: TTPInterstitialAdListener,
    create: (TTPInterstitialAdListener) -> TTPInterstitialManager,
) : InterstitialMediation(hostListener, create)

/** Hears a side's loads: re-runs the arbitration and tells the host when an ad can be shown. */
class MediationDecisionListener(
    private val provider: MultiInterstitialsProvider,
    private val source: MediationSource,
) {
    /**
     * Arbitration runs on every load from either side. The host hears onAdLoaded only when the
     * provider reports an ad loaded after that run, with the loaded ad's network name, or null
     * when no info is available.
     */
    fun onAdLoaded() {
        provider.runArbitration("$source loaded")
        if (provider.loaded()) provider.eventsListener?.onAdLoaded(provider.getLoadedAdInfo()?.networkName)
    }
}
