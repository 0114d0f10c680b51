/*
 * Forwards a stored DLTN message to another node and reports the queued copy to the page, or logs
 * when the message id is unknown.
 */
package com.talsano.myapplication

class ForwardDltnMessageCoroutine(private val service: DLTNForegroundService, private val messageId: String, private val toNodeId: String, private val activity: MainActivity) {
    suspend operator fun invoke() {
        val newMsg = service.messenger.forwardMessage(messageId, toNodeId)
        if (newMsg != null) {
            activity.callJs("onDLTNMessageQueued", newMsg.id, newMsg.toNodeId)
        } else {
            activity.sendToLog(">>> [DLTN] Forward failed: message $messageId not found")
        }
    }
}
