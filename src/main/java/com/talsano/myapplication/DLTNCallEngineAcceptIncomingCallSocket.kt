package com.talsano.myapplication

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/** Opens the LAN call socket to the peer and, when present, sends
 *  [callToken] as the first line. */
internal fun openCallSocket(ip: String, port: Int, callToken: String?): Socket =
    Socket().apply {
        // Connect times out after 4000 ms; a null or blank token sends nothing.
        connect(InetSocketAddress(ip, port), 4000)
        // A token that can't be written closes the socket before the failure goes on.
        if (!callToken.isNullOrBlank()) try {
            getOutputStream().write((callToken + "\n").toByteArray(Charsets.UTF_8))
            getOutputStream().flush()
        } catch (e: IOException) { close(); throw e }
    }
