/*
 * Mutable record for a CloudX ad that satisfies the TTPAd interface. The owner writes the public
 * fields directly, and the interface getters read them back unchanged.
 */
package com.caltavia.ttplugins.cloudx.ads

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd

/**
 * CloudX [TTPAd] backed by plain mutable fields; the A/B test and mediation group accessors
 * always report "NA".
 */
class CloudXAdInfo : TTPAd {

    /**
     * Plain fields with no accessors: isLoaded() reports whatever was last written here.
     */
    @JvmField
    var loaded: Boolean = false

    /**
     * Reached both directly and through setAdRequestId; both write the same field.
     */
    @JvmField
    var adRequestId: String? = null

    @JvmField
    var adUnitId: String? = null

    /**
     * adFormat, adUnitId and networkName stay null until assigned, and the adImpression getters
     * return them as they are.
     */
    @JvmField
    var adFormat: String? = null

    @JvmField
    var networkName: String? = null

    /**
     * Non-null default so getAdNetwork() returns a value before a network is assigned.
     */
    @JvmField
    var adNetwork: String = "cloudx-unknown"

    override fun getAdRequestId(): String? = adRequestId

    override fun setAdRequestId(adRequestId: String) {
        this.adRequestId = adRequestId
    }

    override fun getAdNetwork(): String = adNetwork

    override fun adImpressionAdFormat(): String? = adFormat
    override fun adImpressionAdUnitId(): String? = adUnitId
    override fun adImpressionNetworkName(): String? = networkName
    override fun getAbTestVariantName(): String = "NA"
    override fun getAdSourceInstanceId(): String = "NA"
    override fun getMediationAbTestName(): String = "NA"
    override fun getMediationGroupName(): String = "NA"
    /**
     * No adapter response list is ever reported; callers always get null.
     */
    override fun getAdapterResponseInfo(): List<*>? = null

    override fun isLoaded(): Boolean = loaded

    /**
     * No-op; loading never happens through this method, and it leaves loaded unchanged.
     */
    override fun loadAd(networkAdId: String?) {}
}
