/*
 * Sends a text to a node, optionally as a reply, then passes the queued id and recipient to the
 * page.
 */
package com.talsano.myapplication

suspend fun replyDltnMessage(
    service: DLTNForegroundService,
    toNodeId: String,
    text: String,
    replyToId: String,
    activity: MainActivity,
) {
    val entity = service.messenger.sendText(
        toNodeId,
        text,
        replyToId.ifEmpty { null },
    )
    activity.callJs("onDLTNMessageQueued", entity.id, entity.toNodeId)
}
