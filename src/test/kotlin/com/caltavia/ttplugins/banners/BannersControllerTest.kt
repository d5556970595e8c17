/*
 * Runs the banners controller end to end. A real AdMob banner fills, a second key then fails, and
 * the house-ads web view finishes its page; each result reaches the host as a load state tagged
 * REAL or HOUSE. Revenue data goes to the ILRD listener. The house-ads config download, whose
 * connector factory always throws, ends in a logged breadcrumb rather than a crash.
 */
package com.caltavia.ttplugins.banners

import android.app.Activity
import android.os.Looper
import com.caltavia.ttplugins.banners.control.BannersController
import com.caltavia.ttplugins.banners.control.interfaces.BannerSourceType.HOUSE
import com.caltavia.ttplugins.banners.control.interfaces.BannerSourceType.REAL
import com.caltavia.ttplugins.banners.interfaces.BannerIlrdListener
import com.caltavia.ttplugins.banners.utils.BannerLoadState
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnector
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory
import com.google.android.gms.ads.AdOutcomes
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BannersControllerTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun sourceResultsReachTheHostTaggedBySourceAndHouseAdsFailuresAreReported() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val services = TTPServiceManager.ServiceMap().apply { addService(TTPAppInfo::class.java, TTPAppInfo { activity }) }
        AdOutcomes.setOutcome("banner-fill", AdOutcomes.Outcome(adValue = 0.02))
        // Every connector fails at creation, so the house-ads refresh always takes its failure
        // path.
        val failingFactory = object : TTPHttpConnectorFactory() {
            override fun createHttpConnector(): TTPHttpConnector = throw IllegalStateException("no network")
        }
        val states = mutableListOf<BannerLoadState>()
        val ilrds = mutableListOf<JSONObject>()
        // The last lambda collects every load state the controller reports, in order.
        val controller = BannersController(activity, services, failingFactory, "http://127.0.0.1:1", "p1", tmp.root.path, { false }) {
            states += it
        }
        controller.ilrdListener = BannerIlrdListener { ilrds += it }

        controller.realBanners.setAdKey("banner-fill")
        // start returns the refresh job, and joining it lets the config refresh finish before the
        // assertions run.
        val refresh = controller.start(320, 50, "idfa1")
        runBlocking { refresh.join() }
        shadowOf(Looper.getMainLooper()).idle()
        // No outcome is set for this key; it produces the failed REAL state.
        controller.realBanners.setAdKey("banner-nofill")
        shadowOf(Looper.getMainLooper()).idle()
        val webView = controller.houseAdsView!!
        // Finishing the house-ads page by hand produces the HOUSE state.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)

        // Order matters: the fill, then the second key's failure, then the house page.
        assertEquals(listOf(BannerLoadState(true, REAL), BannerLoadState(false, REAL), BannerLoadState(true, HOUSE)), states)
        // Exactly one ILRD entry, for the filled key with its 0.02 revenue; the failed key sends
        // none.
        assertEquals(0.02, ilrds.single().getDouble("revenue"), 1e-6)
        assertEquals("banner-fill", ilrds.single().getString("adUnitId"))
        // The thrown connector error is logged under TTPBreadCrumbs with its message kept.
        assertTrue(ShadowLog.getLogsForTag("TTPBreadCrumbs").any { it.throwable?.message == "no network" })
    }
}
