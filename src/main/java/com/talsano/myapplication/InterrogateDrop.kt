/*
 * Fetches a drop's message and optional attachment over HTTP, sending the device's current
 * latitude and longitude, then passes them to the JavaScript callback on the main thread. A
 * non-200 reply becomes a bracketed proximity notice with no attachment. Any exception is only
 * logged, so no callback fires.
 */
package com.talsano.myapplication

import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun interrogateDrop(activity: MainActivity, dropId: String) {
    try {
        val cfg = activity.configManager
        val host = cfg.aggregatorIp.ifEmpty { "explorer-api.dropmesh.example" }
        val enc = URLEncoder.encode(dropId, "UTF-8")
        // The drop ID is URL-encoded but the coordinates go in unencoded, and the whole URL passes
        // through outsideUrl before it is opened.
        val conn = (URL(cfg.outsideUrl("https://$host/api/v1/drops/read?drop_id=$enc&lat=${activity.currentLat}&lon=${activity.currentLon}")).openConnection() as java.net.HttpURLConnection)
        conn.connectTimeout = 10_000
        conn.readTimeout = 15_000
        val code = conn.responseCode
        // A missing error stream becomes "{}", so the notice falls back to "move closer".
        val body = if (code == 200) conn.inputStream.bufferedReader().use { it.readText() }
                   else (conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "{}")
        val contents = if (code == 200) {
            try { org.json.JSONObject(body).optString("message", "No content") } catch (_: Exception) { "No content" }
        } else {
            try { val err = org.json.JSONObject(body); "[Proximity required: ${err.optString("error", "move closer")}]" }
            catch (_: Exception) { "[Move within drop radius to read]" }
        }
        // The body is parsed a second time here, and absent or unparsable attachment fields become
        // empty strings.
        val attPayload = if (code == 200) {
            try { org.json.JSONObject(body).let { Pair(it.optString("attachment_b64", ""), it.optString("attachment_mime", "")) } }
            catch (_: Exception) { Pair("", "") }
        } else Pair("", "")
        withContext(Dispatchers.Main) {
            notifyDropContentsReceived(activity, dropId, contents, attPayload.first, attPayload.second)
        }
    } catch (e: Exception) {
        activity.sendToLog("[DROP] Interrogate failed: ${e.message}")
    }
}
