package com.talsano.myapplication

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendGroupMessageToMembers(svc: DLTNForegroundService, bridge: MainActivity.ExergyKinesisBridge, roomId: String, activity: MainActivity, content: String) {
    try {
        // Own node is excluded so the sender never messages itself.
        val s = svc.messenger.localNodeId(); val list = bridge.metaMembers(bridge.readGroupMeta(roomId)).filter { it != s }
        // With no other members the content is not sent; the group is rejoined instead and the
        // user must resend.
        if (list.isEmpty()) {
            activity.sendToLog(">>> [GROUP_CHAT] No members for $roomId — re-joining group, please retry")
            svc.globalMesh?.joinGroup(roomId, s)
            withContext(Dispatchers.Main) { activity.reportGroupSendFailed(roomId) }
        } else { svc.messenger.sendGroupMessage(roomId, content, list); withContext(Dispatchers.Main) { activity.reportGroupMessageSent(roomId) } }
    } catch (e: Exception) { withContext(Dispatchers.Main) { activity.reportGroupSendError(e) } }
}
