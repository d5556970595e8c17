package com.caltavia.ttplugins.cloudx.config

import android.util.Log
import com.caltavia.ttplugins.core.interfaces.RemoteConfig
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * Parses CloudX-related fields from the `build` section of plugin config.
 * If a [RemoteConfig] is provided and is enabled, values are resolved per-field:
 * if the remote config JSON contains the key, its value wins; otherwise the
 * build-section value is used as fallback. Build values are captured once.
 */

class CloudXConfigParser(buildSection: JSONObject, config: RemoteConfig?) : RemoteConfig.Listener {

    companion object {
        /**
         * Empty keys and the literal "disable" both count as unusable.
         */
        @JvmStatic
        fun isUsableKey(s: String) = s.isNotEmpty() && s != "disable"
    }

    // Build-section values are final — captured once, never written again.
    val appKey: String =
        buildSection.optString("cloudXAppKey", "")
    val buildInterstitialKey: String =
        buildSection.optString("interstitialsCloudXKey", "")
    val buildRewardedKey: String =
        buildSection.optString("rewardedAdsCloudXKey", "")
    val buildWaitForBoth: Boolean =
        buildSection.optBoolean("cloudXWaitForBothAdsCached", false)
    val buildDisabled: Boolean =
        buildSection.optBoolean("disableCloudX", true)

    // Resolved (remote-overridable) values — start equal to build values,
    // remote config may replace them.
    @Volatile var resolvedInterstitialKey: String = buildInterstitialKey
    @Volatile var resolvedRewardedKey: String = buildRewardedKey

    // Resolved disableCloudX flag; remote config only sets it on the first pass.
    @Volatile var disabled: Boolean = buildDisabled

    @Volatile var waitForBothAdsCached = buildWaitForBoth

    @Volatile var allAdsDisabled: Boolean = false

    val listeners = CopyOnWriteArrayList<CloudXConfigListener>()

    /**
     * Stays false while waiting for the first remote pass. It is set at once when no remote config
     * is used.
     */
    @Volatile var resolved = false

    //returns the usable interstitial key, or null if empty, set to "disable", or CloudX or all ads are disabled.
    fun getInterstitialKey(): String? =
        resolvedInterstitialKey.takeIf { isUsableKey(it) && !allAdsDisabled && !disabled }

    /**
     * Same gating as the interstitial key.
     */
    fun getRewardedKey(): String? =
        resolvedRewardedKey.takeIf { isUsableKey(it) && !allAdsDisabled && !disabled }

    init {
        // Decide whether to wait for remote config.
        //   1. remote config supplied + enabled   → subscribe and reparse on callback.
        //   2. no remote config / disabled remote → use build values; never subscribe.
        val activeRemote = config?.takeIf { it.isEnabled }

        if (activeRemote != null) {
            Log.d("TTPCloudXConfigParser", "init: subscribed to remote config — build values until first pass " +
                "(interKeySet=${isUsableKey(buildInterstitialKey)} rvKeySet=${isUsableKey(buildRewardedKey)} " +
                "waitForBoth=$buildWaitForBoth buildDisabled=$buildDisabled)")
            // All fields above are already initialized, so a callback fired during registration
            // sees them set.
            activeRemote.addListener(this)
        } else {
            Log.d("TTPCloudXConfigParser", "init: no usable remote config — build values are final " +
                "(interKeySet=${isUsableKey(buildInterstitialKey)} rvKeySet=${isUsableKey(buildRewardedKey)} " +
                "waitForBoth=$buildWaitForBoth buildDisabled=$buildDisabled)")
            resolved = true
        }
    }

    override fun onRemoteConfigReady(configJson: JSONObject?) {
        Log.d("TTPCloudXConfigParser", "onRemoteConfigReady: $configJson")
        // Serializes passes so the first-pass check on resolved and its write happen together.
        synchronized(this) {
            // Each field is resolved independently: present in remote → remote wins,
            // absent → build value wins.
            resolvedInterstitialKey = if (configJson?.has("interstitialsCloudXKey") == true)
                configJson.optString("interstitialsCloudXKey", buildInterstitialKey)
            else
                buildInterstitialKey

            resolvedRewardedKey = if (configJson?.has("rewardedAdsCloudXKey") == true)
                configJson.optString("rewardedAdsCloudXKey", buildRewardedKey)
            else
                buildRewardedKey

            waitForBothAdsCached = if (configJson?.has("cloudXWaitForBothAdsCached") == true)
                configJson.optBoolean("cloudXWaitForBothAdsCached", buildWaitForBoth)
            else
                buildWaitForBoth

            // Unlike the other fields, this has no build fallback: it is false when the key or the
            // JSON is absent, and it is recomputed on every pass.
            allAdsDisabled = configJson?.optBoolean("disableAds", false) ?: false

            // disableCloudX is only taken from the first pass; later passes keep
            // the value resolved then.
            if (!resolved) {
                // Only the first pass reaches this, so a later remote update cannot flip CloudX on
                // or off.
                disabled = if (configJson?.has("disableCloudX") == true)
                    configJson.optBoolean("disableCloudX", buildDisabled)
                else
                    buildDisabled
            }

            resolved = true
        }

        Log.d("TTPCloudXConfigParser", "onRemoteConfigReady: resolved interKey=$resolvedInterstitialKey rvKey=$resolvedRewardedKey waitForBoth=$waitForBothAdsCached allAdsDisabled=$allAdsDisabled disabled=$disabled — notifying ${listeners.size} listener(s)")
        // Runs outside the lock. The list is copy-on-write, so listeners can be added while this
        // loop runs.
        listeners.forEach { it.onCloudXConfigChanged() }
    }

}
