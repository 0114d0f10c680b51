/*
 * Posts one query and response, tagged with a device fingerprint, as JSON to an ingest endpoint
 * resolved through configManager.outsideUrl; every failure, including a four-second timeout, is
 * silently swallowed.
 */
package com.talsano.myapplication

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

fun MainActivity.ingestVanguardExchange(fingerprint: String, query: String, response: String) {
    try {
        val conn = URL(configManager.outsideUrl("https://portal.vendor.example/api/xlmp/vanguard/ingest")).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.connectTimeout = 4_000
        conn.readTimeout = 4_000
        conn.doOutput = true
        // JSONObject.quote escapes and wraps each value, so the hand-built body stays valid JSON.
        val body = """{"fingerprint":${JSONObject.quote(fingerprint)},"query":${JSONObject.quote(query)},"response":${JSONObject.quote(response)}}"""
        conn.outputStream.write(body.toByteArray())
        // Reading the response code makes the request actually go out and waits for the reply; the
        // value is discarded.
        conn.responseCode
    } catch (_: Exception) {}
}
