/*
 * Plays a looping call tone through an AudioTrack, picking one of two pre-built 16-bit mono PCM
 * patterns by Mode. start() stops any current playback, then launches a coroutine on
 * Dispatchers.IO that builds a streaming track and writes the same pattern over and over until
 * cancelled. The job and track fields are shared between the caller and that coroutine, so stop()
 * can cancel the job and stop the track from either side. Pattern buffers are made by chaining
 * sine, silence and fade helpers, each sized through samples().
 */
package com.talsano.myapplication

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.sin

object ExergyCallTone {

    /**
     * Chooses which buffer start() loops: INCOMING is the two-note pattern and RINGBACK is the
     * mixed tone.
     */
    enum class Mode { INCOMING, RINGBACK }

    /**
     * Used for both the track format and the samples() conversion, so changing it in one place
     * keeps pitch and timing consistent.
     */
    private const val SAMPLE_RATE = 44100

    // Volatile ensures visibility across the calling thread and the coroutine Dispatcher.IO thread.
    @Volatile private var job: Job? = null
    @Volatile private var track: AudioTrack? = null

    // ── Pre-generated PCM pattern buffers (lazy — computed once on first use) ──

    // [ring 380ms] [gap 120ms] [ring2 380ms] [gap 120ms] [silence 1600ms] → total 2600ms
    private val incomingBuf: ShortArray by lazy { buildIncomingBuffer() }

    // [tone 1000ms] [silence 3200ms] → total 4200ms
    private val ringbackBuf: ShortArray by lazy { buildRingbackBuffer() }

    // ── Public API ──────────────────────────────────────────────────────────

    fun start(mode: Mode, scope: CoroutineScope) {
        // Only one tone plays at a time, because any earlier job and track are cancelled and
        // released before the new one starts.
        stop()
        // Reading a lazy buffer here builds it on the caller's thread the first time, not on the
        // IO coroutine.
        val samples = if (mode == Mode.INCOMING) incomingBuf else ringbackBuf
        job = scope.launch(Dispatchers.IO) {
            // Skip playback with a warning rather than crash if no AudioTrack can be created
            val t = try {
                buildTrack()
            } catch (e: Exception) {
                Log.w("ExergyCallTone", "buildTrack failed: ${e.message}")
                return@launch
            }
            // Published so that stop() on another thread can stop and release this track while
            // write() is blocked.
            track = t
            try {
                t.play()
                while (isActive) {
                    // In stream mode each write blocks until the whole pattern is queued, so
                    // playback paces this loop.
                    t.write(samples, 0, samples.size)
                    // write() is blocking — cancellation is checked between iterations via isActive
                }
            } catch (e: Exception) {
                Log.w("ExergyCallTone", "playback error: ${e.message}")
            } finally {
                try { t.stop()    } catch (_: Exception) {}
                try { t.release() } catch (_: Exception) {}
                // The field is cleared only if it still holds this track, so a newer start() is
                // not wiped when this finally block runs late.
                if (track == t) track = null
            }
        }
    }

    fun stop() {
        // Cancelling only takes effect between writes, so stopping the track below is what ends a
        // write that is already blocking.
        job?.cancel()
        job = null
        // Stop before release; catch exceptions if track is already in a bad state
        try { track?.stop()    } catch (_: Exception) {}
        try { track?.release() } catch (_: Exception) {}
        track = null
    }

    // ── AudioTrack factory ──────────────────────────────────────────────────

    private fun buildTrack(): AudioTrack {
        // A negative error code from this call loses to 4096 in maxOf, so the buffer is always at
        // least 4096 bytes.
        val minBytes = AudioTrack.getMinBufferSize(
            SAMPLE_RATE,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        return AudioTrack(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build(),
            AudioFormat.Builder()
                .setSampleRate(SAMPLE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build(),
            maxOf(minBytes, 4096),
            AudioTrack.MODE_STREAM,
            AudioManager.AUDIO_SESSION_ID_GENERATE
        )
    }

    // ── PCM pattern builders ────────────────────────────────────────────────

    private fun buildIncomingBuffer(): ShortArray = concat(
        sine(880.0,  380,        fadeMs = 20, gain = 0.85f),
        silence(120),
        sine(1175.0, 380,        fadeMs = 20, gain = 0.85f),
        silence(120),
        silence(1_600)
    )

    private fun buildRingbackBuffer(): ShortArray = concat(
        mixedSine(440.0, 480.0, 1_000, fadeMs = 30, gain = 0.72f),
        silence(3_200)
    )

    // ── DSP helpers ─────────────────────────────────────────────────────────

    private fun concat(vararg arrays: ShortArray): ShortArray {
        // The output length is the sum of all parts, and each part is copied in at the running
        // offset p.
        val out = ShortArray(arrays.sumOf { it.size })
        var p = 0
        for (a in arrays) { a.copyInto(out, p); p += a.size }
        return out
    }

    private fun sine(
        freq: Double,
        durationMs: Int,
        fadeMs: Int = 0,
        gain: Float = 0.8f
    ): ShortArray {
        val n     = samples(durationMs)
        val fadeN = samples(fadeMs)
        return ShortArray(n) { i ->
            val env = when {
                // Linear fade-in: with fadeMs = 20, fadeN = 882, so the envelope rises from 0 to 1
                // over the first 882 samples.
                fadeN > 0 && i < fadeN       -> i.toDouble() / fadeN
                // Mirror fade-out over the last samples, falling to 1/fadeN at the final index n -
                // 1.
                fadeN > 0 && i > n - fadeN   -> (n - i).toDouble() / fadeN
                else                          -> 1.0
            }
            (gain * env * Short.MAX_VALUE * sin(2.0 * PI * freq * i / SAMPLE_RATE)).toInt().toShort()
        }
    }

    /** Two superimposed sines, averaged — used for the ringback tone (440 + 480 Hz). */
    private fun mixedSine(
        freqA: Double,
        freqB: Double,
        durationMs: Int,
        fadeMs: Int = 0,
        gain: Float = 0.72f
    ): ShortArray {
        val n     = samples(durationMs)
        val fadeN = samples(fadeMs)
        return ShortArray(n) { i ->
            val env = when {
                fadeN > 0 && i < fadeN       -> i.toDouble() / fadeN
                fadeN > 0 && i > n - fadeN   -> (n - i).toDouble() / fadeN
                else                          -> 1.0
            }
            // Halving a + b keeps the mix within ±1, so gain times Short.MAX_VALUE stays inside
            // the Short range.
            val a = sin(2.0 * PI * freqA * i / SAMPLE_RATE)
            val b = sin(2.0 * PI * freqB * i / SAMPLE_RATE)
            (gain * env * Short.MAX_VALUE * 0.5 * (a + b)).toInt().toShort()
        }
    }

    private fun silence(durationMs: Int): ShortArray = ShortArray(samples(durationMs))

    /**
     * Converts milliseconds to a sample count, truncating: 380 ms gives 16758 samples and 1000 ms
     * gives 44100.
     */
    private fun samples(ms: Int): Int = (ms * SAMPLE_RATE / 1_000.0).toInt()
}
