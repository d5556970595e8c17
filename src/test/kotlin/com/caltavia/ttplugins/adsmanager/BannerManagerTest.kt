/*
 * Drives the banner manager through a key swap and a paused refresh cycle, checking which ad-unit
 * ids it sends as requests, the revenue it reports and the view it holds. Posted work runs only
 * when host.idle() drains the main looper, so each step is a call, sometimes a real sleep, then an
 * idle.
 */
package com.caltavia.ttplugins.adsmanager

import com.caltavia.ttplugins.adsmanager.adtypeimpls.banner.TTPBannerManagerImpl
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPBannerAdsListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.google.android.gms.ads.AdOutcomes
import com.google.android.gms.ads.AdOutcomes.Outcome
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BannerManagerTest {
    @Test
    fun requestsSwapsKeyAndPausesTheCycle() {
        val host = FakeHost()
        AdOutcomes.setOutcome("ban-1", Outcome(adValue = 0.0005))
        AdOutcomes.setOutcome("ban-2", Outcome(adValue = 0.0007))
        AdOutcomes.setOutcome("ban-3", Outcome(adValue = 0.0009))
        val banners = TTPBannerManagerImpl(host.services, host.fake<TTPBannerAdsListener>())
        // Lists the ad-unit id, the first argument, of every recorded request event in call order.
        fun requests() = host.called("sendAdRequestEvent").map { it[0] }
        banners.setAdKey("ban-1")
        banners.setRequestCycleInterval(1)
        banners.startRequesting()
        host.idle()
        assertEquals(0.0005f, (host.called("onILRDData").single()[1] as TTPILRDData).revenue)

        // A second key while the first replacement preloads: only the latest one is swapped in.
        banners.setAdKey("ban-2")
        banners.setAdKey("ban-3")
        host.idle()
        assertEquals("ban-3", (banners.getCurrentAdView() as AdView).adUnitId)
        // Two load callbacks, one for the first key and one for the key swapped in; the key
        // replaced while preloading reports none.
        assertEquals(2, host.called("onAdLoaded").size)

        Thread.sleep(1500)
        host.idle()
        // The fourth request is a cycle refresh of the latest key, ban-3, during the 1.5 s wait.
        assertEquals(listOf("ban-1", "ban-2", "ban-3", "ban-3"), requests())
        banners.notifyBannerActive(false)
        Thread.sleep(1300)
        host.idle()
        // While the banner is inactive the cycle sends nothing, even though the 1.3 s pause is
        // longer than the 1 s interval.
        assertEquals(4, requests().size)
        // Paused 0.5 s into a 1 s cycle and resumed 1.3 s later: the cycle elapsed in background,
        // so the request comes at once, not after the 0.5 s that remained at the pause.
        banners.notifyBannerActive(true)
        Thread.sleep(250)
        host.idle()
        assertEquals(5, requests().size)
        banners.stopRequesting()
    }
}
