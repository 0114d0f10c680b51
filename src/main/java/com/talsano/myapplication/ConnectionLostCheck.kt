/*
 * Waits 12 seconds, then finds the remote participant with this identity. If its connection
 * quality is still LOST, it logs and reports an error on the main thread.
 */
package com.talsano.myapplication

import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class ConnectionLostCheck(
    private val lkRoom: Room,
    private val manager: LiveKitCallManager,
    private val id: String
) {
    suspend fun run() {
        // Only escalate if the participant is still LOST after the grace period
        delay(12_000)
        // A participant that has left the room gives null here, which never equals LOST, so
        // nothing is escalated.
        val p = lkRoom.remoteParticipants.values.firstOrNull { it.identity?.value == id }
        if (p?.connectionQuality == ConnectionQuality.LOST) {
            // Logging and the error happen only when add returns true, which for a set means this
            // id was not yet confirmed.
            if (manager.lostConfirmedIds.add(id)) {
                manager.emitLog(">>> [LIVEKIT] connection LOST confirmed after 12s id=${id.take(8)} — escalating")
                withContext(Dispatchers.Main) {
                    manager.onError("media_lost_${id.take(8)}")
                }
            }
        }
    }
}

/** RoomEventCollector's check of a LOST connection: [ConnectionLostCheck]. */
internal suspend fun confirmLost(room: Room, mgr: LiveKitCallManager, id: String) = ConnectionLostCheck(room, mgr, id).run()
