/*
 * Relays each CloudX revenue-paid event to its FullscreenAdHandle, whose handleRevenuePaid posts
 * revenue, precision and network to the listener.
 */
package com.caltavia.ttplugins.cloudx.bridge

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener

class AdRevenueListenerAdapter(
    private val handle: FullscreenAdHandle,
) : CloudXAdRevenueListener {
    override fun onAdRevenuePaid(cloudXAd: CloudXAd) = handle.handleRevenuePaid(cloudXAd)
}
