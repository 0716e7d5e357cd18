/*
 * Hosts a web shop inside a WebView and adds native pieces around it: a bottom tab bar, an offline
 * screen, file upload, downloads, external-link handling and a cart badge. Each page load runs
 * through ShopWebViewClient and ShopChromeClient, which update the progress bar, the offline view,
 * the selected tab and the JavaScript bridge. The injected script calls CartBridge, which updates
 * the cart badge on the UI thread. Theme colors come first from preferences or resources, then
 * from a JSON endpoint fetched on a background thread at most once a minute. The pending
 * file-chooser callback and the pending download are each held in one field until their activity
 * result arrives.
 */
package ir.telvilia.app

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import ir.telvilia.app.databinding.ActivityMainBinding
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/**
 * Owns the WebView for its whole life and must tear it down in onDestroy; all view access goes
 * through the binding inflated in onCreate.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    /**
     * Set on the first back press with no WebView history and cleared 2200 ms later; a second
     * press inside that window finishes the activity.
     */
    private var doubleBackToExit = false
    /**
     * The WebView's upload callback for the file chooser that is open now; it is cleared before
     * being answered, so each callback is answered once.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * At most one download waits for the storage permission; a newer request replaces an older one
     * that has not been answered yet.
     */
    private var pendingDownload: (() -> Unit)? = null
    /**
     * Set by main-frame load errors and cleared when a load starts, so onPageFinished knows
     * whether to keep the offline view showing.
     */
    private var pageHadError = false
    /**
     * Colors last passed to applyThemeColors; themeAccent stays 0 until a theme has been applied,
     * and updateCartBadge checks for that.
     */
    private var themeBrand = 0
    private var themeAccent = 0
    private var themeSoft = 0
    private var themeDark = 0
    /**
     * Time of the last remote theme request in epoch milliseconds; it starts at 0, so the first
     * call always goes ahead.
     */
    private var lastThemeFetch = 0L
    /**
     * Posts work from the theme thread and the back-press timer onto the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Matched by isSocialHost either as the exact host or as a parent domain, so subdomains count
     * as well; matching http(s) links leave the WebView.
     */
    private val socialHosts = setOf(
        "instagram.com", "", "telegram.me", "telegram.org", "",
        "whatsapp.com", "youtube.com", "", "aparat.com", "twitter.com",
        "", "facebook.com", "pinterest.com", "linkedin.com"
    )

    /**
     * Turns the chooser result into the URI array the WebView expects: a multi-select returns
     * clipData with N items, giving an array of N URIs; a single pick returns data, giving one
     * URI; cancel or no data returns null.
     */
    private val fileChooserLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val callback = filePathCallback
        filePathCallback = null
        // A result with no waiting callback, such as one already answered by a newer chooser
        // request, is dropped.
        if (callback == null) return@registerForActivityResult
        if (result.resultCode != RESULT_OK) {
            callback.onReceiveValue(null)
            return@registerForActivityResult
        }
        val data = result.data
        val uris = when {
            data == null -> null
            data.clipData != null -> Array(data.clipData!!.itemCount) { index -> data.clipData!!.getItemAt(index).uri }
            data.data != null -> arrayOf(data.data!!)
            else -> null
        }
        callback.onReceiveValue(uris)
    }

    /**
     * Runs the download that was waiting for the permission only if it was granted; in either case
     * the pending action is cleared first.
     */
    private val storagePermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val action = pendingDownload
        pendingDownload = null
        if (granted) action?.invoke() else toast(getString(R.string.storage_permission_denied))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen is installed before super.onCreate, as the splash screen library
        // requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Light navigation-bar icons go with the white navigation bar set on API 26 and up; older
        // versions get a dark bar color instead.
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window.navigationBarColor = ContextCompat.getColor(this, R.color.white)
        } else {
            window.navigationBarColor = ContextCompat.getColor(this, R.color.brand_dark)
        }
        // The WebView and its listeners must be set up before any URL is loaded further down.
        setupWebView()
        setupBottomNavigation()
        setupOfflineActions()
        setupBackNavigation()

        // Colors saved from an earlier fetch show at once; loadRemoteTheme may replace them when
        // its request finishes.
        applyInitialTheme()
        loadRemoteTheme()

        if (savedInstanceState != null) {
            // restoreState returns null when the bundle holds no WebView state, and then the
            // normal first page loads.
            binding.webView.restoreState(savedInstanceState) ?: loadInitialPage()
        } else {
            loadInitialPage()
        }
    }

    /**
     * A deep link is opened only when it is http or https and its host belongs to the configured
     * shop; any other link falls back to the base URL.
     */
    private fun loadInitialPage() {
        val incoming = intent?.data
        val url = if (incoming != null && isInternalHttpUrl(incoming)) {
            incoming.toString()
        } else {
            AppConfig.baseUrl(this)
        }
        binding.webView.loadUrl(url)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means a later loadInitialPage call reads this link instead
        // of the one the activity was started with.
        setIntent(intent)
        val uri = intent.data ?: return
        if (isInternalHttpUrl(uri)) {
            // Links pointing to other hosts are ignored; the current page stays as it is.
            binding.webView.loadUrl(uri.toString())
        }
    }

    private fun setupWebView() {
        val webView = binding.webView
        WebView.setWebContentsDebuggingEnabled(false)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadsImagesAutomatically = true
            cacheMode = WebSettings.LOAD_DEFAULT
            // Pages on https cannot load http subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            mediaPlaybackRequiresUserGesture = true
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            allowFileAccess = false
            allowContentAccess = true
            builtInZoomControls = false
            displayZoomControls = false
            @Suppress("DEPRECATION")
            setGeolocationEnabled(false)
            // Appends an app marker with the version name to the stock user agent, so requests
            // from the app can be told apart.
            userAgentString = "$userAgentString TelviLiaApp/${BuildConfig.VERSION_NAME}"
        }
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }
        // The injected cart script calls this object as window.AndroidApp; onDestroy removes it
        // under the same name.
        webView.addJavascriptInterface(CartBridge(), "AndroidApp")
        webView.webViewClient = ShopWebViewClient()
        webView.webChromeClient = ShopChromeClient()
        // Every download the WebView offers goes through the permission check in startDownload.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            startDownload(url, userAgent, contentDisposition, mimeType)
        }

        binding.swipeRefresh.setColorSchemeColors(
            ContextCompat.getColor(this, R.color.brand),
            ContextCompat.getColor(this, R.color.accent)
        )
        // Pull-to-refresh starts only when the page is scrolled to the top; a positive scrollY
        // reports that the content can still scroll up.
        binding.swipeRefresh.setOnChildScrollUpCallback { _, _ -> webView.scrollY > 0 }
        // The error flag is cleared before the reload so the new load starts from a clean state.
        binding.swipeRefresh.setOnRefreshListener {
            pageHadError = false
            webView.reload()
        }
    }

    /**
     * Each tab loads a fixed page under the configured base URL; an unknown item id returns false,
     * so the selection stays unchanged.
     */
    private fun setupBottomNavigation() {
        binding.bottomNav.setOnItemSelectedListener { item ->
            val url = when (item.itemId) {
                R.id.nav_home -> AppConfig.baseUrl(this)
                R.id.nav_shop -> AppConfig.page(this, "products.php")
                R.id.nav_cart -> AppConfig.page(this, "cart.php")
                R.id.nav_orders -> AppConfig.page(this, "orders.php")
                R.id.nav_account -> AppConfig.page(this, "account.php")
                else -> null
            } ?: return@setOnItemSelectedListener false

            // The offline view is hidden before loading, so the user sees the new page load
            // instead of the old error.
            pageHadError = false
            binding.offlineView.isGone = true
            binding.webView.loadUrl(url)
            true
        }
        enableServerDialogShortcut()
    }

    // Long press on the account tab opens the server dialog.
    private fun enableServerDialogShortcut() {
        binding.bottomNav.findViewById<View>(R.id.nav_account)?.setOnLongClickListener {
            showServerDialog()
            true
        }
    }

    private fun setupOfflineActions() {
        binding.retryButton.setOnClickListener {
            pageHadError = false
            binding.offlineView.isGone = true
            // When the WebView has no URL yet, reload would have nothing to load, so the start
            // page is loaded again instead.
            if (binding.webView.url.isNullOrBlank()) loadInitialPage() else binding.webView.reload()
        }
        // The button starts hidden but keeps its listener; the long press on the account tab still
        // opens the same dialog.
        binding.serverSettingsButton.isGone = true
        binding.serverSettingsButton.setOnClickListener { showServerDialog() }
    }

    private fun setupBackNavigation() {
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // WebView history comes first; the exit hint appears only when there is no
                    // page to go back to.
                    if (binding.webView.canGoBack()) {
                        binding.webView.goBack()
                    } else if (doubleBackToExit) {
                        finish()
                    } else {
                        doubleBackToExit = true
                        toast(getString(R.string.exit_hint))
                        // After 2200 ms the flag resets, so a second back press later than that
                        // shows the hint again.
                        mainHandler.postDelayed({ doubleBackToExit = false }, 2200)
                    }
                }
            }
        )
    }

    /**
     * Saved colors are used only if all four are non-zero; one missing value, or a stored color of
     * exactly 0, falls back to the four resource colors.
     */
    private fun applyInitialTheme() {
        val prefs = getSharedPreferences("", MODE_PRIVATE)
        val brand = prefs.getInt("primary", 0)
        val accent = prefs.getInt("accent", 0)
        val soft = prefs.getInt("soft", 0)
        val dark = prefs.getInt("dark", 0)
        if (brand != 0 && accent != 0 && soft != 0 && dark != 0) {
            applyThemeColors(brand, accent, soft, dark)
        } else {
            applyThemeColors(
                ContextCompat.getColor(this, R.color.brand),
                ContextCompat.getColor(this, R.color.accent),
                ContextCompat.getColor(this, R.color.brand_soft),
                ContextCompat.getColor(this, R.color.brand_dark)
            )
        }
    }

    /**
     * Called from onCreate and from every onResume; onCreate followed by onResume a moment later
     * makes only one request, because the second call comes within 60 000 ms.
     */
    private fun loadRemoteTheme() {
        val now = System.currentTimeMillis()
        if (now - lastThemeFetch < 60_000) return
        lastThemeFetch = now

        // The network call runs on a plain thread; only the preference write and the posted UI
        // update leave it.
        Thread {
            try {
                val connection = (URL(AppConfig.baseUrl(this) + "app-theme.php").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 6000
                    readTimeout = 6000
                    requestMethod = "GET"
                    useCaches = false
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Cache-Control", "no-cache")
                    setRequestProperty("User-Agent", "TelviLiaApp/${BuildConfig.VERSION_NAME}")
                }
                // The connection is closed even if reading fails; the exception then goes to the
                // outer catch, which keeps the current colors.
                val body = try {
                    connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                } finally {
                    connection.disconnect()
                }
                val json = JSONObject(body)
                val brand = parseThemeColor(json.optString("primary"))
                val accent = parseThemeColor(json.optString("accent"))
                // A missing or bad soft color falls back to the resource color, and a missing dark
                // color falls back to primary, so a reply with only primary and accent is still
                // applied.
                val soft = parseThemeColor(json.optString("soft")) ?: ContextCompat.getColor(this, R.color.brand_soft)
                val dark = parseThemeColor(json.optString("dark")) ?: brand
                // Primary and accent must both parse; otherwise nothing is saved or applied.
                if (brand != null && accent != null && dark != null) {
                    getSharedPreferences("", MODE_PRIVATE).edit()
                        .putInt("primary", brand)
                        .putInt("accent", accent)
                        .putInt("soft", soft)
                        .putInt("dark", dark)
                        .apply()
                    // The new colors are saved before they are shown, so the next cold start uses
                    // them in applyInitialTheme.
                    mainHandler.post {
                        // The activity may have finished while the request was running; touching
                        // its views then is skipped.
                        if (!isFinishing && !isDestroyed) {
                            applyThemeColors(brand, accent, soft, dark)
                        }
                    }
                }
            } catch (_: Exception) {
                // رنگ پیش‌فرض یا آخرین رنگ ذخیره‌شده باقی می‌ماند.
            }
        }.start()
    }

    /**
     * Only a hash followed by exactly 6 or 8 hex digits is accepted, for example #1A2B3C or
     * #801A2B3C with alpha; #FFF, a missing key or other text gives null.
     */
    private fun parseThemeColor(raw: String?): Int? {
        val value = raw?.trim().orEmpty()
        if (!Regex("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})").matches(value)) return null
        return try { Color.parseColor(value) } catch (_: Exception) { null }
    }

    /**
     * Stores the colors for later use and tints the system bars and each themed view; it must run
     * on the main thread.
     */
    private fun applyThemeColors(brand: Int, accent: Int, soft: Int, dark: Int) {
        themeBrand = brand
        themeAccent = accent
        themeSoft = soft
        themeDark = dark

        window.statusBarColor = dark
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window.navigationBarColor = Color.WHITE
        } else {
            window.navigationBarColor = dark
        }

        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = true

        val inactive = ContextCompat.getColor(this, R.color.muted)
        // Checked tabs use the brand color; the empty state set matches everything else, so
        // unchecked tabs use the muted color.
        val colors = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(brand, inactive)
        )
        binding.bottomNav.itemIconTintList = colors
        binding.bottomNav.itemTextColor = colors
        binding.bottomNav.itemRippleColor = ColorStateList.valueOf(soft)
        // Any error from the indicator color is swallowed, so the tinting steps after it still
        // run.
        try {
            binding.bottomNav.itemActiveIndicatorColor = ColorStateList.valueOf(soft)
        } catch (_: Throwable) {}
        binding.swipeRefresh.setColorSchemeColors(brand, accent)
        binding.pageProgress.progressTintList = ColorStateList.valueOf(brand)
        binding.pageProgress.progressBackgroundTintList = ColorStateList.valueOf(soft)
        binding.offlineIcon.imageTintList = ColorStateList.valueOf(brand)
        binding.retryButton.backgroundTintList = ColorStateList.valueOf(brand)
        binding.serverSettingsButton.setTextColor(brand)
    }

    /**
     * Offers the current base URL for editing; AppConfig.saveBaseUrl decides whether the text is
     * valid and stores it.
     */
    private fun showServerDialog() {
        val input = EditText(this).apply {
            setText(AppConfig.baseUrl(this@MainActivity))
            setSelection(text.length)
            setSingleLine(true)
            hint = "https://shop.example/"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
        val container = FrameLayout(this).apply {
            setPadding(48, 12, 48, 0)
            addView(input, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.server_dialog_title)
            .setMessage(R.string.server_dialog_message)
            .setView(container)
            .setPositiveButton(R.string.save) { _, _ ->
                if (AppConfig.saveBaseUrl(this, input.text.toString())) {
                    // On success the error state and WebView history are cleared before the new
                    // base URL loads; if the text is rejected, only a toast appears and nothing
                    // changes.
                    hideKeyboard(input)
                    pageHadError = false
                    binding.offlineView.isGone = true
                    binding.webView.clearHistory()
                    binding.webView.loadUrl(AppConfig.baseUrl(this))
                } else {
                    toast(getString(R.string.invalid_url))
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun hideKeyboard(view: EditText) {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Stops both loading indicators so they do not run behind the error view.
     */
    private fun showOffline() {
        binding.pageProgress.isGone = true
        binding.swipeRefresh.isRefreshing = false
        binding.offlineView.isVisible = true
    }

    /**
     * Matches the checked tab to pages reached through links rather than through the tab bar;
     * unknown paths leave the selection as it is.
     */
    private fun syncSelectedTab(url: String?) {
        val tabId = tabForPath(pathOf(url)) ?: return
        val item = binding.bottomNav.menu.findItem(tabId) ?: return
        // Only the menu item's checked state changes here; no page is loaded.
        if (!item.isChecked) {
            item.isChecked = true
        }
    }

    /**
     * Compares by prefix, so query strings and similar pages map to one tab: checkout.php goes to
     * the cart tab and search.php to the shop tab; an empty path or index.php goes to home.
     */
    private fun tabForPath(path: String): Int? = when {
        path.isEmpty() || path == "index.php" -> R.id.nav_home
        path.startsWith("products.php") || path.startsWith("product.php") || path.startsWith("search") -> R.id.nav_shop
        path.startsWith("cart.php") || path.startsWith("checkout.php") -> R.id.nav_cart
        path.startsWith("orders.php") || path.startsWith("order.php") -> R.id.nav_orders
        path.startsWith("account.php") || path.startsWith("login.php") || path.startsWith("register.php") ||
            path.startsWith("favorites.php") || path.startsWith("later.php") || path.startsWith("wallet.php") ||
            path.startsWith("sms-login.php") -> R.id.nav_account
        else -> null
    }

    // Path of the URL relative to the configured base URL path.
    private fun pathOf(url: String?): String {
        // A null, blank or unparsable URL gives an empty path, which tabForPath treats as home.
        if (url.isNullOrBlank()) return ""
        return try {
            val uri = Uri.parse(url)
            val basePath = (Uri.parse(AppConfig.baseUrl(this)).path ?: "").trimEnd(*charArrayOf())
            val path = uri.path ?: ""
            (if (basePath.isNotEmpty() && path.startsWith(basePath)) path.removePrefix(basePath) else path)
                .trimStart(*charArrayOf())
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Compares lower-cased hosts and also accepts subdomains: with base host shop.example,
     * m.shop.example is internal and othershop.example is not, because it lacks the dot before the
     * base.
     */
    private fun isInternalHost(host: String): Boolean {
        val baseHost = Uri.parse(AppConfig.baseUrl(this)).host ?: ""
        // An empty base host or an empty host never counts as internal.
        if (baseHost.isBlank() || host.isBlank()) return false
        val normalizedHost = host.lowercase(Locale.ROOT).removePrefix("")
        val normalizedBase = baseHost.lowercase(Locale.ROOT).removePrefix("")
        return normalizedHost == normalizedBase || normalizedHost.endsWith(".$normalizedBase")
    }

    /**
     * Only http or https URLs on an internal host count; intent:, tel: or a missing scheme all
     * return false.
     */
    private fun isInternalHttpUrl(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        return (scheme == "http" || scheme == "https") && isInternalHost(uri.host ?: "")
    }

    private fun isSocialHost(host: String): Boolean {
        val normalized = host.lowercase(Locale.ROOT).removePrefix("")
        // Uses the same rule as isInternalHost, exact host or subdomain after a dot, over every
        // entry in the set.
        return socialHosts.any { normalized == it || normalized.endsWith(".$it") }
    }

    /**
     * Hands links to other apps; any failure to start them ends in a fallback URL or a toast, so
     * it never throws.
     */
    private fun openExternal(uri: Uri) {
        try {
            // intent: URIs are parsed into a full Intent; every other scheme becomes a plain VIEW
            // intent on the URI.
            val intent = if (uri.scheme.equals("intent", ignoreCase = true)) {
                Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).apply {
                    // Links from web content may only reach browsable activities.
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    // With the explicit component and selector cleared, the system picks the
                    // target from action, data and category alone.
                    component = null
                    selector = null
                }
            } else {
                Intent(Intent.ACTION_VIEW, uri)
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (_: Exception) {
            // When an intent: link cannot be opened, its browser_fallback_url extra is tried next;
            // other schemes have no fallback.
            val fallback = if (uri.scheme.equals("intent", ignoreCase = true)) {
                try {
                    Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME).getStringExtra("browser_fallback_url")
                } catch (_: Exception) {
                    null
                }
            } else {
                null
            }
            if (!fallback.isNullOrBlank()) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fallback)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    return
                } catch (_: Exception) {}
            }
            // Reached when no fallback exists or the fallback cannot be opened either.
            toast(getString(R.string.link_error))
        }
    }

    /**
     * Below API 29, saving to the public Downloads folder needs the write-storage permission, so
     * the download waits in pendingDownload until the permission result comes back.
     */
    private fun startDownload(url: String, userAgent: String?, contentDisposition: String?, mimeType: String?) {
        val action = { enqueueDownload(url, userAgent, contentDisposition, mimeType) }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
        ) {
            // Keeps only this latest request; the permission callback runs it or drops it.
            pendingDownload = action
            storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            action()
        }
    }

    private fun enqueueDownload(url: String, userAgent: String?, contentDisposition: String?, mimeType: String?) {
        try {
            // The file name comes from the URL, the Content-Disposition header and the MIME type,
            // and is used both as the title and as the target file.
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            val request = DownloadManager.Request(Uri.parse(url))
            request.setTitle(fileName)
            request.setDescription(getString(R.string.app_name))
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            request.setAllowedOverMetered(true)
            request.setAllowedOverRoaming(true)
            // Passing on the WebView's cookies lets downloads that need a login use the same
            // session as the page.
            CookieManager.getInstance().getCookie(url)?.let { request.addRequestHeader("Cookie", it) }
            if (!userAgent.isNullOrBlank()) {
                request.addRequestHeader("User-Agent", userAgent)
            }
            if (!mimeType.isNullOrBlank()) {
                request.setMimeType(mimeType)
            }
            (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            toast(getString(R.string.download_started))
        } catch (_: Exception) {
            toast(getString(R.string.download_failed))
        }
    }

    // Reports the page's cart counter to the native badge.
    private fun injectAppBridge() {
        // Runs after every page load; a global flag in the page makes repeat injections only
        // report again instead of adding listeners twice. The counter text goes through a
        // digit-mapping helper, non-digits are stripped, and the number is sent to setCartCount.
        // Changes to the counter element are reported with a 120 ms debounce, and extra reports
        // follow at 500 ms and 1800 ms.
        binding.webView.evaluateJavascript(
            "(function () {\n  if (window.__kiyanAppBridge) { window.__kiyanAppBridge.report(); return; }\n  function toEnglishDigits(value) {\n    var fa = '\u06f0\u06f1\u06f2\u06f3\u06f4\u06f5\u06f6\u06f7\u06f8\u06f9';\n    var ar = '\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669';\n    return String(value || '')\n      .replace(/[\u06f0-\u06f9]/g, function (d) { return String(fa.indexOf(d)); })\n      .replace(/[\u0660-\u0669]/g, function (d) { return String(ar.indexOf(d)); });\n  }\n  function report() {\n    try {\n      var el = document.getElementById('cartCount');\n      if (!el || !window.AndroidApp) return;\n      var count = parseInt(toEnglishDigits(el.textContent || '0').replace(/[^0-9]/g, ''), 10);\n      if (!isNaN(count)) window.AndroidApp.setCartCount(count);\n    } catch (e) {}\n  }\n  var timer = null;\n  function schedule() { clearTimeout(timer); timer = setTimeout(report, 120); }\n  window.__kiyanAppBridge = { report: report };\n  document.addEventListener('DOMContentLoaded', report);\n  window.addEventListener('load', report);\n  var el = document.getElementById('cartCount');\n  if (el && window.MutationObserver) {\n    new MutationObserver(schedule).observe(el, { childList: true, characterData: true, subtree: true });\n  }\n  setTimeout(report, 500);\n  setTimeout(report, 1800);\n})();",
            null
        )
    }

    private fun updateCartBadge(count: Int) {
        // Zero or a negative count removes the badge entirely instead of showing 0.
        if (count <= 0) {
            binding.bottomNav.removeBadge(R.id.nav_cart)
            return
        }
        val badge = binding.bottomNav.getOrCreateBadge(R.id.nav_cart)
        badge.setVisible(true)
        badge.setNumber(count)
        // With at most three characters, a count such as 150 shows as 99+.
        badge.setMaxCharacterCount(3)
        // The accent is still 0 only if no theme has been applied yet; the resource accent is used
        // then.
        badge.setBackgroundColor(if (themeAccent == 0) ContextCompat.getColor(this, R.color.accent) else themeAccent)
        badge.setBadgeTextColor(ContextCompat.getColor(this, R.color.white))
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onResume() {
        super.onResume()
        binding.webView.onResume()
        // Lets a theme change on the server show up when the user comes back, limited by the
        // one-minute throttle.
        loadRemoteTheme()
    }

    override fun onPause() {
        binding.webView.onPause()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The WebView's own back and forward list is saved so onCreate can restore it after the
        // activity is recreated.
        binding.webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        // The bridge is removed and the page is blanked before destroy, so no script can reach the
        // activity while it is going away.
        binding.webView.removeJavascriptInterface("AndroidApp")
        binding.webView.stopLoading()
        binding.webView.loadUrl("about:blank")
        binding.webView.destroy()
        super.onDestroy()
    }

    private inner class ShopWebViewClient : WebViewClient() {
        /**
         * Returning false lets the WebView load the URL itself; true means the app handled the
         * link or ignored it.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val uri = request.url
            val scheme = uri.scheme?.lowercase().orEmpty()
            if (scheme == "http" || scheme == "https") {
                val host = uri.host.orEmpty()
                return when {
                    // Internal pages and unknown web hosts both stay in the WebView; only social
                    // hosts open outside.
                    isInternalHost(host) -> false
                    isSocialHost(host) -> { openExternal(uri); true }
                    else -> false
                }
            }
            // blob, data, about and javascript navigations are blocked and dropped; any other
            // scheme, such as tel, mailto or intent, goes to openExternal.
            return when (scheme) {
                "blob", "data", "about", "javascript" -> true
                else -> { openExternal(uri); true }
            }
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // A new load starts without an error; an error arriving before onPageFinished sets the
            // flag again.
            pageHadError = false
            binding.pageProgress.isVisible = true
            // A small starting value shows the bar moving before the first progress callback
            // arrives.
            binding.pageProgress.progress = 5
            binding.swipeRefresh.isRefreshing = false
        }

        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            binding.pageProgress.isGone = true
            binding.swipeRefresh.isRefreshing = false
            // After a failed main-frame load the offline view stays up even though the WebView
            // reports the page as finished.
            if (!pageHadError) binding.offlineView.isGone = true
            injectAppBridge()
            // Runs on every finished load, so the tab follows links and back navigation too.
            syncSelectedTab(url)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
            // Errors from images, scripts or other subresources do not switch to the offline view.
            if (request.isForMainFrame) {
                pageHadError = true
                showOffline()
            }
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            super.onReceivedHttpError(view, request, errorResponse)
            // Only main-frame 5xx replies count as offline; a 404 page, for example, is shown as
            // the server sent it.
            if (request.isForMainFrame && errorResponse.statusCode >= 500) {
                pageHadError = true
                showOffline()
            }
        }
    }

    private inner class ShopChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            // The bar hides once progress reaches 100 and reappears for the next load.
            binding.pageProgress.isVisible = newProgress < 100
            binding.pageProgress.progress = newProgress
        }

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            // An unanswered earlier request is cancelled with null before the new callback is
            // stored.
            this@MainActivity.filePathCallback?.onReceiveValue(null)
            this@MainActivity.filePathCallback = filePathCallback
            // If the WebView's own intent cannot be built, a generic picker for any openable file
            // is used instead.
            val intent = try {
                fileChooserParams.createIntent()
            } catch (_: Exception) {
                Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                }
            }
            // Multiple selection is also requested on the fallback intent, which would not have it
            // otherwise.
            if (fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            }
            return try {
                fileChooserLauncher.launch(Intent.createChooser(intent, getString(R.string.file_chooser_title)))
                true
            } catch (_: Exception) {
                // If the chooser cannot start, the callback is answered at once and false is
                // returned.
                this@MainActivity.filePathCallback = null
                filePathCallback.onReceiveValue(null)
                toast(getString(R.string.file_chooser_title))
                false
            }
        }
    }

    /**
     * Methods marked with JavascriptInterface are called on a WebView thread, not the main thread,
     * so the badge update is posted to the UI thread.
     */
    inner class CartBridge {
        @JavascriptInterface
        fun setCartCount(count: Int) {
            runOnUiThread { updateCartBadge(count) }
        }
    }

}
