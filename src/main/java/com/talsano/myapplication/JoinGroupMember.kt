/*
 * Joins one node to a group through the mesh service; a false result is only logged.
 */
package com.talsano.myapplication

internal suspend fun MainActivity.joinGroupMember(
    globalMesh: GlobalMeshService,
    roomId: String,
    nodeId: String
) {
    val memberJoined = globalMesh.joinGroup(roomId, nodeId)
    if (!memberJoined) {
        sendToLog(">>> [GROUP_CHAT] Apex registration failed for member ${nodeId.take(8)} in $roomId")
    }
}
