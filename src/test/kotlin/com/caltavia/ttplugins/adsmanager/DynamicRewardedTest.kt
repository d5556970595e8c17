/*
 * Checks that the dynamic rewarded manager loads every unit, shows the highest-valued one and
 * passes its reward on together with the network tag built from the mediation adapter. After the
 * mode is set to Disabled, a show grants nothing.
 */
package com.caltavia.ttplugins.adsmanager

import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic.TTPDynamicRewardedAdImpl
import com.caltavia.ttplugins.core.enums.TTPRvMode
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeAdUnitConfiguration
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.google.android.gms.ads.AdOutcomes
import com.google.android.gms.ads.AdOutcomes.Outcome
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DynamicRewardedTest {
    @Test
    fun showsTheBestUnitAndPassesTheReward() {
        val host = FakeHost()
        // Dashboard floor with no delay, so the floor unit is requested at once.
        host.floors["r-floor"] = Triple(null, false, true)
        // This unit fills with no ad value and is debug-reported below as 0.0.
        AdOutcomes.setOutcome("r-floor", Outcome())
        AdOutcomes.setOutcome("r-none", Outcome(adValue = 0.001, adapterClassName = "com.google.ads.mediation.mintegral.MintegralMediationAdapter", rewardAmount = 5, rewardType = "gems"))
        val ads = TTPDynamicRewardedAdImpl(
            host.services, TTPDynamicModeAdUnitConfiguration(listOf("r-floor"), emptyList(), "r-none"),
            host.coordinator, host.collector, host.fake<TTPRewardedAdsListener>(),
        )
        ads.loadAd()
        host.idle()
        // The floor unit has no ad value (NaN revenue), so it ranks below the no-floor unit though listed first.
        assertEquals("r-none", ads.getLoadedAdInfo()?.adUnitId)

        val rewards = mutableListOf<List<Any>>()
        ads.show { amount, label, network -> rewards += listOf(amount, label, network) }
        host.idle()
        // The reward's amount and type arrive with the adapter folded into the network tag.
        assertEquals(listOf(listOf(5, "gems", "admob-mintegral")), rewards)
        assertEquals(
            listOf(listOf("r-floor", "r-none"), listOf("admob", "admob-mintegral"), listOf(0.0, 0.001)),
            host.called("onDebugCurrentAdShow").single(),
        )
        assertEquals(0.001f, (host.called("onILRDDataReceived").single()[1] as TTPILRDData).revenue)
        // r-none is requested again after it is shown, two requests in all.
        assertEquals(2, AdOutcomes.requests.count { it.first == "r-none" })

        ads.setConfiguration(TTPRvMode.Disabled)
        ads.show { amount, label, network -> rewards += listOf(amount, label, network) }
        host.idle()
        // With the mode disabled, the second show adds no reward and calls disableAd once.
        assertEquals(listOf(1, 1), listOf(rewards.size, host.called("disableAd").size))
    }
}
