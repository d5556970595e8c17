/*
 * Fetches a URL as text through the injected connector and parses it into a JSON object. Transport
 * and parse failures both come back as null.
 */
package com.caltavia.ttplugins.banners.utils.house_ads

import android.util.Log
import com.caltavia.ttplugins.core.common.httpconnector.TTPHttpConnector
import org.json.JSONException
import org.json.JSONObject

/** Fetches a house ads backend URL. */
internal class HouseAdsConnectorTask(private val connector: TTPHttpConnector, private val url: CharSequence) {

    /** The answer as a JSON object, or null when the request fails or the answer is not one. */
    fun getResult(): JSONObject? {
        // A null body from the connector returns here without any parse or log.
        val body = connector.getString(url.toString()) ?: return null
        return try {
            JSONObject(body)
        } catch (e: JSONException) {
            Log.e("HouseAdsServerUtils", "getResult:: answer of $url is not a JSON object", e)
            null
        }
    }
}
