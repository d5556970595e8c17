/*
 * Wraps one CloudX fullscreen ad. The SDK listener adapters call its notify and handle methods,
 * and each of those reaches the CloudXBridgeListener through bridge.runOnMain. Load, show and
 * destroy also run on the main thread. The only mutable state is loadedAd. handleLoaded writes it,
 * and CloudXSdkBridge.arbitrate reads it. A load must therefore have completed before arbitration
 * can submit a CloudX bid, because arbitrate otherwise completes with null.
 */
package com.caltavia.ttplugins.cloudx.bridge

import android.app.Activity
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXFullscreenAd
import io.cloudx.sdk.CloudXReward

/**
 * The per-ad handle for CloudX fullscreen formats (interstitial, rewarded).
 *
 * Lifecycle:
 *  - `loadAd()` → `ad.load()`.
 *  - On `handleLoaded`, we cache the last `CloudXAd` so the arbiter step can build a fresh
 *    `CloudXArbiterBid.cloudX(loadedAd)`.
 *  - `show()` → `ad.show(activity)`, `destroy()` → `ad.destroy()`.
 */
class FullscreenAdHandle(
    val ad: CloudXFullscreenAd,
    private val events: CloudXBridgeListener,
    private val bridge: CloudXSdkBridge,
) {
    /**
     * Volatile because handleLoaded sets it on the SDK callback thread before any main-thread hop,
     * while arbitrate reads it from whichever thread calls it.
     */
    @Volatile
    var loadedAd: CloudXAd? = null

    fun loadAd() = bridge.runOnMain { ad.load() }

    fun show(activity: Activity) = bridge.runOnMain { ad.show(activity) }

    fun destroy() = bridge.runOnMain { ad.destroy() }

    fun notifyLoadFailed(error: CloudXError) =
        bridge.runOnMain { events.onAdLoadFailed(error.formattedMessage) }

    fun notifyDisplayed() = bridge.runOnMain { events.onAdShown() }

    fun notifyClicked() = bridge.runOnMain { events.onAdClicked() }

    fun notifyHidden() = bridge.runOnMain { events.onAdClosed() }

    fun handleLoaded(ad: CloudXAd) {
        // Set before posting, so an arbitration started right after this callback already sees the
        // ad.
        loadedAd = ad
        bridge.runOnMain {
            val adFormatName = when (ad.adFormat) {
                CloudXAdFormat.BANNER -> "BANNER"
                CloudXAdFormat.MREC -> "MREC"
                CloudXAdFormat.INTERSTITIAL -> "INTERSTITIAL"
                CloudXAdFormat.REWARDED -> "REWARDED"
                CloudXAdFormat.NATIVE -> "NATIVE"
                CloudXAdFormat.APP_OPEN -> "APP_OPEN"
                else -> "UNKNOWN"
            }
            events.onAdLoaded(ad.revenue, ad.networkName, adFormatName, ad.adUnitId)
        }
    }

    fun handleDisplayFailed(error: CloudXError) =
        bridge.runOnMain { events.onAdShowFailed(error.formattedMessage) }

    fun handleReward(reward: CloudXReward) =
        bridge.runOnMain { events.onAdEarnedReward(reward.amount, reward.label) }

    fun handleRevenuePaid(ad: CloudXAd) = bridge.runOnMain {
        events.onRevenue(ad.revenue, ad.revenuePrecision, ad.networkName)
    }

}
