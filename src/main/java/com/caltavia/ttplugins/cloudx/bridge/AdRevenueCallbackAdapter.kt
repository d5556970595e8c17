/*
 * Passes each CloudX revenue-paid callback to its FullscreenAdHandle, which reports it on the main
 * thread.
 */
package com.caltavia.ttplugins.cloudx.bridge

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener

class AdRevenueCallbackAdapter(
    private val handle: FullscreenAdHandle,
) : CloudXAdRevenueListener {
    override fun onAdRevenuePaid(cloudXAd: CloudXAd) = handle.handleRevenuePaid(cloudXAd)
}
