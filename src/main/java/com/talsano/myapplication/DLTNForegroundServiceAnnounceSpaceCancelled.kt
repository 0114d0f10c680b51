/*
 * Builds and sends a "space_cancelled" signal envelope to each member key in turn.
 */
package com.talsano.myapplication

import android.util.Log

internal suspend fun DLTNForegroundService.announceSpaceCancelled(memberKeys: List<String>, payloadJson: String) {
    for (mk in memberKeys) {
        // Exceptions are caught per member, so later members are still tried.
        try {
            val bytes = messenger.buildSignalEnvelope(mk, "space_cancelled", payloadJson)
            globalMesh?.sendSignalEnvelope(mk, bytes)
        } catch (e: Exception) { Log.w(TAG, "[SPACE] cancel-announce to ${mk.take(8)}: ${e.message}") }
    }
}
