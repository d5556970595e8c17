/*
 * The ad formats that key the request history, CloudX arbitration and CloudX's per-format
 * enablement.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders

enum class TTPAdType {
    INTERSTITIALS,
    REWARDED_ADS,
    BANNERS,
}
