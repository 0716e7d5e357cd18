/*
 * Keeps the shop base address in private preferences, falling back to BuildConfig.SITE_URL, and
 * builds page URLs by appending a path to it.
 */
package ir.telvilia.app

import android.content.Context
import android.net.Uri
import java.util.Locale

// The shop's base address: the one saved from the server dialog, else BuildConfig.SITE_URL.
object AppConfig {
    private const val PREFS = "app_config"
    private const val KEY_BASE_URL = "base_url"

    fun baseUrl(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_BASE_URL, null) ?: BuildConfig.SITE_URL

    fun page(context: Context, path: String): String = baseUrl(context) + path

    fun saveBaseUrl(context: Context, text: String): Boolean {
        val url = text.trim()
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        if ((scheme != "http" && scheme != "https") || uri.host.isNullOrBlank()) return false
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_BASE_URL, url.removeSuffix("/") + "/")
            .apply()
        return true
    }
}
