package com.talsano.myapplication

suspend fun MainActivity.markConversationRead(svc: DLTNForegroundService, nodeId: String) {
    // Marked read first so the unread count below already excludes this conversation.
    svc.messenger.markConversationRead(nodeId)
    // Push the refreshed unread total to the page
    callJs("onDLTNUnreadCount", svc.messenger.getUnreadCount())
}
