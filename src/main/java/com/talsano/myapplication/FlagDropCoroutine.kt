/*
 * Flags a drop with the aggregator by signing the drop id, reason, millisecond timestamp and a
 * fresh nonce, then POSTing those fields with the miner id as JSON. Any exception is caught and
 * logged, not thrown.
 */
package com.talsano.myapplication

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class FlagDropCoroutine(private val activity: MainActivity, private val bridge: MainActivity.ExergyKinesisBridge, private val dropId: String, private val reason: String) {
    suspend operator fun invoke() {
        try {
            // Only an empty configured address falls back to the default host; a blank but
            // non-empty one is kept.
            val aggHost = activity.configManager.getAggregatorIp().ifEmpty { "explorer-api.node.example" }
            
            // Milliseconds, as the sealed drop and its replies send theirs.
            val timestampMs = System.currentTimeMillis()
            val nonce = bridge.newNonceHex()
            // Signed payload: dropId|reason|timestamp|nonce
            val payloadStr = "$dropId|$reason|$timestampMs|$nonce"
            // The signature covers only this pipe-joined string, so the JSON fields must carry the
            // same four values for it to match.
            val sigBytes = ExergyStrongBox.signThermodynamicPayload(payloadStr.toByteArray(Charsets.UTF_8), ByteArray(0))
            val sigBase64 = Base64.encodeToString(sigBytes, Base64.NO_WRAP)
            
            val drJson = JSONObject().apply {
                put("drop_id", dropId)
                put("reason", reason)
                put("nonce", nonce)
                put("reporter_node_id", activity.configManager.getMinerId())
                put("signature", sigBase64)
                put("timestamp", timestampMs)
            }
            
            val conn = URL(activity.configManager.outsideUrl("https://$aggHost/api/v1/drops/flag")).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.outputStream.use { os -> os.write(drJson.toString().toByteArray(Charsets.UTF_8)) }
            
            // Reading the status code completes the request; the body is never read, so any
            // status, errors included, only reaches the log.
            val responseCode = conn.responseCode
            activity.sendToLog("[DROP] Flag submitted for $dropId. HTTP $responseCode")
        } catch (e: Exception) {
            activity.sendToLog("[DROP] Flag failed: ${e.message}")
        }
    }
}
