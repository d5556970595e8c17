/*
 * Covers the CloudX ads manager as a service. It checks that mediation init waits for a resolved
 * remote config and needs an app key and the enable flag. It also checks which ad types are
 * enabled, price arbitration against a primary network, revenue forwarding, config resolution,
 * init retry when connectivity returns and consent forwarding. CloudX.initError is set before each
 * Host is built, and what the SDK received is read from CloudX.received.
 */
package com.caltavia.ttplugins.cloudx

import com.caltavia.ttplugins.cloudx.config.CloudXConfigParser
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPArbiterBidType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo
import com.caltavia.ttplugins.core.interfaces.internal.TTPService
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXRevenueData
import io.cloudx.sdk.CloudXRevenuePlatform
import io.cloudx.sdk.CloudXRevenuePrecision
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudXAdsManagerTest {
    /**
     * Build config with an app key and CloudX enabled, plus any extra fields.
     */
    private fun cloudX(vararg pairs: Pair<String, Any>) =
        JSONObject().put("cloudXAppKey", "app").put("disableCloudX", false).apply { pairs.forEach { put(it.first, it.second) } }

    /**
     * Registers an init callback and returns the list that collects its results.
     */
    private fun initResults(host: Host) = mutableListOf<Boolean>().also { r -> host.manager.mediationProvider.initializeMediation { r += it } }

    @Test
    fun serviceInitsOnResolvedConfigArbitratesAndReportsRevenue() {
        CloudX.initError = null
        CloudX.setOutcome("svc-inter", revenue = 0.5, networkName = "Meta")
        val host = Host(cloudX("interstitialsCloudXKey" to "svc-inter"))
        val manager = host.manager
        val inits = initResults(host)
        idle()
        // No result yet, because init waits for the remote config to resolve.
        assertEquals(emptyList<Boolean>(), inits)
        host.remote.pass("{}")
        idle()
        assertEquals(listOf(true), inits)
        // Only the ad type with a configured key is enabled.
        assertTrue(manager.isAdTypeEnabled(TTPAdType.INTERSTITIALS))
        assertFalse(manager.isAdTypeEnabled(TTPAdType.REWARDED_ADS))
        assertEquals("0.1.0", (manager as TTPService).serviceVersion)

        val winners = mutableListOf<String?>()
        val primary = TTPLoadedAdInfo(0.8, "admob", "admob-unit", "ad_value")
        // Asked before any CloudX interstitial is cached.
        manager.arbitrate(TTPAdType.INTERSTITIALS, "admob", TTPArbiterBidType.ADMOB, primary) { winners += it }
        manager.createInterstitialManager(recorder(TTPInterstitialAdListener::class.java, mutableListOf())).startCaching()
        idle()
        manager.arbitrate(TTPAdType.INTERSTITIALS, "admob", TTPArbiterBidType.ADMOB, primary) { winners += it }
        manager.arbitrate(TTPAdType.INTERSTITIALS, "admob", TTPArbiterBidType.ADMOB, primary.copy(revenueUsd = 0.2)) { winners += it }
        idle()
        // With nothing cached the answer is null; a cached 0.5 loses to 0.8 and beats 0.2.
        assertEquals(listOf(null, "admob", "cloudx"), winners)

        // rawRevenue differs from revenue so the test can show which of the two is forwarded.
        val ilrd = TTPILRDData(0.3f, "USD", "PRECISE", null).apply { rawRevenue = 0.31; adUnitId = "admob-unit" }
        manager.reportPrimaryRevenue(TTPAdType.REWARDED_ADS, "admob", TTPArbiterBidType.ADMOB, "admob-meta", ilrd)
        val data = CloudX.received["revenueData"] as CloudXRevenueData
        // The platform follows the bid type, the raw 0.31 is sent rather than the 0.3 revenue,
        // rewarded ads map to rewarded, PRECISE maps to EXACT, and the unit comes from the ILRD
        // data.
        assertEquals(listOf(CloudXRevenuePlatform.ADMOB, 0.31, "rewarded", CloudXRevenuePrecision.EXACT, "admob-unit"),
            listOf(data.platform, data.revenue, data.adFormat, data.revenuePrecision, data.unitId))
    }

    @Test
    fun configResolvesPerFieldAndTakesDisableCloudXFromTheFirstPassOnly() {
        val build = cloudX("interstitialsCloudXKey" to "b-inter", "rewardedAdsCloudXKey" to "b-rv")
        val remote = FakeRemoteConfig()
        val parser = CloudXConfigParser(build, remote)
        // The parser is unresolved until the enabled remote config passes.
        assertFalse(parser.resolved)
        remote.pass("""{"interstitialsCloudXKey":"r-inter","rewardedAdsCloudXKey":"disable","cloudXWaitForBothAdsCached":true}""")
        // A disable value yields a null key, and fields the remote sets override the build values.
        assertEquals(listOf("r-inter", null, true, false), listOf(parser.getInterstitialKey(), parser.getRewardedKey(), parser.waitForBothAdsCached, parser.disabled))
        remote.pass("""{"disableCloudX":true}""")
        // Each pass resolves afresh: keys the remote omits fall back to build values and
        // waitForBothAdsCached falls back to false, while disableCloudX from this later pass is
        // ignored.
        assertEquals(listOf("b-inter", "b-rv", false, false), listOf(parser.getInterstitialKey(), parser.getRewardedKey(), parser.waitForBothAdsCached, parser.disabled))
        remote.pass("""{"disableAds":true}""")
        // disableAds leaves no interstitial key.
        assertNull(parser.getInterstitialKey())

        val firstDisables = FakeRemoteConfig()
        val disabledParser = CloudXConfigParser(build, firstDisables)
        firstDisables.pass("""{"disableCloudX":true}""")
        firstDisables.pass("""{"disableCloudX":false}""")
        // The first pass's disable stays in force through a later false, and a disabled parser
        // returns no keys.
        assertTrue(disabledParser.disabled)
        assertNull(disabledParser.getInterstitialKey())
        // When the remote config is not enabled, the parser is resolved at once.
        assertTrue(CloudXConfigParser(build, FakeRemoteConfig(isEnabled = false)).resolved)
    }

    @Test
    fun initGateReportsFailureWhenDisabledOrWithoutAppKey() {
        CloudX.initError = null
        // There is no disableCloudX entry, and the manager counts as disabled.
        val disabled = Host(JSONObject().put("cloudXAppKey", "app"), FakeRemoteConfig(isEnabled = false))
        // There is no app key, so the manager is not configured.
        val noKey = Host(JSONObject().put("disableCloudX", false), FakeRemoteConfig(isEnabled = false))
        val disabledInits = initResults(disabled)
        val noKeyInits = initResults(noKey)
        idle()
        // Both managers report a single failed init.
        assertEquals(listOf(false), disabledInits)
        assertEquals(listOf(false), noKeyInits)
        assertTrue(disabled.manager.isDisabled)
        assertFalse(noKey.manager.isConfigured)
    }

    @Test
    fun initRetriesOnceWhenConnectivityReturnsAfterANetworkError() {
        // Init fails with a no-connection error, the kind that allows a retry.
        CloudX.initError = CloudXErrorCode.NETWORK_NO_CONNECTION
        val host = Host(cloudX(), FakeRemoteConfig(isEnabled = false))
        val inits = initResults(host)
        idle()
        // Losing connectivity does not start a retry.
        host.connectivity(false)
        CloudX.initError = null
        host.connectivity(true)
        // A second restore does not retry again, so there is one extra result in all.
        host.connectivity(true)
        idle()
        assertEquals(listOf(false, true), inits)

        // A code other than no-connection gets no retry when connectivity returns.
        CloudX.initError = CloudXErrorCode(7)
        val fatal = Host(cloudX(), FakeRemoteConfig(isEnabled = false))
        val fatalInits = initResults(fatal)
        idle()
        CloudX.initError = null
        fatal.connectivity(true)
        idle()
        assertEquals(listOf(false), fatalInits)
    }

    @Test
    fun consentForwardsDoNotSellUnderCcpaElseHasUserConsent() {
        val host = Host(cloudX(), FakeRemoteConfig(isEnabled = false))
        fun consent(ccpa: Boolean, setProviders: Boolean): Map<String, Any> {
            // Cleared first, so each call returns only what this consent forwarded.
            CloudX.received.clear()
            host.manager.forwardConsent.setConsent(host.activity, TTPConsentData(mapOf(
                "gotConsent" to true, "ccpaJurisdiction" to ccpa, "setProvidersConsent" to setProviders)))
            return CloudX.received.toMap()
        }
        // Under CCPA with consent, doNotSell is forwarded as false and nothing else is sent.
        assertEquals(mapOf("doNotSell" to false), consent(ccpa = true, setProviders = true))
        // Outside CCPA, consent is forwarded as hasUserConsent.
        assertEquals(mapOf("hasUserConsent" to true), consent(ccpa = false, setProviders = true))
        // Without setProvidersConsent, nothing is forwarded.
        assertEquals(emptyMap<String, Any>(), consent(ccpa = false, setProviders = false))
    }
}
