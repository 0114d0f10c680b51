/*
 * Fetches a route between two coordinate pairs over HTTP and hands the result to one of three
 * reply functions on the main thread: the body on success, the error reply on a non-200 status, or
 * the failure reply on any exception.
 */
package com.talsano.myapplication

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Requests a new driving route from the OSRM server and reports the outcome on the main thread.
internal suspend fun fetchOsrmReroute(activity: MainActivity, originLon: Double, originLat: Double, destLon: Double, destLat: Double) {
    try {
        // OSRM takes longitude before latitude in each point, so the argument order here must
        // match the parameters.
        val url = URL(activity.configManager.outsideUrl("https://nav.route-server.example/route/v1/driving/$originLon,$originLat;$destLon,$destLat?overview=full&steps=true&geometries=geojson"))
        val conn = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout = 10000
        val code = conn.responseCode
        if (code != 200) {
            withContext(Dispatchers.Main) { replyOsrmRerouteError(activity) }
            return
        }
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        withContext(Dispatchers.Main) { replyOsrmReroute(activity, body) }
    } catch (e: Exception) {
        // Timeouts, bad URLs and read errors all end here, not in the HTTP error reply.
        withContext(Dispatchers.Main) { replyOsrmRerouteFailure(activity) }
    }
}
