/*
 * An immutable snapshot of a loaded ad, which the arbiter compares by revenueUsd.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders

/** What the arbiter knows of a loaded ad. */
data class TTPLoadedAdInfo(
    val revenueUsd: Double,
    val networkName: String,
    val adUnitId: String,
    /** Where the revenue comes from, e.g. "ad_value", "no_value" or "cloudx_bid". */
    val revenueSource: String,
) {
    /** False when the revenue is NaN or stands in for a missing value ("no_value"). */
    fun hasRealRevenueValue(): Boolean = !revenueUsd.isNaN() && revenueSource != NO_VALUE

    private companion object {
        const val NO_VALUE = "no_value"
    }
}
