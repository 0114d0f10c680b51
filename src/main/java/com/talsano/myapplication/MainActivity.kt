package com.talsano.myapplication

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import org.json.JSONObject

/**
 * The app behind the calculator: its page (assets/index.html) in a WebView, with the
 * JavaScript bridge [ExergyKinesisBridge] added to it as `Android`.
 */
class MainActivity : ComponentActivity() {

    companion object {
        const val TAG = "MainActivity"
        const val PAGE_URL = "file:///android_asset/index.html"
    }

    lateinit var configManager: ConfigManager
    lateinit var webView: WebView
    @Volatile var webViewReady = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configManager = ConfigManager(this)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.addJavascriptInterface(ExergyKinesisBridge(), "Android")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                webViewReady = true
                handOnIntent(intent)
            }
        }
        setContentView(webView)
        webView.loadUrl(PAGE_URL)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (webViewReady) handOnIntent(intent)
    }

    /** Hands the calculator's `duress_mode` extra on to the page. */
    private fun handOnIntent(intent: Intent?) {
        callJs("setDuressMode", intent?.getBooleanExtra("duress_mode", false) ?: false)
    }

    /**
     * Calls the page's function [fn] with [args]: strings JSON-quoted, numbers, booleans and
     * null written raw. Safe from any thread: the call is posted to the UI thread.
     */
    fun callJs(fn: String, vararg args: Any?) {
        val js = args.joinToString(",", "$fn(", ");") {
            when (it) {
                null, is Number, is Boolean -> it.toString()
                else -> JSONObject.quote(it.toString())
            }
        }
        runOnUiThread { webView.evaluateJavascript(js, null) }
    }

    /** Writes [msg] to the log and to the page's log view. Safe from any thread. */
    fun sendToLog(msg: String) {
        Log.i(TAG, msg)
        callJs("onLog", msg)
    }

    /** The JavaScript bridge: the page calls these methods as `Android.<name>(...)`. */
    inner class ExergyKinesisBridge
}
