/*
 * Single-method callback the house ads WebView client uses to report whether a page load
 * succeeded.
 */
package com.caltavia.ttplugins.banners.integration

/** Hears how the house ads page load ended. */
fun interface BannerListener {
    fun onLoad(success: Boolean)
}
