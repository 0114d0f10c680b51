/*
 * Decodes a base64 JPEG, sends it to toNodeId through the service's messenger, and passes the
 * queued message's id and recipient to the web UI.
 */
package com.talsano.myapplication

import android.util.Base64

internal suspend fun MainActivity.sendDLTNImage(
    base64Jpeg: String,
    svc: DLTNForegroundService,
    toNodeId: String
) {
    try {
        val imageBytes = Base64.decode(base64Jpeg, Base64.NO_WRAP)
        val message = svc.messenger.sendImage(toNodeId, imageBytes, true)
        callJs("onDLTNMessageQueued", message.id, message.toNodeId)
    } catch (e: Exception) {
        sendToLog(">>> [DLTN] Image send failed: ${e.message}")
    }
}
