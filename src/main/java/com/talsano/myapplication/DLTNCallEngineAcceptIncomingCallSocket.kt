package com.talsano.myapplication

import java.net.InetSocketAddress
import java.net.Socket

/** Opens the LAN call socket to the peer and, when present, sends
 *  [callToken] as the first line. */
internal fun openCallSocket(ip: String, port: Int, callToken: String?): Socket =
    Socket().apply {
        // Connect times out after 4000 ms; a null or blank token sends nothing.
        connect(InetSocketAddress(ip, port), 4000)
        if (!callToken.isNullOrBlank()) {
            getOutputStream().write((callToken + "\n").toByteArray(Charsets.UTF_8))
            getOutputStream().flush()
        }
    }
