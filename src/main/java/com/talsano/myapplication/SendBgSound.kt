/*
 * Sends a background sound id and volume as JSON on the "space.bgsound" data topic; any exception
 * is logged, then reported on the main dispatcher.
 */
package com.talsano.myapplication

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun LiveKitCallManager.sendBgSound(soundId: String, volume: Float) {
    try {
        val json = JSONObject().put("sound", soundId).put("vol", volume).toString()
        // If room or local participant is null, nothing is sent and no error is reported.
        room?.localParticipant?.publishData(json.toByteArray(), topic = "space.bgsound")
    } catch (e: Exception) {
        emitLog(">>> [LIVEKIT] sendBgSound: ${e.message}")
        withContext(Dispatchers.Main) { reportBgSoundFailure() }
    }
}
