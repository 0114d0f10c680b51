/*
 * Applies a role change to the local microphone, then clears the permission flag and reports the
 * role.
 */
package com.talsano.myapplication

import kotlinx.coroutines.delay

internal class RoleChangeMicRoutine(
    private val promoted: Boolean,
    private val manager: LiveKitCallManager
) {
    suspend fun run() {
        // A promotion whose mic was already enabled by permissions skips the call.
        if (!(promoted && manager.micEnabledByPermissions)) {
            try {
                manager.room?.localParticipant?.setMicrophoneEnabled(promoted)
            } catch (e: Exception) {
                if (promoted) {
                    // A failed unmute is retried once after 600 ms; a failed mute is not.
                    delay(600L)
                    try {
                        manager.room?.localParticipant?.setMicrophoneEnabled(true)
                    } catch (_: Exception) {}
                }
            }
        }
        manager.micEnabledByPermissions = false
        manager.onLocalRoleChanged?.invoke(promoted)
    }
}
