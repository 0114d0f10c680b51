package com.talsano.myapplication

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Fetches /spaces/live from the node and passes the result as a JSON string to JS. */
suspend fun loadLiveSpaces(activity: MainActivity) {
    val json: String = try {
        // Any failure, including a timeout or an error status that makes inputStream throw, ends
        // in the empty-list fallback. JS always gets the same shape.
        val url  = URL(activity.configManager.outsideUrl("http://livekit.example:7890/spaces/live"))
        val conn = (url.openConnection() as HttpURLConnection).apply {
            // Connect and read each get up to 6 s, so the worst case is about 12 s.
            connectTimeout = 6000; readTimeout = 6000
        }
        val text = conn.inputStream.bufferedReader().readText()
        conn.disconnect()
        text
    } catch (e: Exception) {
        """{"spaces":[]}"""
    }
    withContext(Dispatchers.Main) {
        // Quote the response as a JS string literal so it cannot break out of the call
        val quoted = JSONObject.quote(json)
        // JS receives a JSON string, not a parsed object.
        activity.webView.evaluateJavascript("window.onLiveSpacesLoaded($quoted);", null)
    }
}
