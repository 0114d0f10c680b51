package com.talsano.myapplication

import android.util.Log
import kotlinx.coroutines.delay

/**
 * Builds a signal envelope for [to] and sends it over the Global mesh.
 * Retries are only attempted while the Global mesh is connected.
 */
internal suspend fun DLTNForegroundService.sendGlobalSignal(to: String, type: String, payload: String) {
    val bytes = messenger.buildSignalEnvelope(to, type, payload)
    // A null mesh counts as undelivered, so the retries still run.
    var delivered = globalMesh?.sendSignalEnvelope(to, bytes) ?: false
    if (!delivered) {
        // Not sent: retry twice, 3 s apart, whenever the Global mesh is connected.
        repeat(2) {
            delay(3000)
            // Re-read after each delay, since the mesh may have been replaced or cleared.
            val current = globalMesh
            // Unlike the first try, retries skip a disconnected mesh; giving up takes about 6 s.
            if (current != null && current.isConnected()) {
                delivered = current.sendSignalEnvelope(to, bytes)
            }
            if (delivered) return
        }
        Log.w(TAG, "[GLOBAL] signal $type → ${to.take(8)} undelivered after retries")
    }
}
