package com.talsano.myapplication

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Loads saved node book entries from Room and injects as JSON into the WebView. */
suspend fun loadNodeBook(activity: MainActivity) {
    val db      = ExergyDatabase.getDatabase(activity)
    // Every saved entry is sent unfiltered. An empty table yields "[]".
    val entries = db.nodeBookDao().getAll()
    val json    = JSONArray()
    entries.forEach { entry ->
        json.put(JSONObject().apply {
            put("nodeId",   entry.nodeId)
            put("alias",    entry.alias)
            put("lastSeen", entry.lastSeen)
        })
    }
    // WebView calls must run on the main thread.
    withContext(Dispatchers.Main) {
        activity.callJs("onNodeBookLoaded", json.toString())
    }
}
