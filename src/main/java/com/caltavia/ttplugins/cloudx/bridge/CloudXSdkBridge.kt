package com.caltavia.ttplugins.cloudx.bridge

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.caltavia.ttplugins.cloudx.MediationLoadRequest
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPArbiterBidType
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.CloudXArbiterPrecision
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXInitializationConfiguration
import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.CloudXRevenuePlatform
import io.cloudx.sdk.CloudXRevenuePrecision

/**
 * Thin Kotlin shim over the CloudX mobile SDK. All SDK calls are made on the main thread.
 */
class CloudXSdkBridge : CloudXBridgeMarker {

    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * When already on the main looper the block runs inline and synchronously, in order with the
     * surrounding code. Otherwise it is posted and runs later.
     */
    fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    fun setHasUserConsent(hasConsent: Boolean) {
        Log.d(TAG, "setHasUserConsent: $hasConsent")
        runOnMain { CloudX.setHasUserConsent(hasConsent) }
    }

    fun setDoNotSell(doNotSell: Boolean) {
        Log.d(TAG, "setDoNotSell: $doNotSell")
        runOnMain { CloudX.setDoNotSell(doNotSell) }
    }

    fun initialize(context: Context?, appKey: String, request: MediationLoadRequest) {
        Log.d(TAG, "initialize: calling CloudX.initialize")
        runOnMain {
            val config = CloudXInitializationConfiguration.builder(appKey).build()
            CloudX.initialize(
                context,
                config,
                SdkInitListener(this, request),
            )
        }
    }

    /**
     * Reports revenue of an ad from the primary platform to the CloudX SDK.
     */
    fun reportRevenue(primaryBidType: TTPArbiterBidType, primaryPlatformName: String, adFormat: String, revenue: Double, currency: String?, precision: String?, network: String?, adUnitId: String?) {
        Log.d(
            TAG,
            "reportRevenue: bidType=$primaryBidType platform=$primaryPlatformName adFormat=$adFormat " +
                "revenue=$revenue currency=$currency precision=$precision network=$network adUnitId=$adUnitId",
        )
        runOnMain {
            // Only ADMOB maps to a built-in CloudX platform. Every other bid type is reported as a
            // custom platform named primaryPlatformName.
            val platform = when (primaryBidType) {
                TTPArbiterBidType.ADMOB -> CloudXRevenuePlatform.ADMOB
                else -> CloudXRevenuePlatform.custom(primaryPlatformName)
            }
            val builder = CloudXRevenueData.builder(
                platform = platform,
                revenue = revenue,
                adFormat = adFormat,
            ).currencyCode(currency)
            // Maps the primary platform's precision strings to CloudX values. A null or
            // unrecognised string leaves precision null.
            val revenuePrecision = when (precision) {
                "PRECISE" -> CloudXRevenuePrecision.EXACT
                "ESTIMATED" -> CloudXRevenuePrecision.ESTIMATED
                "PUBLISHER_PROVIDED" -> CloudXRevenuePrecision.PUBLISHER_DEFINED
                "UNKNOWN" -> CloudXRevenuePrecision.UNDEFINED
                else -> null
            }
            // accepted is only logged; a rejected report is neither retried nor signalled to the
            // caller.
            val accepted = CloudX.reportRevenueData(
                builder
                    .precision(revenuePrecision)
                    .networkName(network)
                    .adUnitId(adUnitId)
                    .build(),
            )
            Log.d(TAG, "reportRevenue: adFormat=$adFormat adUnitId=$adUnitId accepted=$accepted")
        }
    }

    /**
     * Arbitrates the loaded CloudX ad of [cloudXHandle] against the primary bid and forwards the
     * arbiter result to [callback].
     *
     * The callback receives a String? containing one of:
     *  - "cloudx"  — cloudX won.
     *  - <arbiter platformName> — the primary bid won.
     *  - null      — no loaded CloudX ad, or no winner.
     */
    fun arbitrate(
        cloudXHandle: FullscreenAdHandle,
        primaryBidType: TTPArbiterBidType,
        primaryPlatformName: String,
        primaryNetworkName: String,
        primaryRevenue: Double?,
        primaryAdUnitId: String,
        callback: (String?) -> Unit,
    ) {
        // Read once on the calling thread. The main-thread block below uses this snapshot even if
        // the handle loads another ad in the meantime.
        val loadedAd = cloudXHandle.loadedAd
        if (loadedAd == null) {
            Log.d(TAG, "arbitrate: handle has no loaded CloudX ad — completing with null")
            // Still delivered via runOnMain, so the null result reaches the main thread just like
            // an arbiter result does.
            runOnMain { callback(null) }
            return
        }
        Log.d(
            TAG,
            "arbitrate: bids cloudX(revenue=${loadedAd.revenue} network=${loadedAd.networkName}) " +
                "vs primary(type=$primaryBidType platform=$primaryPlatformName " +
                "network=$primaryNetworkName revenue=$primaryRevenue adUnitId=$primaryAdUnitId)",
        )
        runOnMain {
            // An AdMob bid needs a real ad unit id; any other primary bid, or an AdMob bid with a
            // blank ad unit id, is submitted as a custom bid.
            val cloudXBid = CloudXArbiterBid.cloudX(loadedAd)
            val primaryArbiterBid = if (primaryBidType == TTPArbiterBidType.ADMOB && primaryAdUnitId.isNotBlank()) {
                CloudXArbiterBid.adMob(
                    adUnitId = primaryAdUnitId,
                    networkName = primaryNetworkName,
                    revenue = primaryRevenue,
                )
            } else {
                // Warns only when a non-CUSTOM type falls back to a custom bid. For example, ADMOB
                // with a blank ad unit id.
                if (primaryBidType != TTPArbiterBidType.CUSTOM) {
                    Log.w(TAG, "primaryBid: blank ad unit id — submitting $primaryBidType bid as custom")
                }
                // A missing primary revenue becomes 0.0 here, whereas the AdMob bid passes null
                // through unchanged.
                CloudXArbiterBid.custom(
                    platformName = primaryPlatformName,
                    networkName = primaryNetworkName,
                    revenue = primaryRevenue ?: 0.0,
                    precision = CloudXArbiterPrecision.PUBLISHER_DEFINED,
                    metadata = mapOf("ad_unit_id" to primaryAdUnitId),
                )
            }
            CloudX.arbiter(
                CloudXArbiterConfiguration.builder(listOf(cloudXBid, primaryArbiterBid)).build(),
                ArbiterResultListener(this, callback),
            )
        }
    }

    companion object {
        private const val TAG = "TTPCloudXSdkBridge"

        // Init error codes that indicate a network problem; such failures are treated as
        // retryable once the internet comes back.
        val retryableErrorCodes = setOf(
            CloudXErrorCode.Companion.NETWORK_ERROR.code,
            CloudXErrorCode.Companion.NETWORK_TIMEOUT.code,
            CloudXErrorCode.Companion.NETWORK_NO_CONNECTION.code,
        )
    }
}
