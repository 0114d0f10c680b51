package com.talsano.myapplication

import android.util.Base64
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class Sim3AlignmentSync(
    private val bridge: MainActivity.ExergyKinesisBridge,
    private val activity: MainActivity
) {
    suspend fun run() {
        try {
            val alignmentPayload = buildAlignmentPayload()
            // An empty configured aggregator falls back to the default host.
            val aggregatorHost = activity.configManager.getAggregatorIp().ifEmpty { "explorer-api.relay.example" }

            try {
                withContext(Dispatchers.Main) {
                    sim3RequestingLog(activity)
                }

                val httpUrl = URL(activity.configManager.outsideUrl("https://$aggregatorHost/api/v1/position/sync"))
                val connection = httpUrl.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.connectTimeout = 12_000
                connection.readTimeout = 20_000
                connection.doOutput = true

                connection.outputStream.use { it.write(alignmentPayload) }

                val code = connection.responseCode
                if (code !in 200..299) {
                    throw IOException("router HTTP $code")
                }

                val body =
                    BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use {
                        it.readText()
                    }

                val json = try { JSONObject(body) } catch (e: JSONException) { throw IOException("cloud reply is not JSON") }
                // A pending swarm job ends the sync here. Polling takes over, and TCP is not
                // tried.
                if (json.optString("status") == "pending_swarm") {
                    val jobId = json.optString("job_id_hex")
                    if (jobId.isEmpty()) {
                        withContext(Dispatchers.Main) { sim3NoJobId(activity) }
                        return
                    }
                    withContext(Dispatchers.Main) { sendQueuedToSwarm(activity, jobId) }
                    bridge.pollSwarmPosition(aggregatorHost, jobId)
                    return
                }

                val coords = bridge.parseCoords(json, "")
                val lat = coords.first
                val lon = coords.second
                // Either coordinate being NaN counts as no position.
                if (!lat.isNaN() && !lon.isNaN()) {
                    withContext(Dispatchers.Main) { reportSim3Fix(activity, lat, lon) }
                    return
                }
                throw IOException("no coordinates in cloud response")
            } catch (e: IOException) {
                withContext(Dispatchers.Main) { reportCloudUnreachable(activity, e) }
            }

            // HTTP sync failed: retry over the direct TCP route to the same host
            val hostOnly = aggregatorHost.substringBefore(":")
            val secret = activity.configManager.getTcpSecret().toByteArray(Charsets.UTF_8)
            // Any ":port" is dropped from the configured host, and TCP always uses port 8003 with
            // the same signed payload bytes.
            val tcpBody = EdgeTransmitter.requestTcp(hostOnly, 8003, alignmentPayload, secret)
            if (tcpBody.isNullOrEmpty()) {
                withContext(Dispatchers.Main) { reportLocalMeshNoReply(activity) }
                return
            }
            // An unparseable TCP reply becomes an empty object, so parseCoords can only use the
            // raw text it also receives.
            val swarmJson = try {
                JSONObject(tcpBody)
            } catch (_: Exception) {
                JSONObject()
            }
            val swarmCoords = bridge.parseCoords(swarmJson, tcpBody)
            val slat = swarmCoords.first
            val slon = swarmCoords.second
            if (!slat.isNaN() && !slon.isNaN()) {
                withContext(Dispatchers.Main) { sim3Aligned(activity, slat, slon) }
            } else {
                withContext(Dispatchers.Main) { sim3UnparseableReply(activity) }
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { sim3NetworkError(activity, e) }
        }
    }

    private fun buildAlignmentPayload(): ByteArray {
        val service = bridge.getDLTNService()
        val liteGeo = service?.getAssa()
        val minerId = activity.configManager.getMinerId()
        val ts = System.currentTimeMillis()

        val bList = JSONObject()
        liteGeo?.buildBssidPayload()?.forEach { (bssid, rssi) ->
            bList.put(bssid, rssi)
        }
        // Without a geo source, the fingerprint still carries empty BSSID and magnetic entries and
        // "NONE" confidence.
        val magBlob = liteGeo?.magneticVector() ?: FloatArray(0)
        val magArray = JSONArray()
        for (f in magBlob) {
            magArray.put(f.toDouble())
        }
        val spatial = liteGeo?.spatialConfidence() ?: "NONE"

        val trajectory = JSONArray()
        trajectory.put(JSONArray(listOf(0, 0, 0)))
        trajectory.put(JSONArray(listOf(1, 0, 0)))

        val globalAnchors = JSONArray()

        val payloadJson = JSONObject().apply {
            put("miner_id", minerId)
            put("timestamp", ts)
            put("fingerprint", JSONObject().apply {
                put("bssids", bList)
                put("magnetic", magArray)
                put("spatial_confidence", spatial)
            })
            put("local_trajectory", trajectory)
            put("global_anchors", globalAnchors)
        }

        // The signature covers the JSON before the "signature" key is added, so a verifier must
        // remove that key and re-serialize it to check it.
        val rawBytes = payloadJson.toString().toByteArray(Charsets.UTF_8)
        val hardwareSig = try {
            val sigBytes = ExergyStrongBox.signThermodynamicPayload(minerId.toByteArray(Charsets.UTF_8), rawBytes)
            Base64.encodeToString(sigBytes, Base64.NO_WRAP)
        } catch (e: Exception) {
            ""
        }

        payloadJson.put("signature", hardwareSig)
        return payloadJson.toString().toByteArray(Charsets.UTF_8)
    }
}
