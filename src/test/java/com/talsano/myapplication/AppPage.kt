package com.talsano.myapplication

import android.content.Intent
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * MainActivity as the page sees it: its bridge, and every call the app makes on the page
 * (the WebView is swapped for one that records evaluateJavascript).
 */
class AppPage(intent: Intent? = null) {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    private val pageView = activity.webView
    val bridge = shadowOf(pageView).getJavascriptInterface("Android") as MainActivity.ExergyKinesisBridge
    val calls = CopyOnWriteArrayList<String>()
    private var seen = 0

    init {
        activity.webView = object : WebView(activity) {
            override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
                calls += script
            }
        }
    }

    /** The page has loaded, as the WebView would report it. */
    fun pageLoaded() = shadowOf(pageView).webViewClient.onPageFinished(pageView, MainActivity.PAGE_URL)

    /** Waits for the next page log line that [match]es and returns it. */
    fun awaitLog(match: (String) -> Boolean): String {
        while (true) await("onLog").getString(0).let { if (match(it)) return it }
    }

    /** Waits for the next call of the page function [fn] and returns its arguments. */
    fun await(fn: String, timeoutMs: Long = 10_000): JSONArray {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            for (i in seen until calls.size) {
                val js = calls[i]
                if (js.startsWith("$fn(")) {
                    seen = i + 1
                    return JSONArray("[" + js.removePrefix("$fn(").removeSuffix(");") + "]")
                }
            }
            Thread.sleep(10)
        }
        throw AssertionError("no call of $fn; calls: $calls")
    }
}
