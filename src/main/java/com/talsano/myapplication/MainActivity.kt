package com.talsano.myapplication

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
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

    /** Runs a job of the bridge off the UI thread, for as long as the activity lives. */
    private fun io(job: suspend CoroutineScope.() -> Unit) {
        lifecycleScope.launch(Dispatchers.IO, block = job)
    }

    /** The JavaScript bridge: the page calls these methods as `Android.<name>(...)`. */
    inner class ExergyKinesisBridge {
        private val activity get() = this@MainActivity

        @JavascriptInterface fun saveToNodeBook(nodeId: String, alias: String) = io { saveToNodeBook(activity, nodeId, alias) }

        @JavascriptInterface fun loadNodeBook() = io { loadNodeBook(activity) }

        @JavascriptInterface fun deleteFromNodeBook(nodeId: String) = io { deleteFromNodeBook(activity, nodeId) }

        @JavascriptInterface fun loadJobHistory() = io { loadJobHistory(activity) }

        /** The newest call log rows, as a JSON array. */
        @JavascriptInterface fun getCallLogEntries(): String = runBlocking(Dispatchers.IO) {
            JSONArray(GetCallLogEntriesCoroutine(activity)().map {
                JSONObject().put("id", it.id).put("peerNodeId", it.peerNodeId).put("peerAlias", it.peerAlias)
                    .put("direction", it.direction).put("startMs", it.startMs).put("durationMs", it.durationMs)
                    .put("hadVideo", it.hadVideo).put("wasDropped", it.wasDropped)
            }).toString()
        }
    }
}
