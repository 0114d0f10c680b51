package com.talsano.myapplication

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlin.math.cos

/**
 * Acoustic data-over-sound receiver using a two-tone FSK scheme.
 *
 * Demodulates one bit per [samplesPerBit]-sample window by comparing the Goertzel energy of
 * the two FSK tones. A window whose two tones aren't clearly distinct from each other is
 * rejected as not a real carrier.
 *
 * Frame layout: preamble byte 0xAA, length byte, payload bytes, XOR checksum byte.
 *
 * Requires RECORD_AUDIO permission; the caller is responsible for runtime-requesting it before
 * calling [startListening].
 */
class AcousticReceiver(
    private val onDataReceived: (ByteArray) -> Unit,
    private val onFrameError: (() -> Unit)? = null
) {
    companion object {
        private const val PREAMBLE = 0xAA
        // The stronger FSK tone must exceed the weaker one by this power ratio (~1.8 dB)
        // for a window to count as a real carrier; otherwise the window is treated as
        // not a signal at all.
        private const val MIN_TONE_DOMINANCE_RATIO = 1.5
    }

    private val sampleRate = 48000
    private val bitDurationMs = 20
    /**
     * At 48 kHz and 20 ms per bit, each bit window is 960 samples.
     */
    private val samplesPerBit = sampleRate * bitDurationMs / 1000

    private val freqZero = 18000.0
    private val freqOne = 20000.0

    private var audioRecord: AudioRecord? = null
    @Volatile private var isListening = false

    // --- Incremental decoder state machine (one decoder for the whole receive session) ---
    private enum class State { SEARCHING_PREAMBLE, READING_LENGTH, READING_PAYLOAD, READING_CHECKSUM }

    private var state = State.SEARCHING_PREAMBLE
    private val bitAccumulator = ArrayList<Boolean>()
    private var expectedPayloadLen = 0
    private val payloadBytes = ArrayList<Byte>()

    @android.annotation.SuppressLint("MissingPermission")
    fun startListening() {
        if (isListening) return

        val minBufferSize = AudioRecord.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        audioRecord = AudioRecord(
            MediaRecorder.AudioSource.MIC, sampleRate,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            minBufferSize.coerceAtLeast(samplesPerBit * 4)
        )
        // The decoder is reset before the read thread starts, so each session begins searching for
        // a preamble.
        resetDecoder()
        isListening = true
        audioRecord?.startRecording()

        Thread({
            val buffer = ShortArray(samplesPerBit)
            // Each session's thread reads its own recorder, so it ends at its stop() even when a new
            // session has started since.
            val rec = audioRecord
            while (isListening && audioRecord === rec) {
                val read = rec?.read(buffer, 0, samplesPerBit) ?: 0
                // A short read is dropped, so only full 960-sample windows reach the decoder.
                if (read == samplesPerBit) {
                    processWindow(buffer)
                }
            }
        }, "acoustic-rx").start()
    }

    /** Goertzel algorithm: signal power at a single target frequency. */
    private fun goertzelPower(samples: ShortArray, targetFreq: Double): Double {
        val n = samples.size
        // Rounds to the nearest DFT bin. The bins are 50 Hz wide (48000 / 960), so 18 kHz is bin
        // 360 and 20 kHz is bin 400.
        val k = (0.5 + (n * targetFreq) / sampleRate).toInt()
        val omega = 2.0 * Math.PI * k / n
        val coeff = 2.0 * cos(omega)
        var q1 = 0.0
        var q2 = 0.0
        for (sample in samples) {
            val q0 = coeff * q1 - q2 + sample
            q2 = q1
            q1 = q0
        }
        // This is squared magnitude, so the gate's 1.5 ratio compares powers, not amplitudes.
        return q1 * q1 + q2 * q2 - q1 * q2 * coeff
    }

    private fun processWindow(window: ShortArray) {
        val powerZero = goertzelPower(window, freqZero)
        val powerOne = goertzelPower(window, freqOne)

        val maxPower = kotlin.math.max(powerZero, powerOne)
        val minPower = kotlin.math.min(powerZero, powerOne)
        // Background-noise / false-preamble gate. Rejects a window where the two tones
        // aren't clearly distinct from each other.
        if (minPower <= 0.0 || (maxPower / minPower) < MIN_TONE_DOMINANCE_RATIO) {
            // While searching, a rejected window leaves the preamble window untouched rather than
            // clearing it.
            if (state != State.SEARCHING_PREAMBLE) {
                // A window failing the gate mid-frame means the stream has gone
                // silent/corrupt: report it and resynchronize immediately.
                onFrameError?.invoke()
                resetDecoder()
            }
            return
        }
        // Ties cannot reach here, because the ratio gate has already rejected equal powers.
        val bit = powerOne > powerZero
        handleBit(bit)
    }

    private fun handleBit(bit: Boolean) {
        when (state) {
            State.SEARCHING_PREAMBLE -> {
                bitAccumulator.add(bit)
                // This keeps a sliding window of the last 8 bits, so a preamble is found at any
                // bit offset.
                if (bitAccumulator.size > 8) bitAccumulator.removeAt(0)
                if (bitAccumulator.size == 8 && bitsToByte(bitAccumulator) == PREAMBLE) {
                    bitAccumulator.clear()
                    state = State.READING_LENGTH
                }
            }
            State.READING_LENGTH -> {
                bitAccumulator.add(bit)
                if (bitAccumulator.size == 8) {
                    expectedPayloadLen = bitsToByte(bitAccumulator) and 0xFF
                    bitAccumulator.clear()
                    payloadBytes.clear()
                    // A zero length goes straight to the checksum, where the XOR of no bytes is 0.
                    state = if (expectedPayloadLen == 0) State.READING_CHECKSUM else State.READING_PAYLOAD
                }
            }
            State.READING_PAYLOAD -> {
                bitAccumulator.add(bit)
                if (bitAccumulator.size == 8) {
                    payloadBytes.add(bitsToByte(bitAccumulator).toByte())
                    bitAccumulator.clear()
                    if (payloadBytes.size == expectedPayloadLen) state = State.READING_CHECKSUM
                }
            }
            State.READING_CHECKSUM -> {
                bitAccumulator.add(bit)
                if (bitAccumulator.size == 8) {
                    val receivedChecksum = bitsToByte(bitAccumulator).toByte()
                    val computed = payloadBytes.fold(0) { acc, b -> acc xor (b.toInt() and 0xFF) }.toByte()
                    if (receivedChecksum == computed) {
                        onDataReceived(payloadBytes.toByteArray())
                    } else {
                        onFrameError?.invoke()
                    }
                    // The decoder resynchronizes after both a good and a bad frame.
                    resetDecoder()
                }
            }
        }
    }

    private fun bitsToByte(bits: List<Boolean>): Int {
        var b = 0
        // Bits are packed MSB-first, so the first bit received becomes bit 7.
        for (bit in bits) b = (b shl 1) or (if (bit) 1 else 0)
        return b
    }

    private fun resetDecoder() {
        state = State.SEARCHING_PREAMBLE
        bitAccumulator.clear()
        payloadBytes.clear()
        expectedPayloadLen = 0
    }

    fun stop() {
        // Clearing the flag ends the read loop; after the null assignment, a pending read yields 0
        // and is skipped.
        isListening = false
        audioRecord?.stop()
        audioRecord?.release()
        audioRecord = null
    }
}
