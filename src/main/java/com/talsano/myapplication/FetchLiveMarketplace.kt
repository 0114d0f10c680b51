/*
 * Fetches nearby jobs from the marketplace aggregator and passes the raw response body to
 * MainActivity on the main thread. Failures never propagate: a non-200 status delivers an empty
 * JSON array, and any exception delivers its message prefixed with "ERROR:".
 */
package com.talsano.myapplication

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchLiveMarketplace(activity: MainActivity) {
    try {
        val mgr  = activity.configManager
        // An empty aggregatorIp falls back to the default host.
        val base = mgr.aggregatorIp.ifEmpty { "explorer-api.marketplace.example" }
        // A bare numeric IP host is reached over plain HTTP, named hosts over HTTPS
        val url  = URL(mgr.hostUrl(base, "/api/v1/jobs/nearby"))
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout    = 10_000
        // Reading responseCode opens the connection, so timeouts and network errors surface here.
        if (conn.responseCode == 200) {
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            withContext(Dispatchers.Main) { activity.deliverMarketplaceData(body) }
        } else {
            withContext(Dispatchers.Main) { activity.deliverMarketplaceData("[]") }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { activity.deliverMarketplaceData("ERROR:${e.message}") }
    }
}
