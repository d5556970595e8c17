/*
 * Reads a stored house ads JSON file from disk. A missing or unreadable file and malformed content
 * are all treated as no data.
 */
package com.caltavia.ttplugins.banners.utils.house_ads

import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException

internal object HouseAdsFileStore {

    /** The JSON object stored in [dir]/[name], or null when the file is missing or not a JSON object. */
    fun readJsonFile(dir: String, name: String): JSONObject? = try {
        JSONObject(File(dir, name).readText())
    } catch (e: IOException) {
        // Read failures, including a file that does not exist yet, log at debug level; bad
        // content, below, logs at error level with the exception.
        Log.d("HouseAdsFileUtils", "readJsonFile:: cannot read $name: $e")
        null
    } catch (e: JSONException) {
        Log.e("HouseAdsFileUtils", "readJsonFile:: $name is not a JSON object", e)
        null
    }
}
