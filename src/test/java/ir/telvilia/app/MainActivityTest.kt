/*
 * Drives MainActivity under Robolectric and checks its WebView shell through shadows: loaded URLs,
 * started intents, toasts, dialogs and bottom-navigation state. Each test builds a fresh activity
 * through launch, then calls the WebViewClient, WebChromeClient, DownloadListener or JavaScript
 * bridge that the activity installed, the way the WebView would. Toasts and dialogs are read from
 * Robolectric's latest-shown records, so each assertion must follow right after the action that
 * produced it. The theme test serves JSON from a local HTTP server and relies on values the app
 * saved to shared preferences outliving the activity.
 */
package ir.telvilia.app

import android.app.Activity
import android.app.DownloadManager
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.EditText
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Expected start page, also the prefix for every page path; the server dialog test changes the
     * saved address, which the later asserts in that test follow.
     */
    private val base = BuildConfig.SITE_URL

    /**
     * setup() runs create, start, resume and visible, so the WebView has already loaded its first
     * page when this returns; the default intent mimics a launcher tap.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun start() = launch().get()
    private fun web(activity: Activity) = activity.requireViewById<WebView>(R.id.webView)
    private fun nav(activity: Activity) = activity.requireViewById<BottomNavigationView>(R.id.bottomNav)
    /**
     * Reads the URL the shadow last recorded from loadUrl, which is how navigation is observed
     * without a network.
     */
    private fun lastUrl(activity: Activity) = shadowOf(web(activity)).lastLoadedUrl
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun text(id: Int) = RuntimeEnvironment.getApplication().getString(id)
    /**
     * Runs tasks posted to the main looper, such as a reload posted after the dialog closes.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Returns the tab icon colour for the checked state, or 0 if the tint list has no entry for
     * it; the theme tests compare this to the brand colour.
     */
    private fun checkedTint(activity: Activity) =
        nav(activity).itemIconTintList!!.getColorForState(intArrayOf(android.R.attr.state_checked), 0)

    /**
     * Minimal WebResourceRequest for feeding client callbacks; mainFrame decides whether an error
     * or link counts as the page itself or a subresource.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun startLoadsBaseAddressAndDeepLinksOnTheShopHost() {
        assertEquals(base, lastUrl(start()))
        // A deep link to a foreign host is ignored and the base address loads instead.
        assertEquals(base, lastUrl(launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/x"))).get()))
        val link = base + "product.php?id=7"
        val controller = launch(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        assertEquals(link, lastUrl(controller.get()))
        // newIntent with a foreign host must leave the current page alone, while one on the shop
        // host replaces it.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/y")))
        assertEquals(link, lastUrl(controller.get()))
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(base + "orders.php")))
        assertEquals(base + "orders.php", lastUrl(controller.get()))
    }

    @Test
    fun tabsLoadTheirPagesAndFinishedPagesCheckTheirTab() {
        val activity = start()
        // Home is last so the loop ends back on the start page; each selection must load base plus
        // the page path.
        val tabs = listOf(R.id.nav_shop to "products.php", R.id.nav_cart to "cart.php", R.id.nav_orders to "orders.php",
            R.id.nav_account to "account.php", R.id.nav_home to "")
        for ((tab, page) in tabs) {
            nav(activity).selectedItemId = tab
            assertEquals(base + page, lastUrl(activity))
        }
        // Calling onPageFinished directly checks that the finished URL alone sets the checked tab,
        // without any tab being selected first.
        val client = shadowOf(web(activity)).webViewClient
        val pages = listOf("orders.php" to R.id.nav_orders, "account.php" to R.id.nav_account, "cart.php" to R.id.nav_cart,
            "checkout.php" to R.id.nav_cart, "about-us.php" to R.id.nav_cart)
        for ((page, tab) in pages) {
            client.onPageFinished(web(activity), base + page)
            assertTrue(page, nav(activity).menu.findItem(tab).isChecked)
        }
    }

    @Test
    fun accountLongPressOpensServerDialogThatSavesOnlyValidAddresses() {
        val activity = start()
        // Opens the dialog with a long press on the account tab, finds its text field, types the
        // address and confirms, then idles so posted work finishes.
        fun submit(address: String) {
            activity.requireViewById<View>(R.id.nav_account).performLongClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // Depth-first search of the view tree that returns the first EditText found, since the
            // dialog's layout has no id to look up.
            fun input(view: View): EditText? = view as? EditText ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { input(it) }
            val field = input(dialog.window!!.decorView)!!
            // The field must come prefilled with the address currently in use.
            assertEquals(AppConfig.baseUrl(activity), field.text.toString())
            field.setText(address)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
        }
        submit(" https://new-shop.example/store ")
        assertEquals("https://new-shop.example/store/", lastUrl(activity))
        // History is cleared so back cannot return to pages of the old server.
        assertTrue(shadowOf(web(activity)).wasClearHistoryCalled())
        // A non-http scheme is rejected with a toast and the saved address stays as before.
        submit("ftp://new-shop.example/")
        assertEquals(text(R.string.invalid_url), toast())
        assertEquals("https://new-shop.example/store/", AppConfig.baseUrl(activity))
    }

    @Test
    fun mainFrameErrorsShowOfflineScreenAndRetryReloads() {
        val activity = start()
        val webView = web(activity)
        val client = shadowOf(webView).webViewClient
        val offline = activity.requireViewById<View>(R.id.offlineView)
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "host lookup"
        }
        fun response(status: Int) = WebResourceResponse("text/html", "utf-8", status, "status", emptyMap(), null)
        // Subresource errors and a 404 on the main frame must not show the offline screen; only
        // the 500 does.
        client.onReceivedError(webView, request(base + "logo.png", mainFrame = false), error)
        client.onReceivedHttpError(webView, request(base), response(404))
        assertFalse(offline.isVisible)
        client.onReceivedHttpError(webView, request(base), response(500))
        assertTrue(offline.isVisible)
        // Retry hides the offline screen and reloads exactly once.
        activity.requireViewById<View>(R.id.retryButton).performClick()
        assertFalse(offline.isVisible)
        assertEquals(1, shadowOf(webView).reloadInvocations)
        // A network error on the main frame also shows the offline screen.
        client.onReceivedError(webView, request(base), error)
        assertTrue(offline.isVisible)
    }

    @Test
    fun pullToRefreshReloadsAndProgressBarFollowsThePage() {
        val activity = start()
        val webView = web(activity)
        val refresh = activity.requireViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // SwipeRefreshLayout keeps its listener in the private mListener field; reading it by
        // reflection triggers a refresh as a swipe would.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        val bar = activity.requireViewById<ProgressBar>(R.id.pageProgress)
        // Below 100 the bar shows the progress value; at 100 it is hidden.
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 40)
        assertTrue(bar.isVisible)
        assertEquals(40, bar.progress)
        shadowOf(webView).webChromeClient.onProgressChanged(webView, 100)
        assertFalse(bar.isVisible)
    }

    @Test
    fun backGoesBackThenNeedsTwoPressesWithinTheHintTime() {
        val activity = start()
        val webView = shadowOf(web(activity))
        // While the WebView can go back, back navigates inside it instead of touching the exit
        // logic.
        webView.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, webView.goBackInvocations)
        webView.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        // With no history, the first press only shows the exit hint.
        assertEquals(text(R.string.exit_hint), toast())
        // Idling 2300 ms lets the hint window lapse, so the next press counts as a first press
        // again and does not finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2300))
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        // A second press inside the window finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun remoteThemeAppliesOnlyValidColoursAndIsReusedAtNextStart() {
        // Port 0 lets the system pick a free port on loopback; the real port is read back for the
        // saved address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        var body = ""
        val served = Semaphore(0)
        // Serves whatever body holds at request time and releases served once the response is
        // written, so the test can wait for each fetch.
        server.createContext("/app-theme.php") { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            served.release()
        }
        server.start()
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("", 0)
        try {
            // Points the app at the local server; start() reads this saved address.
            AppConfig.saveBaseUrl(app, "http://127.0.0.1:${server.address.port}/")
            body = """{"primary":"purple","accent":"#FF0000"}"""
            var activity = start()
            // The fetch is only known to have been answered; the sleep and idle give the app time
            // to handle the response and post its results to the main looper.
            assertTrue(served.tryAcquire(10, TimeUnit.SECONDS))
            Thread.sleep(500)
            idle()
            // "purple" is not a hex colour, so nothing is saved and the checked tab keeps the
            // brand colour, even though accent is valid.
            assertFalse(prefs.contains("primary"))
            assertEquals(ContextCompat.getColor(app, R.color.brand), checkedTint(activity))

            // Accepts both six-digit and eight-digit forms; #112233 becomes 0xFF112233 with full
            // alpha.
            body = """{"primary":"#112233","accent":"#ff445566","soft":"#EEEEEE","dark":"#000000"}"""
            activity = start()
            assertTrue(served.tryAcquire(10, TimeUnit.SECONDS))
            // Polls up to 100 times 50 ms, about five seconds, until the saved primary colour
            // appears.
            for (i in 0 until 100) if (!prefs.contains("primary")) Thread.sleep(50)
            idle()
            assertEquals(0xFF112233.toInt(), checkedTint(activity))
        } finally {
            server.stop(0)
        }
        // The server is stopped here, so a new start can only show the colour saved from the
        // earlier response.
        assertEquals(0xFF112233.toInt(), checkedTint(start()))
    }

    @Test
    fun linksStayOpenOutsideOrAreBlocked() {
        val activity = start()
        val webView = web(activity)
        // shouldOverrideUrlLoading returns false when the WebView keeps the link and true when the
        // app handles or blocks it.
        fun open(url: String) = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request(url))
        assertFalse(open(base + "product.php?id=1"))
        // The shop page and an unknown https host both stay in the WebView and start no activity.
        assertFalse(open("https://unknown.example/"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // This link is handed to another app with its URL unchanged.
        assertTrue(open("https://www.instagram.com/shop"))
        assertEquals("https://www.instagram.com/shop", shadowOf(activity).nextStartedActivity.dataString)
        // A tel: link becomes an ACTION_VIEW intent; peek checks the action without removing the
        // intent, then next consumes it.
        assertTrue(open("tel:+982100000000"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).peekNextStartedActivity().action)
        assertEquals("tel:+982100000000", shadowOf(activity).nextStartedActivity.dataString)
        // A javascript: URL is consumed without starting anything.
        assertTrue(open("javascript:alert(1)"))
        assertNull(shadowOf(activity).nextStartedActivity)

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        shadowOf(activity.packageManager).addActivityIfNotPresent(browser)
        // A fake browser registered for https lets the fallback URL resolve.
        shadowOf(activity.packageManager).addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        val fallback = "https://fallback.example/app"
        // The fallback URL is encoded into the intent extras; when the package is absent it must
        // be opened instead.
        assertTrue(open("intent://scan/#Intent;scheme=zxing;package=org.example.absent;S.browser_fallback_url=${Uri.encode(fallback)};end"))
        assertEquals(fallback, shadowOf(activity).nextStartedActivity.dataString)
        // Without a fallback the link fails and an error toast is shown.
        assertTrue(open("intent://scan/#Intent;scheme=zxing;package=org.example.absent;end"))
        assertEquals(text(R.string.link_error), toast())
    }

    @Test
    fun fileChooserHandsPickedFilesOrNothingToThePage() {
        val activity = start()
        val webView = web(activity)
        val received = mutableListOf<List<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        fun choose(resultCode: Int, data: Intent?) {
            // Each call registers a new callback; every result, including a cancel, must reach it,
            // and the chooser must be shown through ACTION_CHOOSER wrapping the page's intent.
            assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { received += it?.toList() }, params))
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            shadowOf(activity).receiveResult(chooser, resultCode, data)
        }
        val one = Uri.parse("content://media/1")
        val two = Uri.parse("content://media/2")
        choose(Activity.RESULT_OK, Intent().setData(one))
        // Multiple picks arrive as ClipData items and are passed on in order.
        choose(Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(two)) } })
        // A cancel passes null, so the page's input is released.
        choose(Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(one), listOf(one, two), null), received)
    }

    @Test
    fun downloadsGoToDownloadManagerWithCookiesAndUserAgent() {
        val activity = start()
        val url = base + "files/invoice?id=9"
        // The cookie set for the file URL must travel with the download request.
        CookieManager.getInstance().setCookie(url, "sid=42")
        // The file name in Content-Disposition becomes the request title.
        shadowOf(web(activity)).downloadListener.onDownloadStart(url, "TestAgent", "attachment; filename=\"invoice.pdf\"", "application/pdf", 10)
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        // The request id is not exposed, so ids 0 to 9 are scanned for the one enqueued request.
        val request = shadowOf((0L..9L).firstNotNullOf { downloads.getRequest(it) })
        assertEquals("invoice.pdf", request.title)
        assertTrue(request.requestHeaders.contains(Pair("User-Agent", "TestAgent")))
        assertTrue(request.requestHeaders.contains(Pair("Cookie", "sid=42")))
        assertEquals(text(R.string.download_started), toast())
        // A non-http URL cannot be downloaded and shows the failure toast.
        shadowOf(web(activity)).downloadListener.onDownloadStart("ftp://files.example/a.zip", "TestAgent", null, null, 10)
        assertEquals(text(R.string.download_failed), toast())
    }

    @Test
    fun finishedPagesReportTheCartCountToTheBadge() {
        val activity = start()
        val webView = shadowOf(web(activity))
        webView.webViewClient.onPageFinished(web(activity), base)
        // Each finished page runs a script that reads the cart count and reports it through the
        // bridge.
        assertTrue(webView.lastEvaluatedJavascript.contains("cartCount"))
        // The bridge is registered under the name AndroidApp; calls to it are made directly here.
        val bridge = webView.getJavascriptInterface("AndroidApp") as MainActivity.CartBridge
        bridge.setCartCount(3)
        assertEquals(3, nav(activity).getBadge(R.id.nav_cart)!!.number)
        // A count of 0 removes the badge instead of showing zero.
        bridge.setCartCount(0)
        assertNull(nav(activity).getBadge(R.id.nav_cart))
    }

    @Test
    fun webViewStateFollowsTheActivity() {
        val controller = launch()
        // The history entry is pushed only in the shadow; after recreate the saved WebView state
        // must bring the same page back.
        shadowOf(web(controller.get())).pushEntryToHistory(base + "orders.php")
        controller.recreate()
        val webView = shadowOf(web(controller.get()))
        assertEquals(base + "orders.php", webView.lastLoadedUrl)
        // Pausing the activity pauses the WebView.
        controller.pause()
        assertTrue(webView.wasOnPauseCalled())
        // Destroying the activity destroys the WebView and removes the AndroidApp bridge.
        controller.stop().destroy()
        assertTrue(webView.wasDestroyCalled())
        assertNull(webView.getJavascriptInterface("AndroidApp"))
    }
}
