package com.caltavia.ttplugins.banners.utils.house_ads

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.webkit.WebViewAssetLoader
import com.caltavia.ttplugins.banners.integration.BannerListener

/**
 * Owns the `WebView` the banner plugin renders house ads into, and the `WebViewAssetLoader`
 * that serves the banner files to it.
 */
internal class HouseAdsWebViewController(ctx: Activity, bannerFilesDir: String, listener: BannerListener) {

    /**
     * The app's package name in lower case, used as the asset loader's domain.
     */
    private val packageNameLower: String = ctx.packageName.lowercase()

    /**
     * Assigned in init, once the asset loader is built.
     */
    private val webViewClient: HouseAdsWebViewClient

    /** Single, reused web view for all banners; null until [configureWebView] runs on the main looper. */
    var webView: WebView? = null
        private set

    init {
        val assetLoader = WebViewAssetLoader.Builder()
            .setDomain("$packageNameLower.assets")
            .addPathHandler("/houseads/", BannerFilesPathHandler(bannerFilesDir))
            .build()

        webViewClient = HouseAdsWebViewClient(assetLoader)

        Log.d("HouseBannersWebView", "init::")
        webViewClient.listener = listener

        // The WebView is created on the main looper, so the constructor may run on any thread.
        // webView stays null until this runs.
        Handler(Looper.getMainLooper()).post {
            configureWebView(ctx)
        }
    }

    /** Loads the house ads page at the given size, passing the idfa along. */
    fun loadHouseAds(width: Int, height: Int, idfa: String) {
        val url = "https://$packageNameLower.assets/houseads/index.html?height=$height&width=$width&idfa=$idfa"
        Log.d("HouseBannersWebView", "loadHouseAds:: url = $url")
        // Main-looper posts run in order, so this runs after the configureWebView post from init
        // and finds the WebView.
        Handler(Looper.getMainLooper()).post {
            loadUrlOnMainThread(url)
        }
    }

    /** Clears the `WebView`'s cache and history and loads a blank page. */
    fun destroy() {
        Log.d("HouseBannersWebView", "destroy::")
        Handler(Looper.getMainLooper()).post {
            clearWebView()
        }
    }

    /**
     * Creates and configures the single shared `WebView` used to render every house ad banner.
     */
    private fun configureWebView(ctx: Context) {
        val webView = WebView(ctx)
        this.webView = webView
        webView.settings?.apply {
            useWideViewPort = true
            loadWithOverviewMode = true
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_NO_CACHE
            builtInZoomControls = false
            // File and content access are off; pages reach the WebView only through the asset
            // loader's https domain.
            allowFileAccess = false
            allowContentAccess = false
        }
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        webView.webViewClient = webViewClient
    }

    private fun loadUrlOnMainThread(url: String) {
        webView?.loadUrl(url)
    }

    private fun clearWebView() {
        // The WebView is cleared but kept, so later loadHouseAds calls reuse it.
        webView?.apply {
            clearCache(true)
            clearHistory()
            loadUrl("about:blank")
        }
    }
}
