/*
 * Maps asset loader paths onto files under the banner folder. Each file is streamed with a content
 * type guessed from its name.
 */
package com.caltavia.ttplugins.banners.utils.house_ads

import android.util.Log
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import java.io.File
import java.net.URLConnection

/** Serves the files of the banner files folder; a path with no file there gets a response with no content. */
internal class BannerFilesPathHandler(bannerFilesDir: String) : WebViewAssetLoader.PathHandler {
    private val root = File(bannerFilesDir)

    override fun handle(path: String): WebResourceResponse {
        val file = File(root, path)
        // Both a missing path and a directory fail isFile and end here.
        if (!file.isFile) {
            Log.d("HouseBannersWebView", "handle:: no banner file for $path")
            return WebResourceResponse(null, null, null)
        }
        // guessContentTypeFromName may return null for an unknown extension; the file's opened
        // stream is passed to the response as its body.
        return WebResourceResponse(URLConnection.guessContentTypeFromName(file.name), null, file.inputStream())
    }
}
