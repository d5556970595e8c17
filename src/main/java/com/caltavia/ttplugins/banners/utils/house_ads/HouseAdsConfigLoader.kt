/*
 * Fetches the house ads configuration from the backend for one partner, keeps only the apps whose
 * thumbnail image downloads into destinationDir, and merges that list into the stored
 * houseAds.json. The server's apps array always replaces the stored one, and timeToDisplay
 * replaces the stored one only when the server sends it. When no stored file can be read, the
 * server reply is missing its apps array, or no image downloads, nothing is written. The merged
 * result goes to houseAds_new.json only when it differs from what is stored, and houseAds.json is
 * left untouched here.
 */
package com.caltavia.ttplugins.banners.utils.house_ads

import android.util.Log
import com.caltavia.ttplugins.core.common.TTPBreadCrumbs
import com.caltavia.ttplugins.core.common.TTPUtils
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnectorFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException

/**
 * Loads the house ads configuration from the backend, downloads the thumbnails of its apps
 * into [destinationDir] and, when the result differs from the stored `houseAds.json`, writes
 * it to `houseAds_new.json`.
 */
internal class HouseAdsConfigLoader(
    private val connectorFactory: TTPHttpConnectorFactory?,
    private val baseURL: String,
    private val partnerId: String,
    private val destinationDir: String,
    private val isCreativeForSpecificUserSupported: (bundleId: String) -> Boolean,
) {

    /**
     * Loads the house ads configuration from server. This method reloads the images and the
     * JSON file.
     */
    suspend fun load() {
        // The factory must be set before load is called; the non-null assertion throws otherwise.
        // One connector serves both the configuration request and every image download below.
        val connector = connectorFactory!!.createHttpConnector()
        val url = StringBuilder()
            .append(baseURL)
            .append("/houseads/google/")
            .append(partnerId)

        // Only the configuration request is moved to the IO dispatcher. A null result returns at
        // once and leaves every file as it was.
        val responseJson = withContext(Dispatchers.IO) {
            HouseAdsConnectorTask(connector, url).getResult()
        } ?: return

        val apps = responseJson.optJSONArray("apps")
        // -1 marks an absent key, so the stored timeToDisplay is kept unless the server sends a
        // value.
        val timeToDisplay = responseJson.optInt("timeToDisplay", -1)

        if (apps == null) {
            Log.d(
                "HouseAdsServerUtils",
                "loadHouseAdsConfigurationFromServer:: failed to parse configuration house ads from server",
            )
            return
        }

        val houseAds = JSONArray()
        try {
            val length = apps.length()
            var index = 0
            while (index < length) {
                // getJSONObject and getString throw JSONException when an entry or its thumbnail
                // is missing, which aborts the whole load through the catch below rather than
                // skipping that one app.
                val appObj = apps.getJSONObject(index)
                val iconURL = appObj.getString("thumbnail")
                val imageDownloaded =
                    HouseAdsJsonUtils.downloadImage(
                        connector,
                        iconURL,
                        destinationDir,
                    )

                // Apps whose image fails to download are dropped. For example, with 3 apps and one
                // failed thumbnail, houseAds ends up with 2 entries.
                if (imageDownloaded) {
                    val newConfig =
                        HouseAdsJsonUtils.buildAppConfig(
                            appObj,
                            isCreativeForSpecificUserSupported(appObj.getString("bundleId")),
                            iconURL,
                        )

                    houseAds.put(newConfig)
                }
                index += 1
            }

            // This return runs only when every download failed, or when the server listed no apps.
            if (houseAds.length() <= 0) {
                Log.d(
                    "HouseAdsServerUtils",
                    "loadHouseAdsConfigurationFromServer:: failed to download all images",
                )
                return
            }
        } catch (e: JSONException) {
            Log.e("HouseAdsServerUtils", "loadHouseAdsConfigurationFromServer: failed to format house ads json", e)
            return
        }

        // The stored file must already exist, because the server data is merged into it and other
        // stored keys carry over unchanged.
        val config = HouseAdsFileStore.readJsonFile(destinationDir, "houseAds.json") ?: return
        try {
            // The string round-trip makes an independent copy before config is changed, so the
            // comparison below checks the merged result against the unchanged stored content.
            val storedConfig = JSONObject(config.toString())
            config.remove("apps")
            config.put("apps", houseAds)
            if (timeToDisplay != -1) {
                config.remove("timeToDisplay")
                config.put("timeToDisplay", timeToDisplay)
            }

            // A file is written only when TTPUtils.compareJsons reports a difference, so an
            // unchanged configuration leaves no houseAds_new.json behind from this call.
            if (!TTPUtils.compareJsons(storedConfig, config)) {
                val newFile = File("$destinationDir/houseAds_new.json")
                newFile.delete()
                try {
                    newFile.writeText(config.toString())
                } catch (e: IOException) {
                    Log.e("HouseAdsServerUtils", "loadHouseAdsConfigurationFromServer: failed to write config file", e)
                    TTPBreadCrumbs.reportNonFatalException(e)
                }
            }
        } catch (e: JSONException) {
            Log.e("HouseAdsServerUtils", "loadHouseAdsConfigurationFromServer: failed to format house ads json", e)
        }
    }
}
