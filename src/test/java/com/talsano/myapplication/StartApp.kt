/*
 * Boots the app under Robolectric as a launcher would and records what appears. The PIN is stored,
 * the manifest's launcher activity is built and reported, and if keys were given they are pressed
 * through ComposeUi and reported again. Each report first switches to any activity the current one
 * started, then saves a numbered PNG and prints what shows.
 */
package com.talsano.myapplication

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app in Robolectric from its manifest's launcher activity (README: "Start").
 * -Dstart.pin: the real PIN to set first (default 1234; empty = none).
 * -Dstart.keys: calculator keys to press, e.g. "1234=". Each screen shown is saved as
 * target/start-N.png, and the activity (and page) that shows is printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {

    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Stored before the activity is built, so the lifecycle that setup() runs already sees
        // this PIN.
        ConfigManager(app).sosRealPin = System.getProperty("start.pin", "1234")
        // The !! fails the run at once if the manifest declares no launcher activity.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity = Robolectric.buildActivity(
            Class.forName(launcher.component!!.className) as Class<Activity>, launcher).setup().get()
        var shown = 0
        fun report() {
            // nextStartedActivity takes the queued intent off the shadow's queue, so each started
            // activity is followed once.
            val started = shadowOf(activity).nextStartedActivity
            if (started != null) activity = Robolectric.buildActivity(
                Class.forName(started.component!!.className) as Class<Activity>, started).setup().get()
            // The counter is incremented before use, so files number from 1: start-1.png, then
            // start-2.png.
            val png = File("target/start-${++shown}.png")
            screenshot(activity, png)
            // Only MainActivity reports a page; for any other activity the suffix stays empty.
            val page = (activity as? MainActivity)?.let { " page ${shadowOf(it.webView).lastLoadedUrl}" } ?: ""
            println("START: ${activity.javaClass.simpleName} shows$page (screen saved to $png)")
        }
        report()
        val keys = System.getProperty("start.keys", "")
        if (keys.isNotEmpty()) {
            // Each character is its own key: "1234=" presses "1", "2", "3", "4", "=".
            ComposeUi(activity).press(*keys.map { it.toString() }.toTypedArray())
            report()
        }
    }

    private fun screenshot(activity: Activity, file: File) {
        val ui = ComposeUi(activity)
        ui.settle()
        val decor = activity.window.decorView
        // Width and height are at least 1, because createBitmap rejects a zero size and a decor
        // view that has not been laid out measures 0.
        val bmp = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        // The copy completes through the main looper, so the second settle lets it finish before
        // the bitmap is written.
        PixelCopy.request(activity.window, bmp, {}, Handler(Looper.getMainLooper()))
        ui.settle()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
