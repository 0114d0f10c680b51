package com.talsano.myapplication

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/** The direct TCP route to a mesh node (the position sync's :8003 leg). */
object EdgeTransmitter {
    /**
     * Sends [secret], a newline, then [payload], and returns the node's whole text reply; null
     * when the node can't be reached or the route breaks.
     */
    fun requestTcp(host: String, port: Int, payload: ByteArray, secret: ByteArray): String? = try {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port), 5_000)
            socket.soTimeout = 10_000
            socket.getOutputStream().apply { write(secret); write('\n'.code); write(payload); flush() }
            socket.shutdownOutput()
            socket.getInputStream().bufferedReader().readText()
        }
    } catch (e: IOException) {
        null
    }
}
