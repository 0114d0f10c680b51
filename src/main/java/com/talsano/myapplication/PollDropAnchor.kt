package com.talsano.myapplication

/**
 * Asks the explorer aggregator for the L2 anchor tx of a broadcast drop.
 * Once found, writes it to Room + JS, then shows a notification with the tx hash.
 */
internal suspend fun MainActivity.pollDropAnchor(dropId: String, localId: String) {
    try {
        val explorer = configManager.aggregatorIp.ifEmpty { "explorer-api.example" }
        // Encode the id so characters like & or = cannot break the query string.
        val encodedId = java.net.URLEncoder.encode(dropId, "UTF-8")
        val url = java.net.URL(configManager.outsideUrl("https://$explorer/api/v1/drops/anchor?drop_id=$encodedId"))
        val conn = url.openConnection() as java.net.HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout = 10000
        // Any non-200 status ends this poll silently, with no retry here.
        if (conn.responseCode != 200) { conn.disconnect(); return }
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        // Malformed JSON or a missing field gives an empty string, handled like not anchored.
        val l2Tx = runCatching { org.json.JSONObject(body).optString("l2_tx_hash", "") }.getOrElse { "" }
        if (l2Tx.isBlank()) return // not anchored yet
        val database = ExergyDatabase.getDatabase(applicationContext)
        // Save to the database before telling the page, so the page sees stored state.
        database.ghostDropDao().setL2TxHash(localId, l2Tx)
        callJs("onDropAnchored", localId, l2Tx)
        // Show anchor notification with tx hash
        val entity = database.ghostDropDao().getByLocalId(localId)
        NotificationHelper.showSealedDropNotification(
            applicationContext,
            entity?.message?.takeIf { it.isNotBlank() } ?: "Drop anchored",
            l2Tx
        )
    } catch (_: Exception) {
        // Network or database error — ignored
    }
}
