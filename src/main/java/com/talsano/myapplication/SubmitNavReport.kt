/*
 * Posts a hazard report as JSON to the aggregator's drops endpoint and passes the outcome to the
 * main thread. The status code goes to reportNavResult, and any exception, such as a connect or
 * read timeout, goes to reportNavError.
 */
package com.talsano.myapplication

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** POSTs a navigation hazard report to the aggregator; raw IPs use HTTP, hostnames HTTPS */
suspend fun MainActivity.submitNavReport(type: String, label: String, lat: Double, lon: Double) {
    try {
        val aggIp = configManager.getAggregatorIp()
        // An empty configured address falls back to the default hostname.
        val base  = aggIp.ifEmpty { "explorer-api.example" }
        val url   = URL(configManager.hostUrl(base, "/api/v1/drops"))
        val conn  = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; setRequestProperty("Content-Type", "application/json")
            connectTimeout = 8000; readTimeout = 10000; doOutput = true
        }
        // quote escapes the user-supplied text, so quotes or backslashes in it keep the JSON
        // valid.
        val body = """{"lat":$lat,"lon":$lon,"type":"NAV_HAZARD","category":${JSONObject.quote(type)},"content":${JSONObject.quote(label)},"preview":${JSONObject.quote(label)}}"""
        conn.outputStream.use { it.write(body.toByteArray()) }
        // Reading responseCode sends the request, after the body has been written and its stream
        // closed.
        val code = conn.responseCode
        conn.disconnect()
        withContext(Dispatchers.Main) { reportNavResult(code) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { reportNavError() }
    }
}
