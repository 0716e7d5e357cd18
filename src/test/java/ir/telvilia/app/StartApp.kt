/*
 * Launches MainActivity once under Robolectric, waits for any fetched theme colour to be saved,
 * then prints the loaded URL, checked tab and its colour and renders the window to a PNG. The
 * optional shop.url system property is saved through AppConfig before launch, so that address is
 * used.
 */
package ir.telvilia.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.webkit.WebView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// The start command (see README): Robolectric plays the Android host and launches the app as the
// launcher does, against the server address given by -Dshop.url. Not a test: it asserts nothing.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // An invalid address is ignored by saveBaseUrl, leaving the earlier or build-time address.
        System.getProperty("shop.url")?.let { AppConfig.saveBaseUrl(app, it) }
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        val prefs = app.getSharedPreferences("", 0)
        // Waits up to about five seconds (100 times 50 ms) for the saved primary colour; if none
        // arrives the launch continues with the default colours.
        for (i in 0 until 100) if (!prefs.contains("primary")) Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()

        val nav = activity.requireViewById<BottomNavigationView>(R.id.bottomNav)
        val checked = nav.itemIconTintList!!.getColorForState(intArrayOf(android.R.attr.state_checked), 0)
        println("Loaded URL: " + shadowOf(activity.requireViewById<WebView>(R.id.webView)).lastLoadedUrl)
        println("Checked tab: " + nav.menu.findItem(nav.selectedItemId).title)
        // Printed as eight hex digits including alpha, for example #FF112233.
        println("Checked tab colour: " + String.format("#%08X", checked))

        val window = activity.window.decorView
        // The bitmap takes the decor view's measured size, so it covers the whole window.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        // The path is relative to the working directory; the file is overwritten on each run.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: target/start.png")
    }
}
