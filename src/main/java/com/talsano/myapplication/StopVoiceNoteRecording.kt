package com.talsano.myapplication

import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Detener y entregar el audio al JS como base64 (evento onVoiceNoteReady). */
internal suspend fun MainActivity.ExergyKinesisBridge.runStopVoiceNoteRecording(activity: MainActivity) {
        try {
            // If stop() throws, for example when no valid audio was captured, the recorder is still
            // released and cleared, the catch logs it and no note is sent.
            voiceRecorder?.run { try { stop() } finally { release(); voiceRecorder = null } }
            val f = voiceRecordFile
            // A missing or empty file sends nothing to JS.
            if (f != null && f.exists() && f.length() > 0) {
                // NO_WRAP keeps the base64 on one line for the JS string.
                val b64 = Base64.encodeToString(f.readBytes(), Base64.NO_WRAP)
                withContext(Dispatchers.Main) { activity.callJs("onVoiceNoteReady", b64) }
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { activity.sendToLog(">>> [VOICE] record stop failed: ${e.message}") }
        }
}
