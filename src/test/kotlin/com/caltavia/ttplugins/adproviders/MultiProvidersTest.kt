/*
 * Robolectric tests for the interstitial and rewarded multi providers, which pair a primary
 * dynamic-floor AdMob mediation with CloudX and pick between their loaded ads through an arbiter.
 * Ad outcomes are scripted per ad unit key through AdOutcomes.setOutcome and CloudX.setOutcome,
 * and the host listeners are proxies that log method names. Each test builds a CloudX manager from
 * a config section and a provider over a shared AdLoadState, starts both inits, and idles the main
 * looper so posted callbacks run before it asserts.
 */
package com.caltavia.ttplugins.adproviders

import android.app.Activity
import android.os.Looper
import com.caltavia.ttplugins.adproviders.MediationSource.CLOUDX
import com.caltavia.ttplugins.adproviders.MediationSource.PRIMARY
import com.caltavia.ttplugins.adproviders.interstitials.CloudXMediation
import com.caltavia.ttplugins.adproviders.interstitials.MultiInterstitialsProvider
import com.caltavia.ttplugins.adproviders.interstitials.PrimaryMediation
import com.caltavia.ttplugins.adproviders.rvs.CloudXRewardedMediation
import com.caltavia.ttplugins.adproviders.rvs.MultiRewardedAdsProvider
import com.caltavia.ttplugins.adproviders.rvs.PrimaryRewardedMediation
import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic.TTPDynamicInterstitialAdImpl
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic.TTPDynamicRewardedAdImpl
import com.caltavia.ttplugins.cloudx.TTPCloudXAdsManagerImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.enums.TTPInterMode
import com.caltavia.ttplugins.core.enums.TTPRvMode
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeAdUnitConfiguration
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.interfaces.RemoteConfig
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.google.android.gms.ads.AdOutcomes
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MultiProvidersTest {
    /**
     * Names of every listener method the host proxies receive, in call order, from both
     * mediations.
     */
    private val events = mutableListOf<String>()
    /**
     * Network names passed to the provider's readiness listener; a non-empty list means the host
     * was told an ad can be shown.
     */
    private val ready = mutableListOf<String?>()
    /**
     * Floor callbacks captured by the coordinator, keyed by ad unit id; a test answers them by
     * hand, and a second request for the same unit replaces the first.
     */
    private val floors = HashMap<String, (Double?, Boolean?, Boolean) -> Unit>()
    /**
     * Reassigned each round; interstitials() and rewarded() read it when they are called, so a
     * fresh state must be set before the provider is built.
     */
    private var state = AdLoadState(true)
    private val services = TTPServiceManager.ServiceMap()
    private val coordinator = object : TTPDynamicModeCoordinator {
        override fun getFloorForAdUnit(adUnitId: String, callback: (Double?, Boolean?, Boolean) -> Unit) { floors[adUnitId] = callback }
    }
    private val collector = object : TTPAdHistoryCollector {
        override fun trackAdRequest(adType: TTPAdType, network: String?, cpm: Double?, adUnitId: String): Long? = null
        override fun trackAdResponse(rowId: Long, success: Boolean, revenue: Double?, network: String?) {}
        override fun trackSentinelData(adType: TTPAdType, adUnitId: String) {}
    }
    private val noFloor = TTPDynamicModeAdUnitConfiguration(emptyList(), emptyList(), "am")

    @Before
    fun setUp() {
        // initError is global, and the wait-for-both test sets it to fail CloudX's init; clearing
        // it here keeps that failure out of later tests.
        CloudX.initError = null
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        services.addService(TTPAppInfo::class.java, TTPAppInfo { activity })
        services.addService(RemoteConfig::class.java, object : RemoteConfig {
            override val isEnabled = false
            override fun addListener(listener: RemoteConfig.Listener) {}
        })
    }

    /**
     * Runs every main-looper task that is due now without moving the clock, so delayed work such
     * as a retry needs idleMainLooper with a duration.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The host's listener: records the name of every event it hears. */
    private inline fun <reified T> hostListener(): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> events += m.name; null } as T

    /**
     * The same section answers every configuration name, both formats use the CloudX key "cx", and
     * each call replaces the configuration service registered before.
     */
    private fun cloudX(waitForBoth: Boolean = false): TTPCloudXAdsManagerImpl {
        val section = JSONObject().put("cloudXAppKey", "app").put("disableCloudX", false)
            .put("interstitialsCloudXKey", "cx").put("rewardedAdsCloudXKey", "cx").put("cloudXWaitForBothAdsCached", waitForBoth)
        services.addService(TTPConfiguration::class.java, object : TTPConfiguration {
            override fun getConfiguration(name: String) = JSONObject().put("cloudX", section)
        })
        return TTPCloudXAdsManagerImpl(services, JSONObject())
    }

    /**
     * Both mediations report to one recording host listener; waitForBothAdsCached is passed as a
     * bound reference, so it is asked of cx each time, and the trailing lambda says whether CloudX
     * interstitials are enabled.
     */
    private fun interstitials(cx: TTPCloudXAdsManagerImpl, arbiter: AdArbiter = CloudXArbiter(cx)): MultiInterstitialsProvider {
        val host = hostListener<TTPInterstitialAdListener>()
        return MultiInterstitialsProvider(
            PrimaryMediation(host) { TTPDynamicInterstitialAdImpl(services, noFloor, coordinator, collector, it) },
            CloudXMediation(host) { cx.createInterstitialManager(it) },
            state, arbiter, cx::waitForBothAdsCached,
        ) { cx.isAdTypeEnabled(TTPAdType.INTERSTITIALS) }.also { it.setListener { name -> ready += name } }
    }

    /**
     * Like interstitials(), except that the caller picks the primary's ad unit configuration and
     * the arbiter, so a floor-unit setup and a counting arbiter can be passed in.
     */
    private fun rewarded(cx: TTPCloudXAdsManagerImpl, admob: TTPDynamicModeAdUnitConfiguration, arbiter: AdArbiter): MultiRewardedAdsProvider {
        val host = hostListener<TTPRewardedAdsListener>()
        return MultiRewardedAdsProvider(
            PrimaryRewardedMediation(host) { TTPDynamicRewardedAdImpl(services, admob, coordinator, collector, it) },
            CloudXRewardedMediation(host) { cx.createRewardedVideoManager(it) },
            state, arbiter, cx::waitForBothAdsCached,
        ) { cx.isAdTypeEnabled(TTPAdType.REWARDED_ADS) }.also { it.setListener { name -> ready += name } }
    }

    /**
     * Scripts one round: unit "am" loads with the given ad value; for "cx" a null revenue means
     * error 204 "no fill", and any other value fills with network "cx-net" and reward 2 "cx-gems".
     * A later call replaces the earlier script, and the wait-for-both retry depends on that.
     */
    private fun outcomes(admob: Double, cloudX: Double?) {
        AdOutcomes.setOutcome("am", AdOutcomes.Outcome(adValue = admob))
        if (cloudX == null) CloudX.setOutcome("cx", error = CloudXError(CloudXErrorCode(204), "no fill"))
        else CloudX.setOutcome("cx", revenue = cloudX, networkName = "cx-net", rewardAmount = 2, rewardLabel = "cx-gems")
    }

    /** Starts both inits as the program does; the primary side is ready once it exists. */
    private fun startInits(cx: TTPCloudXAdsManagerImpl) {
        state.setPrimaryReady()
        state.startCloudXInit(cx.mediationProvider)
    }

    @Test
    fun interstitialProviderCachesAfterInitAndShowsTheArbitratedWinner() {
        // The higher revenue wins in both directions: 0.5 beats 0.2 for the primary side, and 0.9
        // beats 0.1 for CloudX.
        for ((admob, cloudX, winner) in listOf(Triple(0.5, 0.2, PRIMARY), Triple(0.1, 0.9, CLOUDX))) {
            outcomes(admob, cloudX)
            state = AdLoadState(true)
            events.clear()
            ready.clear()
            val cx = cloudX()
            val provider = interstitials(cx)
            provider.startCaching()
            idle()
            // Caching that is asked for before the inits start produces no request, load or
            // readiness event yet.
            assertTrue(events.isEmpty() && ready.isEmpty())
            startInits(cx)
            idle()
            assertTrue(ready.isNotEmpty() && provider.loaded())
            provider.show("level")
            idle()
            assertEquals(winner, provider.lastShownSource)
            // onClosed arrives without the test closing anything, so the scripted ad closes itself
            // within the same idle.
            assertTrue(events.containsAll(listOf("onLoaded", "onShown", "onClosed")))
            // Both sides cached again after the show; a Disabled mode shows nothing.
            provider.setConfiguration(TTPInterMode.Disabled)
            provider.show("level")
            idle()
            // events was cleared at the start of the round, so a single show means the Disabled
            // show played nothing.
            assertEquals(1, events.count { it == "onShown" })
        }
    }

    @Test
    fun rewardedProviderShowsTheArbitratedWinnerAndPassesItsReward() {
        for ((admob, cloudX, winner) in listOf(Triple(0.5, 0.2, PRIMARY), Triple(0.1, 0.9, CLOUDX))) {
            outcomes(admob, cloudX)
            state = AdLoadState(true)
            ready.clear()
            val cx = cloudX()
            val provider = rewarded(cx, noFloor, CloudXArbiter(cx))
            val rewards = mutableListOf<String>()
            provider.setRewardListener { amount, label, _ -> rewards += "$amount $label" }
            provider.startCaching()
            startInits(cx)
            idle()
            assertTrue(ready.isNotEmpty())
            provider.show("level")
            idle()
            assertEquals(winner, provider.shownSource)
            // Exactly one entry per show: "1 coins" when the primary side wins, or the 2 "cx-gems"
            // scripted in outcomes() when CloudX wins.
            assertEquals(listOf(if (winner == PRIMARY) "1 coins" else "2 cx-gems"), rewards)
            provider.setConfiguration(TTPRvMode.Disabled)
        }
    }

    @Test
    fun waitForBothHoldsALonePrimaryAdOnlyWhileCloudXIsInPlay() {
        // CloudX is ready but has no fill yet: the primary ad is held until CloudX's retry fills.
        outcomes(0.5, null)
        var cx = cloudX(waitForBoth = true)
        var provider = interstitials(cx)
        startInits(cx)
        // Here the inits start before caching, the reverse of the first test, so both orders are
        // covered.
        provider.startCaching()
        idle()
        provider.show("level")
        // Checked straight after show with no idle: nothing was announced and nothing was shown.
        assertTrue(ready.isEmpty() && provider.lastShownSource == null)
        outcomes(0.5, 0.2)
        // Advancing the clock two seconds lets CloudX's delayed retry run against the filling
        // outcome.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertTrue(ready.isNotEmpty())
        provider.show("level")
        // No idle follows this show, so show records the source synchronously; 0.5 beats 0.2, so
        // the primary side shows.
        assertEquals(PRIMARY, provider.lastShownSource)
        provider.setConfiguration(TTPInterMode.Disabled)
        // CloudX's init failed: it is out of play, so the host hears of the lone primary ad.
        CloudX.initError = CloudXErrorCode(1)
        outcomes(0.5, null)
        state = AdLoadState(true)
        ready.clear()
        cx = cloudX(waitForBoth = true)
        provider = interstitials(cx)
        startInits(cx)
        provider.startCaching()
        idle()
        assertTrue(ready.isNotEmpty())
        provider.show("level")
        assertEquals(PRIMARY, provider.lastShownSource)
    }

    @Test
    fun onlyAStrictlyBetterPrimaryAdReopensArbitration() {
        // CloudX fills at 0.55, between the floor units' values: f1 and f2 at 0.5 lose to it, and
        // f3 at 0.6 beats it.
        CloudX.setOutcome("cx", revenue = 0.55, networkName = "cx-net")
        listOf("f1" to 0.5, "f2" to 0.5, "f3" to 0.6).forEach { (id, v) -> AdOutcomes.setOutcome(id, AdOutcomes.Outcome(adValue = v)) }
        val cx = cloudX()
        val arbiter = CloudXArbiter(cx)
        var rounds = 0
        val floorUnits = TTPDynamicModeAdUnitConfiguration(listOf("f1", "f2", "f3"), emptyList(), null)
        // The trailing lambda is the arbiter: it counts rounds and then defers to the real
        // CloudXArbiter.
        val provider = rewarded(cx, floorUnits) { type, primaryAd, cloudXAd, done -> rounds++; arbiter.decide(type, primaryAd, cloudXAd, done) }
        startInits(cx)
        provider.startCaching()
        idle()
        // The floor units load one at a time, each when the host's coordinator answers.
        for ((unit, expectedRounds, winner) in listOf(Triple("f1", 1, CLOUDX), Triple("f2", 1, CLOUDX), Triple("f3", 2, PRIMARY))) {
            // Answers the unit's floor request with cpm 0.1, no request delay and no dashboard
            // floor; getValue fails the test if the provider has not yet asked for that unit.
            floors.getValue(unit)(0.1, false, false)
            idle()
            // f1's 0.5 opens round one and loses to 0.55; f2's 0.5 only equals the current primary
            // value, so no round runs; f3's 0.6 is strictly higher, so it opens round two and
            // wins.
            assertEquals(expectedRounds, rounds)
            assertEquals(winner, provider.winner)
        }
    }

    @Test
    fun anArbiterAnswerArrivingAfterAShowIsDropped() {
        // Primary 0.9 against CloudX 0.2, so any answer the arbiter delivers would pick the
        // primary side.
        outcomes(0.9, 0.2)
        val cx = cloudX()
        val arbiter = CloudXArbiter(cx)
        val held = mutableListOf<() -> Unit>()
        val provider = interstitials(cx) { type, primaryAd, cloudXAd, done ->
            arbiter.decide(type, primaryAd, cloudXAd) { won -> held += { done(won) } }
        }
        startInits(cx)
        provider.startCaching()
        idle()
        // No answer yet: the show falls back to the primary ad and hands the winner to CloudX.
        provider.show("level")
        assertEquals(PRIMARY, provider.lastShownSource)
        // Releases the answer held from before the show, which would pick the primary side at 0.9
        // against 0.2; the CloudX show that follows shows it was dropped.
        held.removeAt(0)()
        // The primary ad is cached again; the new round's answer stays held, so CloudX still wins.
        idle()
        provider.show("level")
        assertEquals(CLOUDX, provider.lastShownSource)
    }
}
