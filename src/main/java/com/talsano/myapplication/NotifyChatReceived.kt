/*
 * Passes the sender id, sender name and text to onChatReceived, skipped when no listener is
 * registered.
 */
package com.talsano.myapplication

fun LiveKitCallManager.notifyChatReceived(sender: String, senderName: String, text: String) {
    onChatReceived?.invoke(sender, senderName, text)
}
