/*
 * Drives the CloudX interstitial and rewarded managers through load, show, reload, remote
 * disabling and failure backoff, and captures every listener call by name into calls.
 * CloudX.setOutcome fixes what each ad unit returns. Host wires the manager to a build config and
 * to a remote config that pass() updates. idle() runs queued work before each check.
 */
package com.caltavia.ttplugins.cloudx

import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPEarnedRewardListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPLoadedAdInfo
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CloudXAdManagersTest {
    private val calls: Calls = mutableListOf()
    private fun names() = calls.map { it.first }
    /**
     * Build config that enables CloudX with one ad-unit key for the given ad type.
     */
    private fun host(key: String, unit: String) = Host(JSONObject().put("cloudXAppKey", "app").put("disableCloudX", false).put(key, unit))

    @Test
    fun interstitialLoadsShowsOnceReportsEventsAndTearsDownWhenConfigDropsTheKey() {
        CloudX.setOutcome("inter-a", revenue = 0.4, networkName = "Mintegral")
        val host = host("interstitialsCloudXKey", "inter-a")
        val inter = host.manager.createInterstitialManager(recorder(TTPInterstitialAdListener::class.java, calls))
        inter.startCaching()
        idle()
        val loaded = calls.single { it.first == "onLoaded" }.second
        // onLoaded receives the ad, its revenue and its unit; the network tag is cloudx- plus the
        // lower-cased network name.
        assertEquals(listOf(0.4, "inter-a", "cloudx-mintegral"), listOf(loaded[1], loaded[2], (loaded[0] as TTPAd).adNetwork))
        assertEquals(TTPLoadedAdInfo(0.4, "cloudx-mintegral", "inter-a", "cloudx_bid"), inter.getLoadedAdInfo())

        calls.clear()
        // The second show is ignored, so only one show sequence follows.
        inter.show()
        inter.show()
        idle()
        // Mintegral may not cache while showing: the next load starts on close.
        assertEquals(listOf("onShown", "onILRDDataReceived", "onAdRevenuePaid", "onClick", "onClosed", "sendAdRequest", "onLoaded"), names())
        // The reload started on close has filled again.
        assertTrue(inter.isLoaded())

        calls.clear()
        // The disable value removes the interstitial key, which tears the manager down.
        host.remote.pass("""{"interstitialsCloudXKey":"disable"}""")
        assertEquals(listOf("onFailedToLoad"), names())
        // The failure message names the remote config as the cause.
        assertEquals("disabled by remote config", calls[0].second[1])
        assertFalse(inter.isLoaded())
    }

    @Test
    fun rewardedLoadsShowsAndGrantsOneReward() {
        CloudX.setOutcome("rv-a", revenue = 1.2, networkName = "Meta", rewardAmount = 3, rewardLabel = "gems")
        val host = host("rewardedAdsCloudXKey", "rv-a")
        val rv = host.manager.createRewardedVideoManager(recorder(TTPRewardedAdsListener::class.java, calls))
        rv.startCaching()
        idle()
        // Loading sends exactly one request before the load callback.
        assertEquals(listOf("sendAdRequest", "onLoaded"), names())
        // The second argument of the load callback is the 1.2 revenue.
        assertEquals(1.2, calls[1].second[1])

        calls.clear()
        val rewards = mutableListOf<String>()
        val rewardListener = TTPEarnedRewardListener { amount, label, network -> rewards += "$amount $label $network" }
        // Two shows, yet only one reward.
        rv.show(rewardListener)
        rv.show(rewardListener)
        idle()
        assertEquals(listOf("3 gems cloudx-meta"), rewards)
        // Here the next request goes out right after onShown, before the close, unlike the
        // interstitial above.
        assertEquals(listOf("onShown", "sendAdRequest", "onILRDDataReceived", "onAdRevenuePaid", "onClick", "onClosed", "onLoaded"), names())
        // revenue is a Float, so 1.2 is compared as 1.2f.
        assertEquals(1.2f, (calls[2].second[1] as com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData).revenue)

        calls.clear()
        // An empty key disables rewarded ads just as the disable value does.
        host.remote.pass("""{"rewardedAdsCloudXKey":""}""")
        assertEquals(listOf("onFailedToLoad"), names())
        assertFalse(rv.isLoaded())
    }

    @Test
    fun paidEventsWithoutARevenueValueAreReportedAsZero() {
        // These outcomes carry no revenue.
        CloudX.setOutcome("inter-nr", networkName = "Meta")
        CloudX.setOutcome("rv-nr", networkName = "Meta")
        val manager = Host(JSONObject().put("cloudXAppKey", "app").put("disableCloudX", false)
            .put("interstitialsCloudXKey", "inter-nr").put("rewardedAdsCloudXKey", "rv-nr")).manager
        val inter = manager.createInterstitialManager(recorder(TTPInterstitialAdListener::class.java, calls))
        val rv = manager.createRewardedVideoManager(recorder(TTPRewardedAdsListener::class.java, calls))
        inter.startCaching()
        rv.startCaching()
        idle()
        inter.show()
        rv.show { _, _, _ -> }
        idle()
        // Both ad types report a missing revenue as 0.
        assertEquals(listOf(0f, 0f), calls.filter { it.first == "onAdRevenuePaid" }.map { (it.second[1] as TTPILRDData).revenue })
    }

    @Test
    fun failedLoadRetriesWithBackoffCappedAt32Seconds() {
        // Every load of this unit fails with a no-fill error.
        CloudX.setOutcome("inter-none", error = CloudXError(CloudXErrorCode(204), "no fill"))
        val inter = host("interstitialsCloudXKey", "inter-none").manager
            .createInterstitialManager(recorder(TTPInterstitialAdListener::class.java, calls))
        inter.startCaching()
        idle()
        fun loads() = calls.count { it.first == "sendAdRequest" }
        // Retry delays double from 2 s and stop growing at 32 s: 2, 4, 8, 16, 32, 32.
        for ((i, seconds) in listOf(2, 4, 8, 16, 32, 32).withIndex()) {
            // Stopping 1 ms short of each delay shows that no retry has run yet; the next
            // millisecond brings exactly one.
            ShadowLooper.idleMainLooper(seconds * 1000L - 1, TimeUnit.MILLISECONDS)
            assertEquals(i + 1, loads())
            ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS)
            assertEquals(i + 2, loads())
        }
    }
}
