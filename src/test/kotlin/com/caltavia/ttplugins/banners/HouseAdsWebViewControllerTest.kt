/*
 * Checks that the house-ads web view controller loads its index page from a local folder under a
 * host named after the app package. It serves that folder's files by intercepting requests and
 * reports one boolean per page load to its callback.
 */
package com.caltavia.ttplugins.banners

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import com.caltavia.ttplugins.banners.utils.house_ads.HouseAdsWebViewController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HouseAdsWebViewControllerTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * A main-frame GET with no headers for the given URL, which is all the client's interception
     * reads here.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun loadsThePageServesBannerFilesAndReportsThePageResult() {
        val dir = tmp.newFolder()
        File(dir, "index.html").writeText("<html></html>")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val results = mutableListOf<Boolean>()
        val controller = HouseAdsWebViewController(activity, dir.path) { results += it }
        controller.loadHouseAds(320, 50, "idfa1")
        shadowOf(Looper.getMainLooper()).idle()

        val webView = controller.webView!!
        val page = "https://${activity.packageName.lowercase()}.assets/houseads/index.html"
        // The banner size and the idfa travel as query parameters, height before width.
        assertEquals("$page?height=50&width=320&idfa=idfa1", shadowOf(webView).lastLoadedUrl)
        val client = shadowOf(webView).webViewClient
        // A request for the page is answered with the contents of index.html from the folder.
        assertEquals("<html></html>", client.shouldInterceptRequest(webView, request(page))!!.data.reader().readText())
        // A missing file still gets a response, but one with no data, so the request is not passed
        // on.
        assertNull(client.shouldInterceptRequest(webView, request(page.replace("index.html", "missing.png")))!!.data)
        // Requests to other hosts are not intercepted.
        assertNull(client.shouldInterceptRequest(webView, request("https://example.com/houseads/index.html")))

        client.onPageFinished(webView, page)
        client.onReceivedError(webView, request(page), null)
        client.onPageFinished(webView, page)
        // A clean finish reports true; an error followed by a finish reports a single false.
        assertEquals(listOf(true, false), results)
    }
}
