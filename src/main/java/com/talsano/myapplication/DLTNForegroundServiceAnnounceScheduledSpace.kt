/*
 * Builds and sends a "space_scheduled" signal envelope to each member key in turn.
 */
package com.talsano.myapplication

import android.util.Log

internal suspend fun DLTNForegroundService.announceScheduledSpace(memberKeys: List<String>, payloadJson: String) {
    for (mk in memberKeys) {
        // A failure for one member is logged without stopping the loop.
        try {
            val bytes = messenger.buildSignalEnvelope(mk, "space_scheduled", payloadJson)
            globalMesh?.sendSignalEnvelope(mk, bytes)
        } catch (e: Exception) { Log.w(TAG, "[SPACE] announce to ${mk.take(8)}: ${e.message}") }
    }
}
