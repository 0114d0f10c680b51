/*
 * Decodes a Base64 voice note, writes it to a timestamped cache file and starts playback on the
 * main thread. Failures are logged.
 */
package com.talsano.myapplication

import android.util.Base64

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.playVoiceNote(base64: String) {
    try {
        // Malformed Base64 throws here and is caught below.
        val bytes = Base64.decode(base64, Base64.NO_WRAP)
        val tmpFile = File(cacheDir, "recv_voice_${System.currentTimeMillis()}.aac")
        tmpFile.writeBytes(bytes)
        withContext(Dispatchers.Main) { playVoiceFile(tmpFile) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { logVoicePlayFailure(e) }
    }
}
