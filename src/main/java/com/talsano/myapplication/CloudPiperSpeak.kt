/*
 * Runs a two-step exchange: a POST returns JSON naming an audio path, then that audio is
 * downloaded to one cache file and played through a MediaPlayer kept on the engine. Network work
 * runs on the caller's dispatcher, and player setup switches to Main. Every failure path clears
 * engine.speaking and passes the same text and onComplete to the local TTS engine, so the callback
 * is still reached on the fallback route.
 */
package com.talsano.myapplication

import android.media.MediaPlayer
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject

// Asks the portal to synthesise the text in the user's voice, caches the returned audio and plays it.
// Any failure falls back to the native offline TTS engine.
suspend fun cloudPiperSpeak(engine: MainActivity.CloudPiperEngine, activity: MainActivity, text: String, onComplete: () -> Unit) {
        try {
            val token = engine.fetchPortalToken()
            // A blank token means nothing was stored; throwing sends control to the outer catch
            // and the offline fallback.
            if (token.isBlank()) throw IllegalStateException("no portal token")
            val vid = activity.vocalFP.voiceId()

            val genConn = (URL(activity.configManager.outsideUrl("https://portal.sample.example/api/voice/generate")).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                connectTimeout = 6000; readTimeout = 10000; doOutput = true
            }
            // JSONObject.quote escapes both values, so quotes or newlines in the text cannot break
            // the request body.
            genConn.outputStream.write("""{"text":${JSONObject.quote(text)},"voice_id":${JSONObject.quote(vid)}}""".toByteArray(Charsets.UTF_8))
            if (genConn.responseCode != 200) throw IOException("generate HTTP ${genConn.responseCode}")
            val raw = genConn.inputStream.bufferedReader().use { it.readText() }

            val audioUrlPath = JSONObject(raw).optString("audioUrl", "")
            if (audioUrlPath.isBlank()) throw IOException("no audioUrl in response")
            // A relative path such as /audio/x gets the portal origin prepended, while a value
            // starting with http is used as is.
            val audioUrl = if (audioUrlPath.startsWith("http")) audioUrlPath else "https://portal.sample.example$audioUrlPath"

            val audioConn = (URL(activity.configManager.outsideUrl(audioUrl)).openConnection() as HttpURLConnection).apply { connectTimeout = 6000; readTimeout = 10000 }
            // Each call overwrites the same cache file.
            val out = File(activity.cacheDir, "vanguard_cloud_voice.audio")
            audioConn.inputStream.use { input -> out.outputStream().use { input.copyTo(it) } }
            kotlinx.coroutines.withContext(Dispatchers.Main) {
                try {
                    // Releases any player left from an earlier call before replacing it.
                    engine.player?.release()
                    val mp = MediaPlayer()
                    mp.setDataSource(out.absolutePath)
                    mp.setOnPreparedListener { it.start() }
                    mp.setOnCompletionListener { engine.speaking = false; it.release(); engine.player = null; onComplete() }
                    mp.setOnErrorListener { p, _, _ ->
                        engine.speaking = false
                        p.release(); engine.player = null
                        android.util.Log.w(MainActivity.TAG, "[VOICE_WARN] Piper playback error — falling back to native offline substrate")
                        // Returning true marks the error handled, so the completion listener does
                        // not also fire.
                        activity.localTtsEngine.speak(text, onComplete); true
                    }
                    mp.prepareAsync()
                    // Stored right after prepareAsync, so a later call can release this player
                    // even before playback starts.
                    engine.player = mp
                } catch (e: Exception) {
                    engine.speaking = false
                    android.util.Log.w(MainActivity.TAG, "[VOICE_WARN] Piper playback setup failed (${e.message}) — falling back to native offline substrate")
                    activity.localTtsEngine.speak(text, onComplete)
                }
            }
        } catch (e: Exception) {
            engine.speaking = false
            android.util.Log.w(MainActivity.TAG, "[VOICE_WARN] Piper unreachable (${e.message}) — falling back to native offline substrate")
            kotlinx.coroutines.withContext(Dispatchers.Main) {
                activity.localTtsEngine.speak(text, onComplete)
            }
        }
    }
