package com.talsano.myapplication

/**
 * With no room or local participant the mute is skipped, yet onForceMuted still fires.
 */
suspend fun LiveKitCallManager.enforceMuteAndNotify() {
    stopTranscription() // the muted mic is not transcribed either
    try {
        room?.localParticipant?.setMicrophoneEnabled(false)
    } catch (e: Exception) {
        // Notify even if muting the microphone failed
    }
    onForceMuted?.invoke()
}
