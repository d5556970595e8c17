/*
 * Checks the dynamic interstitial. Every floor, hard and no-floor AdMob unit is requested and
 * cached, and the highest-valued unit is shown. Floor answers shape the extras and timing of each
 * request. Floor answers come from host.floors through the coordinator, and each unit's fill or
 * failure comes from AdOutcomes, so both must be set before the manager asks. The last test calls
 * the request handler directly to pin the consent and floor extras.
 */
package com.caltavia.ttplugins.adsmanager

import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic.TTPDynamicInterstitialAdImpl
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeAdUnitConfiguration
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdOutcomes
import com.google.android.gms.ads.AdOutcomes.Outcome
import com.mbridge.msdk.out.reveue.MBridgeRevenueManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DynamicInterstitialTest {
    private val host = FakeHost()

    /**
     * Builds the manager from a floor list, a hard-floor list and one no-floor unit, sharing the
     * host's services, coordinator and collector so every call they receive is recorded.
     */
    private fun ads(floor: List<String>, hard: List<String>, noFloor: String) = TTPDynamicInterstitialAdImpl(
        host.services, TTPDynamicModeAdUnitConfiguration(floor, hard, noFloor), host.coordinator, host.collector,
        host.fake<TTPInterstitialAdListener>(),
    )

    /**
     * Ad-unit ids of every request AdOutcomes saw, in request order, narrowed by prefix to one
     * test's units.
     */
    private fun requested(prefix: String) = AdOutcomes.requests.map { it.first }.filter { it.startsWith(prefix) }

    @Test
    fun cachesEveryUnitAndShowsTheBest() {
        host.floors["i-floor"] = Triple(1.239, null, false)
        host.floors["i-hard"] = Triple(0.5, false, false)
        AdOutcomes.setOutcome("i-floor", Outcome(adValue = 0.002, adapterClassName = "com.google.ads.mediation.applovin.AppLovinMediationAdapter"))
        AdOutcomes.setOutcome("i-hard", Outcome(adValue = 0.004))
        AdOutcomes.setOutcome("i-none", Outcome(adValue = 0.001))
        val ads = ads(listOf("i-floor"), listOf("i-hard"), "i-none")
        ads.startCaching()
        host.idle()
        // The floor goes out in rusd as whole hundredths: 1.239 becomes 123 and 0.5 becomes 50,
        // while the no-floor unit carries none. A null delay answer on a floor-list unit still
        // leads to a request.
        assertEquals(listOf("123", "50", null), listOf("i-floor", "i-hard", "i-none").map { extra(it, "rusd") })
        // The winning ad value of 0.004 is tracked as 4.0 for the admob network.
        assertTrue(listOf(true, 4.0, "admob") in host.called("trackAdResponse").map { it.drop(1) })
        // i-hard wins because 0.004 is above 0.002 and 0.001, and its value source is ad_value.
        assertEquals(TTPLoadedAdInfo(0.004, "AdMob Network", "i-hard", "ad_value"), ads.getLoadedAdInfo())

        ads.show()
        host.idle()
        assertEquals(
            listOf(listOf("i-floor", "i-hard", "i-none"), listOf("admob-applovin", "admob", "admob"), listOf(0.002, 0.004, 0.001)),
            host.called("onDebugCurrentAdShow").single(),
        )
        // The listener receives the shown ad, its ILRD data, its unit and its cpm.
        val (shownAd, ilrd, key, _, cpm) = host.called("onILRDDataReceived").single()
        // Raw revenue is 4000 micros over a million, which is 0.004, and the reported cpm is
        // i-hard's 0.5 floor, not its earned value.
        assertEquals(listOf(4000L / 1e6, "i-hard", 0.5), listOf((ilrd as TTPILRDData).rawRevenue, key, cpm))
        assertEquals(listOf(shownAd), host.called("onShown").single())
        // The same 4000 micros reach MBridgeRevenueManager.
        assertEquals(4000L, MBridgeRevenueManager.tracked.last().valueMicros)
        // "admob" allows cache on show: the shown unit is requested again before the dismissal, not after.
        val names = host.calls.map { it.first to it.second.firstOrNull() }
        assertTrue(names.lastIndexOf("sendAdRequest" to "i-hard") < names.indexOf("onClosed" to shownAd))
        // Two requests for i-hard: the first at caching and the one made on show.
        assertEquals(2, requested("i-hard").size)
        // After the dismissal no interstitial is held as shown.
        assertNull(ads.getShownInterstitial())
    }

    @Test
    fun floorAnswersAndBackoff() {
        // No consent under a CCPA jurisdiction, so requests carry rdp as 1.
        host.privacy = mapOf("gotConsent" to false, "ccpaJurisdiction" to true)
        // b-dash takes the dashboard floor, b-zero has a negative floor, b-wait asks for a request
        // delay and b-nil gives no delay answer at all.
        host.floors += mapOf(
            "b-dash" to Triple(null, false, true), "b-zero" to Triple(-1.0, false, false),
            "b-wait" to Triple(0.8, true, false), "b-nil" to Triple(null, null, false),
        )
        host.floors.keys.forEach { AdOutcomes.setOutcome(it, Outcome(adValue = 0.001)) }
        AdOutcomes.setOutcome("b-none", Outcome(error = "No fill"))
        val ads = ads(listOf("b-dash", "b-zero", "b-wait"), listOf("b-nil"), "b-none")
        ads.loadAd()
        host.idle()
        // The first pass requests only the units answered with no delay, plus the no-floor unit.
        // b-wait is held back, and b-nil, a hard unit with a null delay, is not requested.
        assertEquals(listOf("b-dash", "b-zero", "b-none"), requested("b-"))
        // A dashboard floor sends no rusd, and the negative -1.0 floor goes out as 0.
        assertEquals(listOf(null, "1", "0"), listOf(extra("b-dash", "rusd"), extra("b-dash", "rdp"), extra("b-zero", "rusd")))
        // The hard unit's null delay answer is reported once as sentinel data for interstitials.
        assertEquals(listOf(TTPAdType.INTERSTITIALS, "b-nil"), host.called("trackSentinelData").single())
        // The no-floor unit's failure reaches the listener with its message.
        assertEquals("No fill", host.called("onFailedToLoad").single()[1])

        Thread.sleep(1200)
        host.idle()
        // Still three requests after 1.2 s: neither the held-back units nor the failed one has
        // been requested again.
        assertEquals(3, requested("b-").size)
        Thread.sleep(1300)
        host.idle()
        // By 2.5 s the two held-back units and the failed no-floor unit are requested, in no fixed
        // order.
        assertEquals(setOf("b-wait", "b-nil", "b-none"), requested("b-").drop(3).toSet())
        // b-wait now sends its 0.8 floor as 80, and b-nil, which had no cpm, sends 0.
        assertEquals(listOf("80", "0"), listOf(extra("b-wait", "rusd"), extra("b-nil", "rusd")))
        ads.disable()
    }

    @Test
    fun requestExtrasForConsentAndFloor() {
        // Builds an AdMob request from the given privacy map and floor, and returns its AdMob
        // extras bundle, or null when none is attached.
        fun extras(privacy: Map<String, Any>, cpm: Double?) = TTPAdmobRequestHandler()
            .createAdRequestWithExtras(TTPConsentData(privacy), cpm).getNetworkExtrasBundle(AdMobAdapter::class.java)
        // With consent and no floor, no extras bundle is attached at all.
        assertNull(extras(mapOf("gotConsent" to true), null))
        assertEquals(setOf("rusd"), extras(mapOf("gotConsent" to true), 0.5)!!.keySet())
        // 0.57 becomes 57 hundredths.
        assertEquals("57", extras(mapOf("gotConsent" to true), 0.57)!!.getString("rusd"))
        // gotConsent given as the string false still counts as no consent and sets npa to 1; with
        // no ccpaJurisdiction entry, rdp is absent.
        val bundle = extras(mapOf("gotConsent" to "false"), 1.239)!!
        assertEquals(listOf("1", "123", null), listOf(bundle.getString("npa"), bundle.getString("rusd"), bundle.getString("rdp")))
    }
}
