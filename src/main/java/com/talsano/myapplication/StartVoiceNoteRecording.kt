package com.talsano.myapplication

import android.annotation.SuppressLint
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Iniciar gravación de voz del usuario.
 *
 * Capturamos AAC-LC 16 kHz ~32 kbps vía MediaRecorder en el contenedor
 * ADTS (.aac), con un tope de 5 s.
 * MEDIA_RECORDER_INFO_MAX_DURATION_REACHED → stopVoiceNoteRecording() fuerza
 * el tope.
 */
@SuppressLint("MissingPermission")
internal suspend fun MainActivity.ExergyKinesisBridge.runStartVoiceNoteRecording(activity: MainActivity) {
        try {
            // Release any earlier recorder first so a repeated start never leaves an old instance
            // holding the microphone.
            voiceRecorder?.release(); voiceRecorder = null
            val outFile = File(activity.cacheDir, "space_voice_${System.currentTimeMillis()}.aac")
            voiceRecordFile = outFile
            @Suppress("DEPRECATION")
            val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(activity) else MediaRecorder()
            // MediaRecorder requires this order: source, then format, then encoder and settings,
            // all before prepare().
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioSamplingRate(16_000)
            // 32,000 bit/s for 5 s gives about 20,000 bytes per note.
            r.setAudioEncodingBitRate(32_000)
            r.setMaxDuration(5_000)
            r.setOutputFile(outFile.absolutePath)
            // Fires when the 5,000 ms cap is hit, stopping the recording.
            r.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    stopVoiceNoteRecording()
                }
            }
            // A recorder that can't start is released at once.
            try { r.prepare(); r.start() } catch (e: Exception) { r.release(); throw e }
            // Stored only after start() succeeds, so a failed start leaves no recorder for stop to
            // use.
            voiceRecorder = r
            withContext(Dispatchers.Main) { activity.onVoiceRecordingStarted() }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { activity.sendToLog(">>> [VOICE] record start failed: ${e.message}") }
        }
}
