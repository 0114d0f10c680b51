/*
 * Sends a PATCH with a JSON display_name body, authenticated by the key stored in the
 * talsano_portal preferences. Any Exception is swallowed, so a failed update is silent.
 */
package com.talsano.myapplication

import android.content.Context

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

// Pushes the chosen display name to the portal account when an API key is stored; failures are ignored.
internal class SpaceProfileNameUpdate(
    private val ctx: Context,
    private val name: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val key = ctx.getSharedPreferences("talsano_portal", Context.MODE_PRIVATE)
                .getString("api_key", "") ?: ""
            // A missing or blank key ends the call before any network work starts.
            if (key.isBlank()) return
            val conn = URL(ConfigManager(ctx).outsideUrl("https://api.portal.example/developer/me")).openConnection()
                as HttpURLConnection
            conn.requestMethod = "PATCH"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("X-API-Key", key)
            conn.doOutput = true
            val body = JSONObject().put("display_name", name).toString()
            conn.outputStream.write(body.toByteArray())
            // Reading responseCode makes the connection send the body and wait for the reply, and
            // the value itself is not kept.
            conn.responseCode
            conn.disconnect()
        } catch (_: Exception) {}
    }
}
