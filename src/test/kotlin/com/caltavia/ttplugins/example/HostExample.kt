/*
 * Drives the ad stack once, end to end, with every host service an anonymous object in the
 * ServiceMap and every SDK a stub whose answers are set at the start of run(). Services that take
 * listeners only store them, so run() fires remote config and connectivity itself. idle() or
 * awaitReady must run the main looper before any posted init, load or show result arrives. One
 * CloudX manager and one AdLoadState are shared by the interstitial and rewarded providers, and
 * nothing is asserted.
 */
package com.caltavia.ttplugins.example

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import com.caltavia.ttplugins.adproviders.AdLoadState
import com.caltavia.ttplugins.adproviders.CloudXArbiter
import com.caltavia.ttplugins.adproviders.interstitials.CloudXMediation
import com.caltavia.ttplugins.adproviders.interstitials.MultiInterstitialsProvider
import com.caltavia.ttplugins.adproviders.interstitials.PrimaryMediation
import com.caltavia.ttplugins.adproviders.rvs.CloudXRewardedMediation
import com.caltavia.ttplugins.adproviders.rvs.MultiRewardedAdsProvider
import com.caltavia.ttplugins.adproviders.rvs.PrimaryRewardedMediation
import com.caltavia.ttplugins.adsmanager.adtypeimpls.interstitial.dynamic.TTPDynamicInterstitialAdImpl
import com.caltavia.ttplugins.adsmanager.adtypeimpls.rewardedVideo.dynamic.TTPDynamicRewardedAdImpl
import com.caltavia.ttplugins.banners.control.BannersController
import com.caltavia.ttplugins.cloudx.TTPCloudXAdsManagerImpl
import com.caltavia.ttplugins.core.TTPServiceManager
import com.caltavia.ttplugins.core.common.TTPAppInfo
import com.caltavia.ttplugins.core.common.TTPConfiguration
import com.caltavia.ttplugins.core.common.TTPConnectivityManager
import com.caltavia.ttplugins.core.common.TTPConsentData
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory
import com.caltavia.ttplugins.core.floorAdjusted.TTPAdHistoryCollector
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeAdUnitConfiguration
import com.caltavia.ttplugins.core.floorAdjusted.TTPDynamicModeCoordinator
import com.caltavia.ttplugins.core.interfaces.AppsFlyer
import com.caltavia.ttplugins.core.interfaces.PopupMgr
import com.caltavia.ttplugins.core.interfaces.PrivacySettings
import com.caltavia.ttplugins.core.interfaces.RemoteConfig
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAd
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPAdType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPArbiterBidType
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPILRDData
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPInterstitialAdListener
import com.caltavia.ttplugins.core.interfaces.adproviders.TTPRewardedAdsListener
import com.google.android.gms.ads.AdOutcomes
import houseadsbackend.HouseAdsBackend
import io.cloudx.sdk.CloudX
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXRevenueData
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files

/**
 * Plays the host (the game app with the SDK's core runtime) under Robolectric: registers its services, sets the
 * stand-ins' outcomes, creates the modules' classes and drives them, printing each step and what came back.
 * Run with `mvn -q test -Dtest=HostExample`.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    /**
     * setup() runs create, start and resume, so unlike a bare get() the activity is resumed before
     * any module receives it.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The same map backs PrivacySettings and the TTPConsentData forwarded to CloudX, so both see
     * gotConsent and ccpaJurisdiction as true.
     */
    private val privacy = mapOf<String, Any>("gotConsent" to true, "ccpaJurisdiction" to true)
    private val remoteListeners = mutableListOf<RemoteConfig.Listener>()
    private val connectivityListeners = mutableListOf<(Boolean) -> Unit>()
    /**
     * Reaches the CloudX manager only through TTPConfiguration, wrapped as {"cloudX": {...}} under
     * the name additionalConfig; any other name answers null.
     */
    private val cloudXSection = JSONObject().put("cloudXAppKey", "host-app-key").put("disableCloudX", false)
        .put("interstitialsCloudXKey", "cx-inter").put("rewardedAdsCloudXKey", "cx-rv")
        .put("cloudXWaitForBothAdsCached", true)

    private val services = TTPServiceManager.ServiceMap().apply {
        addService(TTPAppInfo::class.java, TTPAppInfo { activity })
        addService(TTPConfiguration::class.java, object : TTPConfiguration {
            override fun getConfiguration(name: String) =
                if (name == "additionalConfig") JSONObject().put("cloudX", cloudXSection) else null
        })
        addService(RemoteConfig::class.java, object : RemoteConfig {
            override val isEnabled = true
            override fun addListener(listener: RemoteConfig.Listener) { remoteListeners += listener }
        })
        addService(PrivacySettings::class.java, object : PrivacySettings {
            override fun getPrivacyMap() = privacy
        })
        addService(AppsFlyer::class.java, object : AppsFlyer {
            override val isAdjustIncluded = false
            override fun getAppsflyerId() = "host-appsflyer-id"
        })
        addService(PopupMgr::class.java, object : PopupMgr {
            override fun cacheAdsOnShow() = true
        })
        addService(TTPConnectivityManager::class.java, object : TTPConnectivityManager {
            override fun addListener(listener: (connected: Boolean) -> Unit) { connectivityListeners += listener }
        })
    }

    /** Floors per AdMob unit: the first answer loads at once, later ones wait for the unit's backoff. */
    private val asked = mutableSetOf<String>()
    /**
     * A unit missing from FLOORS, such as admob-inter-nofloor, gets a null floor. The second
     * argument is null on a unit's first ask, since asked.add is true only then, and true on every
     * later ask. The third argument is always false.
     */
    private val coordinator = object : TTPDynamicModeCoordinator {
        override fun getFloorForAdUnit(adUnitId: String, callback: (Double?, Boolean?, Boolean) -> Unit) {
            say("coordinator: floor for $adUnitId = ${FLOORS[adUnitId]}")
            callback(FLOORS[adUnitId], if (asked.add(adUnitId)) null else true, false)
        }
    }
    /**
     * One counter serves every unit and both ad types, so the first request anywhere is row 1, the
     * next row 2, and so on.
     */
    private var rows = 0L
    private val collector = object : TTPAdHistoryCollector {
        override fun trackAdRequest(adType: TTPAdType, network: String?, cpm: Double?, adUnitId: String) = ++rows
        override fun trackAdResponse(rowId: Long, success: Boolean, revenue: Double?, network: String?) =
            say("history: row $rowId success=$success revenue=$revenue network=$network")
        override fun trackSentinelData(adType: TTPAdType, adUnitId: String) = say("history: sentinel $adUnitId")
    }

    @Test
    fun run() {
        step("stand-ins' outcomes")
        // The floor unit fills at 0.02, above its 0.01 floor, and pays 20000 micros by the Outcome
        // default; its adapter class maps to admob-mintegral. The hard unit, floored at 0.5, fails
        // with No fill. The no-floor unit fills at 0.004.
        AdOutcomes.setOutcome("admob-inter-floor", AdOutcomes.Outcome(adValue = 0.02,
            adapterClassName = "com.google.ads.mediation.mintegral.MintegralMediationAdapter"))
        AdOutcomes.setOutcome("admob-inter-hard", AdOutcomes.Outcome(error = "No fill"))
        AdOutcomes.setOutcome("admob-inter-nofloor", AdOutcomes.Outcome(adValue = 0.004))
        // Fills at 0.09, over the 0.05 floor, and an AdMob reward carries 25 gems.
        AdOutcomes.setOutcome("admob-rv-floor", AdOutcomes.Outcome(adValue = 0.09, rewardAmount = 25, rewardType = "gems"))
        AdOutcomes.setOutcome("admob-banner", AdOutcomes.Outcome(adValue = 0.001))
        CloudX.setOutcome("cx-inter", revenue = 0.05, networkName = "Mintegral")
        CloudX.setOutcome("cx-rv", revenue = 0.03, networkName = "Meta")
        // Set before the manager exists and cleared only after the first idle, so the first init
        // attempt runs while it is set. Connectivity is reported back only after it is cleared.
        CloudX.initError = CloudXErrorCode.NETWORK_NO_CONNECTION

        step("CloudX service: init (offline first), remote config, consent")
        val cloudX = TTPCloudXAdsManagerImpl(services, JSONObject())
        val initState = AdLoadState(true)
        initState.listeners += Runnable {
            say("init state: admobReady=${initState.primaryReady} cloudXStarted=${initState.cloudXInitStarted} " +
                "cloudXReady=${initState.cloudXReady} cloudXFailed=${initState.cloudXInitFailed}")
        }
        initState.startCloudXInit(cloudX.mediationProvider)
        remoteListeners.forEach { it.onRemoteConfigReady(JSONObject().put("rewardedAdsCloudXKey", "cx-rv")) }
        idle()
        CloudX.initError = null
        say("connectivity: back online")
        connectivityListeners.forEach { it(true) }
        idle()
        say("configured=${cloudX.isConfigured} interstitials=${cloudX.isAdTypeEnabled(TTPAdType.INTERSTITIALS)} " +
            "rewarded=${cloudX.isAdTypeEnabled(TTPAdType.REWARDED_ADS)} waitForBoth=${cloudX.waitForBothAdsCached()}")
        // Wraps the same privacy map; CloudX.received then prints what the CloudX stub recorded
        // from the consent call.
        cloudX.forwardConsent.setConsent(activity, TTPConsentData(privacy))
        say("consent forwarded to CloudX: ${CloudX.received}")
        // Marks the primary side ready before either provider is built, so both start with AdMob
        // already ready.
        initState.setPrimaryReady()

        step("interstitials: AdMob dynamic floors and CloudX, arbitrated")
        // Only the primary's listener gets the manager and ad type, so only AdMob revenue is
        // reported to CloudX; CloudX's own events are only printed. waitForBothAdsCached and the
        // enabled check are passed as a bound reference and a lambda, so the provider reads them
        // each time it calls them rather than once here.
        val interstitials = MultiInterstitialsProvider(
            PrimaryMediation(listener(TTPInterstitialAdListener::class.java, "AdMob inter", cloudX, TTPAdType.INTERSTITIALS)) {
                TTPDynamicInterstitialAdImpl(services, INTER_UNITS, coordinator, collector, it)
            },
            CloudXMediation(listener(TTPInterstitialAdListener::class.java, "CloudX inter", null, null)) {
                cloudX.createInterstitialManager(it)
            },
            initState, CloudXArbiter(cloudX), cloudX::waitForBothAdsCached,
        ) { cloudX.isAdTypeEnabled(TTPAdType.INTERSTITIALS) }
        interstitials.setListener { say("host hears: interstitial ready, network=$it") }
        interstitials.startCaching()
        // Loads are answered on the main looper, so this idle is what delivers the first fills to
        // the listeners.
        idle()
        repeat(2) { i ->
            awaitReady { interstitials.loaded() }
            say("show interstitial #${i + 1}: loaded=${interstitials.loaded()} info=${interstitials.getLoadedAdInfo()}")
            interstitials.show("level_end")
            idle()
            say("shown from ${interstitials.lastShownSource}")
        }

        step("rewarded ads: AdMob dynamic floors and CloudX, arbitrated")
        val rewarded = MultiRewardedAdsProvider(
            PrimaryRewardedMediation(listener(TTPRewardedAdsListener::class.java, "AdMob rv", cloudX, TTPAdType.REWARDED_ADS)) {
                TTPDynamicRewardedAdImpl(services, RV_UNITS, coordinator, collector, it)
            },
            CloudXRewardedMediation(listener(TTPRewardedAdsListener::class.java, "CloudX rv", null, null)) {
                cloudX.createRewardedVideoManager(it)
            },
            initState, CloudXArbiter(cloudX), cloudX::waitForBothAdsCached,
        ) { cloudX.isAdTypeEnabled(TTPAdType.REWARDED_ADS) }
        rewarded.setListener { say("host hears: rewarded ad ready, network=$it") }
        rewarded.setRewardListener { amount, label, network -> say("REWARD: $amount $label from $network") }
        rewarded.startCaching()
        idle()
        repeat(2) { i ->
            awaitReady { rewarded.loaded() }
            say("show rewarded #${i + 1}: loaded=${rewarded.loaded()} info=${rewarded.getLoadedAdInfo()}")
            rewarded.show("shop")
            idle()
            say("shown from ${rewarded.shownSource}")
        }

        step("banners: AdMob banners and house ads")
        // The banner folder starts with index.html and a houseAds.json with no apps and
        // timeToDisplay 10. The backend folder holds a partner file with timeToDisplay 20 and two
        // apps, and an image only for puzzle.
        val bannerFiles = Files.createTempDirectory("banner-files").toFile()
        File(bannerFiles, "index.html").writeText("<html><body>house ad</body></html>")
        File(bannerFiles, "houseAds.json").writeText(JSONObject().put("apps", JSONArray()).put("timeToDisplay", 10).toString())
        val backendFolder = Files.createTempDirectory("houseads-backend").toFile()
        File(backendFolder, "puzzle.png").writeBytes(byteArrayOf(1, 2, 3))
        File(backendFolder, "host-partner.json").writeText(JSONObject().put("timeToDisplay", 20).put("apps", JSONArray()
            .put(JSONObject().put("bundleId", "com.example.puzzle").put("thumbnail", "THUMBS/puzzle.png"))
            .put(JSONObject().put("bundleId", "com.example.racing").put("thumbnail", "THUMBS/racing.png"))).toString())
        val backend = HouseAdsBackend(backendFolder)
        val houseAdsConfig = File(backendFolder, "host-partner.json")
        // Swaps the THUMBS placeholder for the backend's base URL, so each thumbnail points at
        // that backend; racing.png has no file behind it.
        houseAdsConfig.writeText(houseAdsConfig.readText().replace("THUMBS", backend.baseURL))
        // The predicate is true only for ids ending in puzzle, so com.example.puzzle passes and
        // com.example.racing does not; the last lambda prints each banner load result.
        val banners = BannersController(activity, services, TTPHttpConnectorFactory(), backend.baseURL, "host-partner",
            bannerFiles.path, { it.endsWith("puzzle") }) { say("host hears: banner load $it") }
        banners.ilrdListener = com.caltavia.ttplugins.banners.interfaces.BannerIlrdListener { say("host hears: banner ILRD $it") }
        banners.realBanners.setAdKey("admob-banner")
        banners.realBanners.setRequestCycleInterval(30)
        // start hands back a job; joining it in runBlocking waits until the refresh finishes, and
        // the idle after it runs what the refresh posted to the main looper.
        val refresh = banners.start(320, 50, "host-idfa")
        runBlocking { refresh.join() }
        idle()
        // By this point the controller must have written houseAds_new.json into the banner folder;
        // readText throws if it has not.
        say("house ads config written: ${File(bannerFiles, "houseAds_new.json").readText()}")
        val webView = banners.houseAdsView!!
        val url = shadowOf(webView).lastLoadedUrl
        say("house ads page: $url")
        val client = shadowOf(webView).webViewClient
        // Plays the WebView fetching its own page through the client; a null answer prints as null
        // through the safe calls.
        val page = client.shouldInterceptRequest(webView, request(url))
        say("asset loader answers ${page?.mimeType}: ${page?.data?.bufferedReader()?.readText()}")
        client.onPageFinished(webView, url)
        idle()
        banners.realBanners.stopRequesting()
        backend.stop()
        step("done")
    }

    /** The host's ad listener of [type]: prints each event; the primary's revenue is reported to CloudX. */
    private fun <T> listener(type: Class<T>, name: String, cloudX: TTPCloudXAdsManagerImpl?, adType: TTPAdType?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            val shown = args.orEmpty().map { if (it is TTPAd) "ad(network=${it.adNetwork})" else it }
            // Names in QUIET are not printed; the proxy routes toString, hashCode and equals
            // through here too, which is why they are listed.
            if (method.name !in QUIET) say("$name.${method.name}$shown")
            if (method.name == "onILRDDataReceived" && cloudX != null) {
                // Expects the ad first and the ILRD data second, and the casts throw if the
                // event's arguments differ. The revenue is reported as AdMob, with the ad's own
                // network.
                cloudX.reportPrimaryRevenue(adType!!, "admob", TTPArbiterBidType.ADMOB, (args[0] as TTPAd).adNetwork, args[1] as TTPILRDData)
                // Reads back what the CloudX stub recorded under revenueData; the cast fails if
                // nothing is there.
                val data = CloudX.received["revenueData"] as CloudXRevenueData
                say("primary revenue reported to CloudX: ${data.platform} ${data.adFormat} ${data.revenue} ${data.revenuePrecision}")
            }
            null
        })

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [ready] (a unit retrying after its backoff loads on a timer thread). */
    private fun awaitReady(ready: () -> Boolean) {
        // Gives up silently after 100 rounds of idle plus a 100 ms sleep, about ten seconds. A
        // unit that never loads then shows as loaded=false in the next print rather than failing
        // the test.
        repeat(100) {
            idle()
            if (ready()) return
            Thread.sleep(100)
        }
    }

    private fun step(title: String) = println("\n== $title")

    private fun say(line: String) = println("  $line")

    private companion object {
        // admob-inter-hard's 0.5 floor goes with a unit set to fail, admob-rv-floor's 0.05 sits
        // below its 0.09 fill, and admob-inter-nofloor gets no floor.
        val FLOORS = mapOf("admob-inter-floor" to 0.01, "admob-inter-hard" to 0.5, "admob-rv-floor" to 0.05)
        val INTER_UNITS = TTPDynamicModeAdUnitConfiguration(listOf("admob-inter-floor"), listOf("admob-inter-hard"), "admob-inter-nofloor")
        val RV_UNITS = TTPDynamicModeAdUnitConfiguration(listOf("admob-rv-floor"), emptyList(), null)
        val QUIET = setOf("onDebugCurrentAdShow", "onAdRevenueReceived", "toString", "hashCode", "equals")
    }
}
