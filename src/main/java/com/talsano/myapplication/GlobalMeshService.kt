package com.talsano.myapplication

import android.util.Base64
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The node's connection to the global relay (the "Apex router"), over HTTP:
 * a long poll (`GET /v1/relay/poll`) brings the envelopes addressed to this node and the ids of
 * the nodes connected now; `POST /v1/relay/send` forwards an envelope to a connected node;
 * `POST /v1/groups/join` registers a node as a member of a group.
 */
class GlobalMeshService(
    private val baseUrl: String,
    private val nodeId: String,
    private val onEnvelope: suspend (bytes: ByteArray) -> Unit,
    private val onPeers: suspend (peers: Set<String>) -> Unit = {},
) {
    companion object {
        const val TAG = "GlobalMesh"
        const val APEX_URL = "https://apex.mesh.example"
    }

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    @Volatile private var connected = false
    @Volatile private var peers: Set<String> = emptySet()

    fun isConnected(): Boolean = connected

    /** The nodes the relay reported connected at the last poll. */
    fun connectedPeerIds(): Set<String> = peers

    /** Starts the poll loop; it reconnects after a failure until [stop]. */
    fun start() {
        scope.launch {
            while (isActive) {
                try {
                    val reply = JSONObject(call("GET", "/v1/relay/poll?node=${enc(nodeId)}&wait=20", null, 30_000))
                    connected = true
                    val now = reply.optJSONArray("peers")?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() } ?: emptySet()
                    if (now != peers) { peers = now; onPeers(now) }
                    val envelopes = reply.optJSONArray("envelopes")
                    for (i in 0 until (envelopes?.length() ?: 0)) {
                        onEnvelope(Base64.decode(envelopes!!.getString(i), Base64.NO_WRAP))
                    }
                } catch (e: Exception) {
                    if (!isActive) break
                    if (connected) Log.w(TAG, "[GLOBAL] relay lost: ${e.message}")
                    connected = false
                    delay(2000)
                }
            }
        }
    }

    fun stop() {
        connected = false
        scope.cancel()
    }

    /** Forwards [bytes] to [to]; true when the relay handed it to that connected node. */
    suspend fun sendSignalEnvelope(to: String, bytes: ByteArray): Boolean = try {
        val body = JSONObject().put("from", nodeId).put("to", to).put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
        JSONObject(call("POST", "/v1/relay/send", body, 10_000)).optBoolean("delivered", false)
    } catch (e: Exception) {
        Log.w(TAG, "[GLOBAL] send to ${to.take(8)} failed: ${e.message}")
        false
    }

    /** Registers [memberId] in group [roomId]; three tries, 1 s apart. */
    suspend fun joinGroup(roomId: String, memberId: String): Boolean {
        val body = JSONObject().put("room_id", roomId).put("node_id", memberId).put("by", nodeId)
        repeat(3) { attempt ->
            try {
                return JSONObject(call("POST", "/v1/groups/join", body, 10_000)).optBoolean("ok", false)
            } catch (e: Exception) {
                Log.w(TAG, "[GLOBAL] join $roomId try ${attempt + 1}: ${e.message}")
                delay(1000)
            }
        }
        return false
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private suspend fun call(method: String, path: String, body: JSONObject?, timeoutMs: Int): String =
        withContext(Dispatchers.IO) {
            val conn = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
            try {
                conn.requestMethod = method
                conn.connectTimeout = 8_000
                conn.readTimeout = timeoutMs
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body.toString().toByteArray()) }
                }
                val code = conn.responseCode
                val text = (if (code in 200..299) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() } ?: ""
                if (code !in 200..299) throw java.io.IOException("relay HTTP $code $text")
                text
            } finally {
                conn.disconnect()
            }
        }
}
