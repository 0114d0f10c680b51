/*
 * Turns an action name and a free-text parameter into one MainActivity call: geocoded navigation,
 * opening messages, dialing or switching screens. The geocoding request runs on whatever
 * dispatcher the caller uses; only the UI calls switch threads.
 */
package com.talsano.myapplication

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray

// Dispatches a Vanguard action: navigate, message, call or open_screen/screen.
// UI work runs on the main dispatcher; each action is reported via sendToLog.
suspend fun MainActivity.vanguardDispatchAction(action: String, param: String) {
    // Lowercasing sends 'Navigate' and 'NAVIGATE' to the same branch, while the unknown-action log
    // keeps the original spelling.
    when (action.lowercase()) {
        "navigate" -> {
            // A blank place name leaves the function with no request and no log line.
            if (param.isBlank()) return
            // Geocode via Nominatim, then navigate to the first result on the main thread
            try {
                // Encoding makes the text query-safe, for example 'Main St' becomes 'Main+St'.
                val encoded = URLEncoder.encode(param, "UTF-8")
                val url = URL(configManager.outsideUrl("https://nominatim.openstreetmap.org/search?q=$encoded&format=json&limit=1"))
                val connection = url.openConnection() as HttpURLConnection
                connection.setRequestProperty("User-Agent", "AppVendor-Vanguard/1.0 contact=contact@vendor.example")
                connection.connectTimeout = 6000
                connection.readTimeout = 6000
                // Any status other than 200 skips parsing and logs nothing.
                if (connection.responseCode == 200) {
                    val json = connection.inputStream.bufferedReader().use { it.readText() }
                    val array = JSONArray(json)
                    if (array.length() > 0) {
                        val obj = array.getJSONObject(0)
                        // org.json's getDouble also parses numeric strings, so coordinates sent as
                        // text still convert.
                        val lat = obj.getDouble("lat")
                        val lon = obj.getDouble("lon")
                        // Navigation completes on the main thread before the success line is
                        // logged.
                        withContext(Dispatchers.Main) { vanguardNavigate(lat, lon, param) }
                        sendToLog("[VANGUARD_ACTION] navigate → $param ($lat,$lon)")
                    } else {
                        sendToLog("[VANGUARD_ACTION] geocode no results for: $param")
                    }
                }
                connection.disconnect()
            } catch (e: Exception) {
                // Timeouts, connection failures, malformed JSON and missing lat or lon keys all
                // end here.
                sendToLog("[VANGUARD_ACTION] geocode error: ${e.message}")
            }
        }

        "message" -> {
            // Opens the messages screen
            withContext(Dispatchers.Main) { openMessages() }
            sendToLog("[VANGUARD_ACTION] message → messages screen (param=$param, no compose-and-send flow yet)")
        }

        "call" -> {
            // A blank number skips dialing and logging.
            if (param.isBlank()) return
            withContext(Dispatchers.Main) { dialNumber(param) }
            sendToLog("[VANGUARD_ACTION] call → $param")
        }

        "open_screen", "screen" -> {
            // Trimming and lowercasing make ' Home ' and 'home' open the same screen; an empty
            // parameter is still passed on.
            withContext(Dispatchers.Main) { goToScreen(param.trim().lowercase()) }
            sendToLog("[VANGUARD_ACTION] open_screen → ${param.trim().lowercase()}")
        }

        else -> {
            sendToLog("[VANGUARD_ACTION] unknown action: $action")
        }
    }
}
