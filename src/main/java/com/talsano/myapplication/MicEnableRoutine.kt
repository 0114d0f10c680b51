/*
 * Turns the local microphone on, ignoring any failure, then always reports role true through the
 * optional callback.
 */
package com.talsano.myapplication

internal class MicEnableRoutine(
    private val manager: LiveKitCallManager
) {
    suspend fun run() {
        try {
            manager.room?.localParticipant?.setMicrophoneEnabled(true)
        } catch (_: Exception) {}
        manager.onLocalRoleChanged?.invoke(true)
    }
}
