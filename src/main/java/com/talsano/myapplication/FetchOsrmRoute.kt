/*
 * Fetches a route with up to two alternatives and passes the result to the page through a single
 * JavaScript callback, _navOsrmCallback, on the main thread. Success sends the raw JSON and any
 * failure sends a string starting with "ERROR:", so the page has to check that prefix before
 * parsing.
 */
package com.talsano.myapplication

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Requests a driving route with alternatives and hands the raw JSON (or an "ERROR:" message) to the page.
internal suspend fun fetchOsrmRoute(activity: MainActivity, originLon: Double, originLat: Double, destLon: Double, destLat: Double) {
    try {
        // Unlike the reroute request, this one asks for alternatives=2 and allows longer timeouts.
        val url = URL(activity.configManager.outsideUrl("https://nav.route-server.example/route/v1/driving/$originLon,$originLat;$destLon,$destLat?overview=full&steps=true&geometries=geojson&alternatives=2"))
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 15000
        val code = conn.responseCode
        if (code != 200) {
            withContext(Dispatchers.Main) {
                activity.callJs("_navOsrmCallback", "ERROR:HTTP ${conn.responseCode}")
            }
            return
        }
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        withContext(Dispatchers.Main) {
            activity.callJs("_navOsrmCallback", body)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            // When e.message is null, the string template yields "ERROR:null".
            activity.callJs("_navOsrmCallback", "ERROR:${e.message}")
        }
    }
}
