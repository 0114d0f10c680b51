package com.talsano.myapplication

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.testAggregatorConnection(ip: String) {
    try {
        // A raw IP (e.g. a dev node) over http, a hostname over HTTPS
        val url = URL(configManager.hostUrl(ip, "/api/v1/jobs/nearby"))
        // The timing covers connecting plus waiting for the status line, because responseCode
        // blocks until it arrives.
        val start = System.currentTimeMillis()
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        val code = conn.responseCode
        val latency = System.currentTimeMillis() - start
        // evaluateJavascript must run on the main thread.
        withContext(Dispatchers.Main) {
            webView.evaluateJavascript("onConnectionTestResult(true, $latency, $code);", null)
        }
    } catch (e: Exception) {
        // Report the failed connection to the page
        callJs("onConnectionTestResult", false, -1, 0, e.message ?: "")
    }
}
