/*
 * Sends text to toNodeId and reports the queued message to the UI; any exception reaches the
 * caller.
 */
package com.talsano.myapplication

internal suspend fun MainActivity.sendDLTNMessage(
    svc: DLTNForegroundService,
    toNodeId: String,
    text: String
) {
    val message = svc.messenger.sendText(toNodeId, text)
    callJs("onDLTNMessageQueued", message.id, message.toNodeId)
}
