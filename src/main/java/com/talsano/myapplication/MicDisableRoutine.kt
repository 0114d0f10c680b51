/*
 * Turns the local microphone off, ignoring any failure, then always reports role false through the
 * optional callback.
 */
package com.talsano.myapplication

internal class MicDisableRoutine(
    private val manager: LiveKitCallManager
) {
    suspend fun run() {
        try {
            manager.room?.localParticipant?.setMicrophoneEnabled(false)
        } catch (_: Exception) {}
        manager.onLocalRoleChanged?.invoke(false)
    }
}
