/*
 * Implements the CloudX ads service by building one config parser, one SDK bridge and one
 * main-thread dispatcher, and sharing them with the forward consent, the mediation provider and
 * the interstitial and rewarded managers. Configuration, enabled formats and the wait-for-both
 * flag all come from the parser. The manager factories keep the last manager they created in a
 * volatile field. arbitrate later reads that field to find a loaded CloudX ad to bid against the
 * primary platform's ad. Primary impression revenue is converted into the bridge's format strings
 * and forwarded without any check of CloudX state.
 */
package com.caltavia.ttplugins.cloudx

import android.util.Log
import com.caltavia.ttplugins.cloudx.ads.CloudXInterstitialManager
import com.caltavia.ttplugins.cloudx.ads.CloudXRewardedManager
import com.caltavia.ttplugins.cloudx.bridge.CloudXSdkBridge
import com.caltavia.ttplugins.cloudx.common.MainThreadDispatcher
import com.caltavia.ttplugins.cloudx.config.CloudXConfigParser
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.common.TTPConnectivityManager
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.interfaces.RemoteConfig
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPArbiterBidType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPCloudXAdsManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPForwardConsent
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialManager
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPMediationProvider
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedVideoManager
import com.caltavia.ttplugins.core.interfaces.internal.TTPService
import org.json.JSONObject

/**
 * [TTPCloudXAdsManager] backed by CloudX. Wires the config parser, bridge, scheduler,
 * forward consent, mediation provider and the per-format ad managers.
 */
internal class TTPCloudXAdsManagerImpl(
    serviceMap: TTPServiceManager.ServiceMap,
    globalConfig: JSONObject,
) : TTPCloudXAdsManager, TTPService {
    /**
     * Required: construction fails if the app info service is absent.
     */
    private val appInfo: TTPAppInfo = serviceMap.getService(TTPAppInfo::class.java)
    /**
     * The build-time section comes from additionalConfig.cloudX, with an empty object when the
     * configuration service or either key is missing. The cast makes construction fail when no
     * RemoteConfig service is registered.
     */
    private val parser =
        CloudXConfigParser(
            buildSection =
                (serviceMap.getService(TTPConfiguration::class.java)
                    ?.getConfiguration("additionalConfig")
                    ?.optJSONObject("cloudX") ?: JSONObject()),
            config = serviceMap.getService(RemoteConfig::class.java) as RemoteConfig,
        )

    /**
     * These are written by the create methods and read in arbitrate, and volatile makes the latest
     * assignment visible to whichever thread arbitrates.
     */
    @Volatile
    private var interstitialManager: CloudXInterstitialManager? = null

    @Volatile
    private var rewardedVideoManager: CloudXRewardedManager? = null

    /**
     * A single bridge instance is passed to consent, mediation and both managers, so they all act
     * on the same CloudX SDK state.
     */
    private val bridge = CloudXSdkBridge()
    private val scheduler = MainThreadDispatcher()
    override val forwardConsent: TTPForwardConsent = CloudXForwardConsent(bridge)
    /**
     * Optional: when it is absent, the registration lambda below does nothing.
     */
    private val connectivityManager: TTPConnectivityManager? = serviceMap.getService(TTPConnectivityManager::class.java)
    override val mediationProvider: TTPMediationProvider = CloudXMediationProvider(
        bridge = bridge,
        config = parser,
        registerConnectivityListener = { callback -> connectivityManager?.addListener(callback) },
        contextProvider = { appInfo.getActivity() },
    )

    init {
        Log.d(
            TAG,
            "CloudX ads manager start. configured=${parser.appKey.isNotEmpty()} " +
                "disabled=${parser.disabled} remoteConfigResolved=${parser.resolved} " +
                "waitForBothAdsCached=${parser.waitForBothAdsCached}",
        )
    }

    override val adPlatform: String
        get() = "cloudx"

    /**
     * Configured means only that the app key is non-empty; it is reported separately from the
     * disabled flag.
     */
    override val isConfigured: Boolean
        get() = parser.appKey.isNotEmpty()
    override val isDisabled: Boolean
        get() = parser.disabled
    override val defaultNetworkName: String
        get() = "cloudx-unknown"

    override fun waitForBothAdsCached(): Boolean = parser.waitForBothAdsCached

    override val serviceVersion: String
        get() = TTPUtils.parseServiceVersion(BuildConfig.VERSION_NAME_CLOUDX)

    /**
     * Whether a CloudX placement key is configured for [adType].
     */
    override fun isAdTypeEnabled(adType: TTPAdType): Boolean = when (adType) {
        // A format counts as enabled exactly when the parser has a placement key for it; any other
        // ad type is always reported as disabled.
        TTPAdType.INTERSTITIALS -> parser.getInterstitialKey() != null
        TTPAdType.REWARDED_ADS -> parser.getRewardedKey() != null
        else -> false
    }

    /**
     * Each call builds a new manager and replaces the one arbitrate uses, so only the most
     * recently created interstitial manager takes part in arbitration.
     */
    override fun createInterstitialManager(
        interstitialListener: TTPInterstitialAdListener,
    ): TTPInterstitialManager {
        Log.d(TAG, "createInterstitialManager: interstitialKey=${parser.getInterstitialKey()}")
        return CloudXInterstitialManager(
            listener = interstitialListener,
            parser = parser,
            bridge = bridge,
            scheduler = scheduler,
            activityProvider = appInfo::getActivity,
        ).also {
            interstitialManager = it
        }
    }

    /**
     * As with interstitials, a later call replaces the rewarded manager that arbitrate reads.
     */
    override fun createRewardedVideoManager(
        rewardedAdsListener: TTPRewardedAdsListener,
    ): TTPRewardedVideoManager {
        Log.d(TAG, "createRewardedVideoManager: rewardedKey=${parser.getRewardedKey()}")
        return CloudXRewardedManager(
            listener = rewardedAdsListener,
            parser = parser,
            bridge = bridge,
            scheduler = scheduler,
            activityProvider = appInfo::getActivity,
        ).also {
            rewardedVideoManager = it
        }
    }

    /**
     * Arbitrates the currently loaded CloudX ad of [adType] against the primary platform's ad,
     * delegating to [CloudXSdkBridge.arbitrate]. Completes with no winner when no CloudX ad is loaded.
     */
    override fun arbitrate(
        adType: TTPAdType,
        primaryPlatformName: String,
        primaryBidType: TTPArbiterBidType,
        primaryAdInfo: TTPLoadedAdInfo,
        listener: TTPCloudXAdsManager.ArbiterListener,
    ) {
        Log.d(
            TAG,
            "arbitrate: adType=$adType primaryPlatform=$primaryPlatformName " +
                "primaryBidType=$primaryBidType primaryNetwork=${primaryAdInfo.networkName} " +
                "primaryRevenue=${primaryAdInfo.revenueUsd} " +
                "primaryAdUnit=${primaryAdInfo.adUnitId}",
        )
        // For interstitials the manager's readyHandle decides readiness. For rewarded ads, the
        // handle and the loaded check are read together while holding the manager's own lock, so a
        // handle is taken only when isLoaded is true at that moment. A missing manager or any
        // other ad type gives null.
        val handle = when (adType) {
            TTPAdType.INTERSTITIALS -> interstitialManager?.readyHandle()
            TTPAdType.REWARDED_ADS -> rewardedVideoManager?.let {
                synchronized(it) {
                    it.adHandle?.takeIf { _ -> it.isLoaded() }
                }
            }
            else -> null
        }
        // With no CloudX ad to bid, the listener is completed synchronously with a null winner and
        // the bridge is never called.
        if (handle == null) {
            Log.d(TAG, "arbitrate: no loaded CloudX ad for $adType \u2014 completing with no winner")
            listener.onArbiterCompleted(null)
            return
        }
        // Revenue is passed only when the primary ad reports a real value; otherwise null goes to
        // the bridge as primaryRevenue.
        val manualRevenue = if (primaryAdInfo.hasRealRevenueValue()) primaryAdInfo.revenueUsd else null
        Log.d(
            TAG,
            "arbitrate: submitting CloudX bid revenue=${handle.loadedAd?.revenue} " +
                "network=${handle.loadedAd?.networkName} vs $primaryPlatformName " +
                "(manualRevenue=$manualRevenue source=${primaryAdInfo.revenueSource})",
        )
        // The winner, or null, reaches the caller's listener only through this callback, on
        // whatever thread the bridge invokes it.
        bridge.arbitrate(
            cloudXHandle = handle,
            primaryBidType = primaryBidType,
            primaryPlatformName = primaryPlatformName,
            primaryNetworkName = primaryAdInfo.networkName,
            primaryRevenue = manualRevenue,
            primaryAdUnitId = primaryAdInfo.adUnitId,
            callback = { winner ->
                Log.d(TAG, "arbitrate: completed adType=$adType winner=${winner ?: "none"}")
                listener.onArbiterCompleted(winner)
            },
        )
    }

    /**
     * Forwards the primary platform's impression-level revenue to [CloudXSdkBridge.reportRevenue].
     */
    override fun reportPrimaryRevenue(
        adType: TTPAdType,
        primaryPlatformName: String,
        primaryBidType: TTPArbiterBidType,
        networkName: String?,
        ilrdData: TTPILRDData,
    ) {
        // Only the interstitial and rewarded formats map to bridge format strings. run returns
        // from the whole method for any other type, so nothing is reported.
        val format = when (adType) {
            TTPAdType.INTERSTITIALS -> "interstitial"
            TTPAdType.REWARDED_ADS -> "rewarded"
            else -> null
        } ?: run {
            Log.d(TAG, "reportPrimaryRevenue: unsupported adType=$adType \u2014 not reporting")
            return
        }
        // The raw value is preferred when present. For example, a rawRevenue of 0.0025 is sent as
        // is, while a null rawRevenue falls back to revenue converted to Double.
        val revenue = ilrdData.rawRevenue ?: ilrdData.revenue.toDouble()
        Log.d(
            TAG,
            "reportPrimaryRevenue: adType=$adType platform=$primaryPlatformName " +
                "bidType=$primaryBidType network=$networkName revenue=$revenue " +
                "(raw=${ilrdData.rawRevenue}) currency=${ilrdData.currency} " +
                "precision=${ilrdData.precision} adUnitId=${ilrdData.adUnitId}",
        )
        // Currency, precision, network and ad unit are forwarded unchanged from the ILRD data and
        // the caller's arguments.
        bridge.reportRevenue(
            primaryBidType = primaryBidType,
            primaryPlatformName = primaryPlatformName,
            adFormat = format,
            revenue = revenue,
            currency = ilrdData.currency,
            precision = ilrdData.precision,
            network = networkName,
            adUnitId = ilrdData.adUnitId,
        )
    }

    private companion object {
        private const val TAG = "TTPCloudXAdsManagerImpl"
    }
}
