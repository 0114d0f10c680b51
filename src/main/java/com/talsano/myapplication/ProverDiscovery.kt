package com.talsano.myapplication

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import org.json.JSONObject

/**
 * Finds a prover: first on the LAN (a UDP broadcast probe answered by the prover itself), then
 * through the prover relay.
 */
object ProverDiscovery {
    const val PROBE_PORT = 8004
    const val RELAY_HOST = "explorer-api.prover-relay.example"

    enum class DiscoveryPath { LAN_DIRECT, RELAY }

    data class ProverAddress(val ip: String, val port: Int, val path: DiscoveryPath, val nodeId: String)

    fun findProver(): ProverAddress? = probeLan() ?: askRelay()

    /** [url] through the running app's outside base, when there is one. */
    private fun outside(url: String) = MainActivity.current?.configManager?.outsideUrl(url) ?: url

    /** Broadcasts "DLTN_PROVER?"; a prover answers {port, node_id} from its own address. */
    private fun probeLan(): ProverAddress? = try {
        DatagramSocket().use { socket ->
            socket.broadcast = true
            socket.soTimeout = 1_500
            val probe = "DLTN_PROVER?".toByteArray()
            // The LAN's broadcast address, or the outside base's host where that setting points elsewhere.
            val to = URL(outside("http://255.255.255.255/")).host
            socket.send(DatagramPacket(probe, probe.size, InetAddress.getByName(to), PROBE_PORT))
            val reply = DatagramPacket(ByteArray(512), 512)
            socket.receive(reply)
            val json = JSONObject(String(reply.data, 0, reply.length))
            ProverAddress(reply.address.hostAddress ?: "", json.getInt("port"), DiscoveryPath.LAN_DIRECT, json.optString("node_id"))
        }
    } catch (e: Exception) { // no answer in time, or no network
        null
    }

    /** Asks the prover relay for a prover it can reach: {ip, port, node_id}. */
    private fun askRelay(): ProverAddress? = try {
        val conn = URL(outside("https://$RELAY_HOST/api/v1/prover")).openConnection() as HttpURLConnection
        conn.connectTimeout = 5_000
        conn.readTimeout = 5_000
        if (conn.responseCode != 200) null else {
            val json = JSONObject(conn.inputStream.bufferedReader().readText())
            ProverAddress(json.getString("ip"), json.getInt("port"), DiscoveryPath.RELAY, json.optString("node_id"))
        }
    } catch (e: Exception) {
        null
    }
}
