/*
 * Posts a signed reply for a drop to the explorer aggregator's reply endpoint, then logs the HTTP
 * status or the error message. Failures are caught and logged rather than thrown, so the caller
 * gets no result either way.
 */
package com.talsano.myapplication

internal suspend fun MainActivity.postDropReply(dropId: String, message: String) {
    try {
        val explorer = configManager.aggregatorIp.ifEmpty { "explorer-api.example" }
        val timestamp = System.currentTimeMillis()
        // The same timestamp value goes into both this signed string and the JSON body below.
        val payload = "$dropId|$message|$timestamp"
        val sig = android.util.Base64.encodeToString(
            ExergyStrongBox.signThermodynamicPayload(
                payload.toByteArray(Charsets.UTF_8),
                ByteArray(0)
            ),
            android.util.Base64.NO_WRAP
        )
        val body = org.json.JSONObject().apply {
            put("drop_id", dropId)
            put("message", message)
            put("node_id", configManager.minerId)
            put("signature", sig)
            put("timestamp", timestamp)
        }
        val url = java.net.URL(configManager.outsideUrl("https://$explorer/api/v1/drops/reply"))
        val conn = url.openConnection() as java.net.HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput = true
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        // Reading responseCode sends the request and waits for the status. Non-200 codes are only
        // logged, not treated as failures.
        val responseCode = conn.responseCode
        conn.disconnect()
        sendToLog("[DROP] Reply posted to $dropId. HTTP $responseCode")
    } catch (e: Exception) {
        // Network, signing and JSON errors all end up here.
        sendToLog("[DROP] Reply failed: ${e.message}")
    }
}
