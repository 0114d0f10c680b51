/*
 * Accepts an incoming call by signalling call_accept, opening the LAN call socket on the IO
 * dispatcher, storing it on the engine, marking the call connected and binding media. Any
 * exception on that path switches to the global rail when it is up, and otherwise ends the call.
 */
package com.talsano.myapplication

import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun acceptIncomingCall(addr: String, engine: DLTNCallEngine, peerNodeId: String, callToken: String?) {
        try {
            val ip = addr.substringBeforeLast(':')
            val port = addr.substringAfterLast(':').toInt()

            engine.sendSignal(peerNodeId, "call_accept", "")

            val socket = withContext(Dispatchers.IO) { openCallSocket(ip, port, callToken) }
            engine.callSocket = socket

            engine.setCallState(DLTNCallEngine.CallState.CONNECTED, peerNodeId)
            engine.bindMedia(socket, false)
        } catch (e: Exception) {
            Log.w(engine.TAG, "[CALL] local TCP failed (${e.message}) — falling back to global rail")
            if (engine.globalUp()) {
                engine.globalSignal?.invoke(peerNodeId, "call_accept", "GLOBAL")
                engine.setCallState(DLTNCallEngine.CallState.CONNECTED, peerNodeId)
                Handler(Looper.getMainLooper()).post { engine.bindGlobalMedia(peerNodeId, false) }
            } else {
                engine.endCall()
            }
        }
    }
