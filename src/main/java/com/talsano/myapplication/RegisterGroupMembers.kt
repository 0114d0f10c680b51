package com.talsano.myapplication

/**
 * Registers this node, the new peer and, if present, the 1:1 peer in [roomId]
 * with the Apex router through [GlobalMeshService.joinGroup]; failures are logged.
 */
internal suspend fun DLTNCallEngine.registerGroupMembers(
    globalMesh: GlobalMeshService,
    roomId: String,
    myNodeId: String,
    newPeerId: String,
    peer1v1: String?
) {
    // Each registration is tried on its own. A failure is logged and never stops the later ones.
    val selfRegistered = globalMesh.joinGroup(roomId, myNodeId)
    if (!selfRegistered) emitLog("[GROUP] Apex self-registration failed for $roomId")

    val newPeerRegistered = globalMesh.joinGroup(roomId, newPeerId)
    if (!newPeerRegistered) emitLog("[GROUP] Apex registration failed for ${newPeerId.take(8)} in $roomId")

    // A null or blank 1:1 peer isn't registered. Peer ids are cut to 8 characters in logs.
    if (!peer1v1.isNullOrBlank()) {
        val peerRegistered = globalMesh.joinGroup(roomId, peer1v1)
        if (!peerRegistered) emitLog("[GROUP] Apex registration failed for ${peer1v1.take(8)} in $roomId")
    }
}
