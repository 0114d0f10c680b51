package com.talsano.myapplication

/** Registers this node with the group when an invite is received. */
internal suspend fun joinInvitedGroup(globalMesh: GlobalMeshService, roomId: String, myNodeId: String, engine: DLTNCallEngine) {
        // A failed join is only logged; the caller is not told.
        if (!globalMesh.joinGroup(roomId, myNodeId)) {
            engine.emitLog("[GROUP] Apex self-registration failed for $roomId")
        }
    }
