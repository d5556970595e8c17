/*
 * Routes every WebView request through the asset loader. Page lifecycle events become one success
 * or failure report per page load for the listener.
 */
package com.caltavia.ttplugins.banners.utils.house_ads

import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import com.caltavia.ttplugins.banners.integration.BannerListener

/** Answers the house ads WebView's requests through the asset loader and tells [listener] how a page load ended. */
internal class HouseAdsWebViewClient(private val assetLoader: WebViewAssetLoader) : WebViewClient() {
    var listener: BannerListener? = null

    /** Set when the page's main frame failed, so the following onPageFinished reports no success. */
    private var pageFailed = false

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest): WebResourceResponse? =
        assetLoader.shouldInterceptRequest(request.url)

    override fun onReceivedError(view: WebView?, request: WebResourceRequest, error: WebResourceError?) {
        // Errors on subresources such as images are ignored; only the page's main frame can fail a
        // load.
        if (!request.isForMainFrame) return
        Log.d("HouseBannersWebView", "onReceivedError:: ${request.url}: ${error?.description}")
        // Remembered so that onPageFinished, which still follows the error, does not also report
        // success.
        pageFailed = true
        listener?.onLoad(false)
    }

    override fun onPageFinished(view: WebView?, url: String) {
        // The blank page loaded by destroy() is no house ads result.
        if (url == "about:blank") return
        Log.d("HouseBannersWebView", "onPageFinished:: url = $url, failed = $pageFailed")
        if (!pageFailed) listener?.onLoad(true)
        // Reset after each finished page, so the next load starts with no failure recorded.
        pageFailed = false
    }
}
