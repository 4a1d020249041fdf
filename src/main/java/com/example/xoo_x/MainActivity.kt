/*
 * Hosts one website in a WebView with pull-to-refresh, and switches to a bundled offline page when
 * there is no internet connection. loadWebsite checks connectivity and either loads the site or
 * calls showOfflinePage. The WebViewClient drives the refresh spinner and sets
 * isOfflinePageVisible from the URL of each finished page. The back handler, the network callback
 * and showOfflinePage all read that flag. Links to other hosts open in external apps, and the
 * WebView history is kept across recreation.
 */
package com.example.xoo_x

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class MainActivity : AppCompatActivity() {
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var webView: WebView
    /**
     * True while the finished page is the bundled offline page. It is set only in onPageFinished,
     * so it stays false from the start of the offline page load until that load finishes.
     */
    private var isOfflinePageVisible = false
    private var isReceiverRegistered = false
    private lateinit var connectivityManager: ConnectivityManager
    private lateinit var networkCallback: ConnectivityManager.NetworkCallback

    // Recharge le site quand la connexion revient
    private val networkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (isConnected() && isOfflinePageVisible) {
                loadWebsite()
                Toast.makeText(this@MainActivity, "Connexion rétablie", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        swipeRefreshLayout = findViewById(R.id.swipeLayout)
        webView = findViewById(R.id.webView)

        // Configuration du WebView
        webView.settings.apply {
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            domStorageEnabled = true
            loadsImagesAutomatically = true
            useWideViewPort = true
            allowFileAccess = true
            setSupportMultipleWindows(false)
            // Appends a fixed marker to the default user agent string rather than replacing it.
            userAgentString += " MyAppWebView"
        }

        webView.webChromeClient = WebChromeClient()

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                swipeRefreshLayout.isRefreshing = true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                swipeRefreshLayout.isRefreshing = false
                // The match is by substring, so any URL containing the asset path counts as
                // offline, and any other finished page, including the site, clears the flag.
                isOfflinePageVisible = url?.contains("file:///android_asset/offline.html") == true
            }

            override fun onReceivedError(
                view: WebView,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                swipeRefreshLayout.isRefreshing = false
                if (failingUrl?.startsWith("http") == true && failingUrl.contains("site.example")) {
                    showOfflinePage()
                } else if (failingUrl == null) {
                    showOfflinePage()
                }
            }

            // Returning false lets the WebView load the URL itself, and returning true tells it
            // the app has taken over the navigation.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                request?.url?.toString()?.let { url ->
                    // Garde la navigation dans le WebView seulement pour le site de l'application
                    if (url.contains("site.example")) {
                        return false
                    }

                    // Ouvre les autres liens dans une application externe
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                        // Arrête l'indicateur de chargement après l'ouverture du navigateur
                        swipeRefreshLayout.isRefreshing = false
                        return true
                    } catch (e: Exception) {
                        // En cas d'erreur, arrête quand même l'indicateur
                        swipeRefreshLayout.isRefreshing = false
                        return true
                    }
                }
                return false
            }
        }

        // Gestion du SwipeRefreshLayout
        swipeRefreshLayout.setOnRefreshListener {
            loadWebsite()
        }

        // Gestion du bouton retour
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // While the offline page is shown, back only shows a toast and never steps through
            // history. Otherwise it goes back in history or closes the activity.
            override fun handleOnBackPressed() {
                when {
                    isOfflinePageVisible -> {
                        Toast.makeText(this@MainActivity, "Pas de connexion Internet", Toast.LENGTH_SHORT).show()
                    }
                    webView.canGoBack() -> webView.goBack()
                    else -> finish()
                }
            }
        })

        // Enregistrement du callback de réseau
        connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // onAvailable is not called on the main thread, so the WebView and Toast work is
                // posted to the UI thread. It reloads only when the offline page is showing, so a
                // network change never interrupts a loaded site.
                runOnUiThread {
                    if (isOfflinePageVisible) {
                        loadWebsite()
                        Toast.makeText(this@MainActivity, "Connexion rétablie", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        // Follows the system default network until onDestroy unregisters the callback.
        connectivityManager.registerDefaultNetworkCallback(networkCallback)

        // Restaure l'état ou charge le site
        if (savedInstanceState != null) {
            // The restored history replaces the initial load, so the page shown before recreation
            // comes back instead of the home URL.
            webView.restoreState(savedInstanceState)
        } else {
            loadWebsite()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    /**
     * Returns true only when an active network exists and declares internet capability. With no
     * active network the capabilities are null, which gives false.
     */
    private fun isConnected(): Boolean {
        val network = connectivityManager.activeNetwork
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    /**
     * Both the first load and pull-to-refresh come through here. When offline, showOfflinePage
     * clears the spinner again right after it is set below.
     */
    private fun loadWebsite() {
        // Affiche immédiatement l'indicateur de rechargement
        swipeRefreshLayout.isRefreshing = true

        if (isConnected()) {
            webView.loadUrl("https://site.example")
        } else {
            showOfflinePage()
        }
    }

    /**
     * The guard keeps the offline page from being reloaded while it is already shown, so a second
     * failed refresh only stops the spinner.
     */
    private fun showOfflinePage() {
        // Arrête tout indicateur de chargement
        swipeRefreshLayout.isRefreshing = false

        if (!isOfflinePageVisible) {
            webView.loadUrl("file:///android_asset/offline.html")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isReceiverRegistered) {
            unregisterReceiver(networkReceiver)
        }
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }
}
