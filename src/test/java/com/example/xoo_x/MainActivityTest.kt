/*
 * Drives MainActivity under Robolectric, faking connectivity through shadow network capabilities
 * and supplying the web engine's page-finish step by hand. Each test starts through launch, which
 * sets the network state, then builds and sets up the activity, and can complete the first load so
 * history and spinner match a settled page. Assertions read the WebView's last loaded URL, the
 * refresh layout state, toasts and started intents. Helpers reach the WebView client, the swipe
 * listener and the request through shadows, reflection and a proxy, so the tests call the same
 * callbacks MainActivity registers.
 */
package com.example.xoo_x

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val site = "https://site.example"
    private val offline = "file:///android_asset/offline.html"
    /**
     * A getter, so each use fetches the service from the application of the current test run.
     */
    private val connectivity
        get() = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    private val MainActivity.webView get() = findViewById<WebView>(R.id.webView)
    private val MainActivity.swipe get() = findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
    /**
     * The argument of the most recent loadUrl call, read as the page the activity asked to show.
     */
    private val WebView.lastUrl get() = shadowOf(this).lastLoadedUrl

    private fun setOnline(online: Boolean) {
        // A new capabilities object starts empty; only the online case adds INTERNET, so offline
        // means the active network lacks it.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /**
     * With finish true the first load is completed, so tests start from a settled page; false
     * leaves it in flight. The controller is returned so a test can recreate the activity.
     */
    private fun launch(online: Boolean, finish: Boolean = true) = run {
        setOnline(online)
        Robolectric.buildActivity(MainActivity::class.java).setup().also { if (finish) finishLoad(it.get().webView) }
    }

    /** The engine's part, which ShadowWebView leaves out: the history entry and onPageFinished. */
    private fun finishLoad(webView: WebView, url: String? = null) {
        url?.let(webView::loadUrl)
        // Pushes lastUrl rather than url, so with a null url this records the load the activity
        // started itself.
        shadowOf(webView).pushEntryToHistory(webView.lastUrl)
        shadowOf(webView).webViewClient.onPageFinished(webView, webView.lastUrl)
    }

    /** Where a pull gesture ends: the layout's listener, set by MainActivity. */
    private fun pull(activity: MainActivity) {
        // Reflection reads the private listener field, so onRefresh runs without simulating a
        // touch gesture.
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(activity.swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * The proxy answers every method call with the parsed Uri, so getUrl yields url and no other
     * method gives a meaningful value.
     */
    private fun request(url: String) = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(WebResourceRequest::class.java)
    ) { _, _, _ -> Uri.parse(url) } as WebResourceRequest

    @Test
    fun onlineLoadsTheSiteWithTheSpinnerUntilTheLoadFinishes() {
        val activity = launch(online = true, finish = false).get()
        assertEquals(site, activity.webView.lastUrl)
        // The default user agent with " MyAppWebView" appended at its end.
        assertTrue(activity.webView.settings.userAgentString.endsWith(" MyAppWebView"))
        // The spinner stays on until finishLoad fires onPageFinished.
        assertTrue(activity.swipe.isRefreshing)
        finishLoad(activity.webView)
        assertFalse(activity.swipe.isRefreshing)
    }

    @Test
    fun offlineStartShowsTheShippedOfflinePage() {
        val activity = launch(online = false, finish = false).get()
        assertEquals(offline, activity.webView.lastUrl)
        assertFalse(activity.swipe.isRefreshing)
        // Reads the asset itself to confirm the offline page is packaged with its expected text.
        assertTrue(activity.assets.open("offline.html").reader().readText().contains("Pas de connexion Internet"))
    }

    @Test
    fun loadErrorShowsTheOfflinePageOnlyForTheSite() {
        val webView = launch(online = true).get().webView
        val client = shadowOf(webView).webViewClient
        // A failure on a resource from another host leaves the page as it is; only a failing URL
        // under site swaps in the offline page.
        client.onReceivedError(webView, -2, "net::ERR", "https://other.example/a.png")
        assertEquals(site, webView.lastUrl)
        client.onReceivedError(webView, -2, "net::ERR", "$site/page")
        assertEquals(offline, webView.lastUrl)
    }

    @Test
    fun pullReloadsTheSiteOrKeepsTheOfflinePage() {
        val activity = launch(online = true).get()
        finishLoad(activity.webView, "$site/page")
        // After moving to a subpage, a pull loads the site root, not the subpage.
        pull(activity)
        assertEquals(site, activity.webView.lastUrl)

        val offlineActivity = launch(online = false).get()
        pull(offlineActivity)
        assertEquals(offline, offlineActivity.webView.lastUrl)
        // On the offline page a pull keeps that page and stops the spinner at once.
        assertFalse(offlineActivity.swipe.isRefreshing)
    }

    @Test
    fun backToastsOnTheOfflinePageElseGoesBackElseFinishes() {
        val offlineActivity = launch(online = false).get()
        // On the offline page, back shows a toast instead of leaving.
        offlineActivity.onBackPressedDispatcher.onBackPressed()
        assertEquals("Pas de connexion Internet", ShadowToast.getTextOfLatestToast())
        assertFalse(offlineActivity.isFinishing)

        val activity = launch(online = true).get()
        finishLoad(activity.webView, "$site/page")
        activity.onBackPressedDispatcher.onBackPressed()
        // History holds the site and the subpage, so the first press goes back once and the second
        // finishes the activity.
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun siteLinksStayOtherLinksOpenInAnotherApp() {
        val activity = launch(online = true).get()
        val client = shadowOf(activity.webView).webViewClient
        // False means the WebView keeps the site link itself and no intent is started.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("$site/page")))
        assertNull(shadowOf(activity).nextStartedActivity)

        // Turned on to check that handing a link to another app clears the spinner.
        activity.swipe.isRefreshing = true
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://other.example/doc")))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://other.example/doc", intent.dataString)
        assertFalse(activity.swipe.isRefreshing)
    }

    @Test
    fun networkBackOnTheOfflinePageReloadsTheSite() {
        val activity = launch(online = false).get()
        setOnline(true)
        // Calls onAvailable on every callback the activity registered, as the platform would when
        // a network appears.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        assertEquals(site, activity.webView.lastUrl)
        assertEquals("Connexion rétablie", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun recreationRestoresTheWebViewHistoryInsteadOfANewLoad() {
        val controller = launch(online = true)
        finishLoad(controller.get().webView, "$site/page")
        val webView = controller.recreate().get().webView
        assertEquals("$site/page", webView.lastUrl)
        // The first site load plus the subpage: history came from saved state, with no new load
        // pushed.
        assertEquals(2, webView.copyBackForwardList().size)
        // Exactly one callback after recreation: the destroyed instance unregistered its own
        // before the new one registered.
        assertEquals(1, shadowOf(connectivity).networkCallbacks.size)
    }
}
