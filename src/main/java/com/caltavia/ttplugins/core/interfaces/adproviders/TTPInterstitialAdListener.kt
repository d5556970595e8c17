/*
 * Host callbacks for an interstitial's life: a request, then a load or a load failure, then show,
 * click and close, plus revenue events. The defaulted trailing parameters can be omitted from
 * Kotlin only, because without @JvmOverloads Java callers must pass every argument.
 */
package com.caltavia.ttplugins.core.interfaces.adproviders

/** The host's listener for the events of its interstitials. */
interface TTPInterstitialAdListener {
    fun sendAdRequest(key: String, adRequestId: String, network: String? = null, adUnitCpm: Double? = null)

    fun onLoaded(
        ad: TTPAd,
        revenue: Double?,
        key: String?,
        isBidding: Boolean,
        adRequestId: String? = null,
        adUnitCpm: Double? = null,
    )

    fun onFailedToLoad(
        ad: TTPAd,
        error: String,
        key: String?,
        isLast: Boolean,
        adRequestId: String? = null,
        adUnitCpm: Double? = null,
    )

    fun onShown(ad: TTPAd)

    fun onShowFailed(ad: TTPAd, error: String, key: String?)

    fun onClick(ad: TTPAd)

    fun onClosed(ad: TTPAd)

    fun onILRDDataReceived(
        ad: TTPAd,
        ilrdData: TTPILRDData,
        key: String?,
        adRequestId: String? = null,
        adUnitCpm: Double? = null,
    )

    fun onAdRevenuePaid(ad: TTPAd, ilrdData: TTPILRDData)

    fun onAdRevenueReceived(revenue: Double)

    fun onDebugCurrentAdShow(keys: List<String>, networks: List<String>, revenues: List<Double>)

    fun disableAd()
}
