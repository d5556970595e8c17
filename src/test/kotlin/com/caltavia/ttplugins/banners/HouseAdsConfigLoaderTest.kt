/*
 * Exercises the house-ads config refresh against a local file-backed backend. The loader fetches
 * the placement's JSON and downloads each app's thumbnail into the banner folder. It writes a
 * merged config to houseAds_new.json only when the result differs from the stored houseAds.json.
 * Each test serves a config, stores a previous one, runs load() to completion and then inspects
 * the output file.
 */
package com.caltavia.ttplugins.banners

import com.caltavia.ttplugins.banners.utils.house_ads.HouseAdsConfigLoader
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory
import houseadsbackend.HouseAdsBackend
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HouseAdsConfigLoaderTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var server: File
    private lateinit var dest: File
    private lateinit var backend: HouseAdsBackend
    /**
     * The refresh writes here and never over the stored houseAds.json.
     */
    private val newConfig get() = File(dest, "houseAds_new.json")

    @Before fun setUp() {
        server = tmp.newFolder("server")
        dest = tmp.newFolder("banner")
        backend = HouseAdsBackend(server)
        // Only a and c have thumbnails on the server, so b's download fails.
        File(server, "a.png").writeText("A")
        File(server, "c.png").writeText("C")
    }

    @After fun tearDown() = backend.stop()

    private fun app(id: String) = JSONObject().put("bundleId", id).put("thumbnail", "${backend.baseURL}/$id.png")

    private fun serve(vararg apps: JSONObject) =
        File(server, "p1.json").writeText(JSONObject().put("timeToDisplay", 30).put("apps", JSONArray(apps.toList())).toString())

    private fun store(json: JSONObject) = File(dest, "houseAds.json").writeText(json.toString())

    private fun load() = runBlocking {
        // The predicate is true only for bundle c, and its answer becomes each app's
        // isCreativeForSpecificUserSupported flag.
        HouseAdsConfigLoader(TTPHttpConnectorFactory(), backend.baseURL, "p1", dest.path) { it == "c" }.load()
    }

    @Test
    fun refreshWritesAppsWhoseThumbnailsDownloadedAndServerTimeToDisplay() {
        serve(app("a"), app("b"), app("c"))
        // The stored config has a different timeToDisplay and an extra key, to show which fields
        // the server overrides and which are kept.
        store(JSONObject().put("timeToDisplay", 10).put("apps", JSONArray()).put("other", 1))
        load()
        val json = JSONObject(newConfig.readText())
        assertEquals(30, json.getInt("timeToDisplay"))
        assertEquals(1, json.getInt("other"))
        val apps = json.getJSONArray("apps")
        // b is dropped because its thumbnail could not be downloaded; the rest keep the server's
        // order.
        assertEquals(listOf("a", "c"), (0 until apps.length()).map { apps.getJSONObject(it).getString("bundleId") })
        // The thumbnail is rewritten from the server URL to the downloaded file's name.
        assertEquals("c.png", apps.getJSONObject(1).getString("thumbnail"))
        assertEquals(listOf(false, true), (0 until 2).map { apps.getJSONObject(it).getBoolean("isCreativeForSpecificUserSupported") })
        // The thumbnail's contents are saved next to the config.
        assertEquals("C", File(dest, "c.png").readText())
    }

    @Test
    fun unchangedConfigOrFailingServerWritesNothing() {
        serve(app("a"))
        // This already matches what the refresh builds from the served app a, so nothing is
        // written.
        val stored = JSONObject().put("timeToDisplay", 30).put("apps", JSONArray().put(
            JSONObject().put("thumbnail", "a.png").put("isCreativeForSpecificUserSupported", false).put("bundleId", "a")))
        store(stored)
        load()
        assertFalse(newConfig.exists())
        // With the server file gone the fetch fails, and even an empty stored config is left
        // alone.
        File(server, "p1.json").delete()
        store(JSONObject())
        load()
        assertFalse(newConfig.exists())
    }

    @Test
    fun malformedAppAbortsTheRefresh() {
        // The second app has no bundleId.
        serve(app("a"), JSONObject().put("thumbnail", "${backend.baseURL}/c.png"))
        store(JSONObject())
        load()
        // One bad app cancels the whole refresh, including the valid app a.
        assertFalse(newConfig.exists())
    }
}
