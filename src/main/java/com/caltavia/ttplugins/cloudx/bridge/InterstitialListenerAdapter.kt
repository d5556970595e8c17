/*
 * Maps CloudX interstitial callbacks one to one onto FullscreenAdHandle methods. Load, display,
 * click, hide and failure events therefore reach the bridge listener on the main thread.
 */
package com.caltavia.ttplugins.cloudx.bridge

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXInterstitialListener

/**
 * Forwards CloudX interstitial callbacks to the per-ad [FullscreenAdHandle], which fans them out
 * via `CloudXBridgeListener`.
 */
class InterstitialListenerAdapter(
    private val handle: FullscreenAdHandle,
) : CloudXInterstitialListener {
    override fun onAdLoaded(cloudXAd: CloudXAd) = handle.handleLoaded(cloudXAd)
    /**
     * failedAdUnitId is dropped, and only the error's formatted message reaches the listener.
     */
    override fun onAdLoadFailed(failedAdUnitId: String, error: CloudXError) = handle.notifyLoadFailed(error)
    override fun onAdDisplayed(cloudXAd: CloudXAd) = handle.notifyDisplayed()
    override fun onAdClicked(cloudXAd: CloudXAd) = handle.notifyClicked()
    override fun onAdHidden(cloudXAd: CloudXAd) = handle.notifyHidden()
    override fun onAdDisplayFailed(cloudXAd: CloudXAd, error: CloudXError) = handle.handleDisplayFailed(error)
}
