package com.talsano.myapplication

import android.util.Log

/**
 * A null roomId throws here; a failed join is only logged.
 */
internal suspend fun DLTNForegroundService.joinCallGroup(gm: GlobalMeshService, roomId: String?, myNodeId: String) {
    // Self-register with the Apex as a member of the call's group.
    val ok = gm.joinGroup(roomId!!, myNodeId)
    if (!ok) {
        Log.w(TAG, "[GROUP] self-registration with Apex failed for $roomId after retries")
    }
}
