/*
 * Does one blocking HTTP GET per call with HttpURLConnection, returning the body only for a 2xx
 * status and null for anything else, which it logs; getString decodes the bytes as UTF-8 whatever
 * charset the server declares. Both methods are open, so a subclass can replace them.
 */
package com.caltavia.ttplugins.core.common.httpconnector

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Fetches a URL with an HTTP GET. */
open class TTPHttpConnector(private val timeoutMs: Int = 15_000) {

    /** The response body as text, or null when the request fails or the status is not 2xx. */
    open fun getString(url: String): String? = getBytes(url)?.toString(Charsets.UTF_8)

    /** The response body, or null when the request fails or the status is not 2xx. */
    open fun getBytes(url: String): ByteArray? {
        val connection = try {
            URL(url).openConnection() as HttpURLConnection
        } catch (e: IOException) {
            Log.e(TAG, "getBytes: bad url $url", e)
            return null
        }
        return try {
            // The timeouts must be set before responseCode opens the connection; the same value
            // bounds connecting and each blocking read separately.
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            if (connection.responseCode !in 200..299) {
                Log.d(TAG, "getBytes: $url answered ${connection.responseCode}")
                null
            } else {
                connection.inputStream.use { it.readBytes() }
            }
        } catch (e: IOException) {
            Log.e(TAG, "getBytes: $url failed", e)
            null
        } finally {
            // Runs on the success and failure paths alike, after use has closed the stream.
            connection.disconnect()
        }
    }

    private companion object {
        const val TAG = "TTPHttpConnector"
    }
}
