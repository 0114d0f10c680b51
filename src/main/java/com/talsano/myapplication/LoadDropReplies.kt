/*
 * Fetches the reply list for one drop from the drop API and passes the raw response body to the
 * page on the main thread. Any error instead reports an empty list.
 */
package com.talsano.myapplication

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.loadDropReplies(dropId: String) {
    try {
        // An empty aggregator setting falls back to the default host.
        val host         = configManager.aggregatorIp.ifEmpty { "explorer-api.talsano.org" }
        // Encoding keeps the id from breaking the query; for example, "a b&c" becomes a+b%26c.
        val encodedId    = URLEncoder.encode(dropId, "UTF-8")
        val url          = URL(configManager.outsideUrl("https://$host/api/v1/drops/replies?drop_id=$encodedId"))
        val conn         = url.openConnection() as HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout    = 8000
        // A 4xx or 5xx status makes inputStream throw, so it also ends in the empty-list path.
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        withContext(Dispatchers.Main) { notifyDropRepliesLoaded(this@loadDropReplies, dropId, body) }
    } catch (e: Exception) {
        // Any failure is reported to the page as an empty reply list
        withContext(Dispatchers.Main) { notifyDropRepliesEmpty(dropId) }
    }
}
