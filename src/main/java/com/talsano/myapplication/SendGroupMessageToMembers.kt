/*
 * Sends a group chat message to every member listed in the room's group metadata except this node,
 * then reports success, failure or error to the activity on the main thread.
 */
package com.talsano.myapplication

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendGroupMessageToMembers(svc: DLTNForegroundService, bridge: MainActivity.ExergyKinesisBridge, roomId: String, activity: MainActivity, content: String) {
    try {
        val myId = svc.messenger.localNodeId(); val targets = bridge.metaMembers(bridge.readGroupMeta(roomId)).filter { it != myId }
        // With no other members nothing is sent; the node rejoins and the send is reported failed.
        if (targets.isEmpty()) {
            activity.sendToLog(">>> [GROUP_CHAT] No members for $roomId — re-joining group, please retry")
            svc.globalMesh?.joinGroup(roomId, myId)
            withContext(Dispatchers.Main) { activity.reportGroupSendFailed(roomId) }
        } else { svc.messenger.sendGroupMessage(roomId, content, targets); withContext(Dispatchers.Main) { activity.reportGroupMessageSent(roomId) } }
    } catch (e: Exception) { withContext(Dispatchers.Main) { activity.reportGroupSendError(e) } }
}
