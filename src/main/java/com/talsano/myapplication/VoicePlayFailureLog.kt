/*
 * Writes a voice playback failure, with its message, to the app log.
 */
package com.talsano.myapplication

fun MainActivity.logVoicePlayFailure(e: Exception) {
    sendToLog(">>> [VOICE] play failed: ${e.message}")
}
