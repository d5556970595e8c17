/*
 * Helpers for storing house ads. One saves a remote image under a file name derived from its URL.
 * The other builds an app entry whose thumbnail names that same file. The entry is built from a
 * copy made via toString, so the server's object is left unchanged.
 */
package com.caltavia.ttplugins.banners.utils.house_ads

import android.util.Log
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnector
import org.json.JSONObject
import java.io.File
import java.io.IOException

internal object HouseAdsJsonUtils {

    /** Saves the image at [url] into [dir] under the URL's file name; true on success. */
    fun downloadImage(connector: TTPHttpConnector, url: String, dir: String): Boolean {
        // A failed fetch returns false without touching the folder; a write failure is caught,
        // logged and also returns false.
        val bytes = connector.getBytes(url) ?: return false
        return try {
            File(dir, fileName(url)).writeBytes(bytes)
            true
        } catch (e: IOException) {
            Log.e("HouseAdsServerUtils", "downloadImage:: failed to save $url", e)
            false
        }
    }

    /**
     * The app's entry for the stored config: the server's app with its thumbnail pointing at the downloaded
     * file (served beside the page) and whether a creative for a specific user is supported.
     */
    fun buildAppConfig(app: JSONObject, isCreativeForSpecificUserSupported: Boolean, iconURL: String): JSONObject =
        JSONObject(app.toString())
            .put("thumbnail", fileName(iconURL))
            .put("isCreativeForSpecificUserSupported", isCreativeForSpecificUserSupported)

    /**
     * Drops any query and keeps the last path segment, e.g. a/b/icon.png?v=2 gives icon.png. Both
     * helpers use it, so the saved file and the config's thumbnail name always match.
     */
    private fun fileName(url: String) = url.substringBefore('?').substringAfterLast('/')
}
