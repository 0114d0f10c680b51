/*
 * Plays one looping background sound at a time, either generated as 16-bit mono PCM on a daemon
 * thread or streamed by a MediaPlayer from an app asset or a caller-supplied URI. Each path that
 * starts a different sound calls stop() first. stop() clears the volatile running flag that the
 * generator loop polls, waits for its thread, then releases the AudioTrack and MediaPlayer and
 * clears currentId and customLabel. currentId and customLabel report what is playing. volume is
 * clamped to 0.05..1; the generator reads it for every sample, while MediaPlayer paths receive it
 * through setVolume.
 */
package com.talsano.myapplication

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaPlayer
import android.net.Uri
import java.util.Random
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Plays ambient background sounds: most presets are PCM noise/tones synthesized on-device
 * into an [AudioTrack] on a dedicated thread, while some presets and custom sounds are
 * looped through a [MediaPlayer]. One global player per app process.
 */
object BgSoundPlayer {

    data class Preset(val id: String, val emoji: String, val label: String)

    /**
     * These ids are the keys play() dispatches on: edge_witness and roots load assets, synth
     * matches rain, ocean, cafe, fire, lofi and focus, and any other id, including white, falls to
     * the plain Gaussian noise branch.
     */
    val PRESETS = listOf(
        Preset("rain",  "🌧", "Rain"),
        Preset("ocean", "🌊", "Ocean"),
        Preset("fire",  "🔥", "Fireplace"),
        Preset("lofi",  "🎵", "Lo-Fi"),
        Preset("cafe",  "☕", "Café"),
        Preset("focus", "🧠", "Focus"),
        Preset("white", "⬜", "White Noise"),
        Preset("edge_witness", "🎶", "Edge Witness"),
        Preset("roots", "🌱", "Roots")
    )

    private const val SAMPLE_RATE = 44100
    /**
     * Samples per write; at 44100 Hz a chunk of 4096 lasts about 93 ms, which bounds how long the
     * loop takes to notice running turning false.
     */
    private const val CHUNK = 4096

    private var audioTrack: AudioTrack? = null
    private var mediaPlayer: MediaPlayer? = null
    private var thread: Thread? = null
    /**
     * Written by the calling thread and polled by the generator thread between chunks.
     */
    @Volatile private var running = false
    @Volatile var currentId: String? = null
        private set

    @Volatile var customLabel: String = ""

    /** Current volume 0.05f..1f, re-read live by the generator loop. */
    @Volatile var volume = 0.35f
        private set

    fun play(id: String, vol: Float = 0.35f, context: Context? = null) {
        // Asset-backed presets need a context; without one nothing is played
        if (id == "edge_witness") {
            if (context != null) {
                // Asking again for the asset already loaded only changes its volume, so playback
                // does not restart from the beginning.
                if (currentId == id && mediaPlayer != null) { setVolume(vol); return }
                playAsset(context, "spaces.edge.witness.mp3", "Edge Witness", id, vol)
            }
            return
        }
        if (id == "roots") {
            if (context != null) {
                if (currentId == id && mediaPlayer != null) { setVolume(vol); return }
                playAsset(context, "spaces.roots.mp3", "Roots", id, vol)
            }
            return
        }

        // The same synthesized id is still running, so only the volume changes and the noise state
        // and oscillator phase carry on.
        if (currentId == id && running) { setVolume(vol); return }
        stop()
        currentId = id
        customLabel = ""
        volume = vol.coerceIn(0.05f, 1f)
        // running must be true before the thread starts, or the loop in synth would exit at once.
        running = true
        thread = Thread({ synth(id) }, "BgSound-$id").apply { isDaemon = true; start() }
    }

    fun playAsset(context: Context, filename: String, label: String, id: String = "edge_witness", vol: Float = 0.35f) {
        stop()
        currentId = id
        customLabel = label
        volume = vol.coerceIn(0.05f, 1f)
        
        try {
            val fd = context.assets.openFd(filename)
            val mp = MediaPlayer()
            mp.setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build())
            // openFd returns a descriptor plus an offset and length inside the packaged assets, so
            // the player reads only that slice.
            mp.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
            fd.close()
            mp.isLooping = true
            mp.setVolume(volume, volume)
            // Playback begins only when asynchronous preparation finishes, so this method returns
            // before any sound is heard.
            mp.setOnPreparedListener { it.start() }
            mp.prepareAsync()
            mediaPlayer = mp
        } catch (e: Exception) {
            // A failure while opening or configuring is swallowed and leaves currentId null, so
            // callers see nothing playing.
            currentId = null
        }
    }

    fun playCustom(context: Context, uri: Uri, label: String, vol: Float = 0.35f) {
        stop()
        // "custom" is the id reported through currentId for URI-based sounds.
        currentId = "custom"
        customLabel = label
        volume = vol.coerceIn(0.05f, 1f)
        val mp = MediaPlayer()
        mp.setAudioAttributes(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build())
        // A failing URI throws to the caller after the earlier sound has already been stopped; the
        // new player is released first and nothing shows as playing.
        try { mp.setDataSource(context, uri) } catch (e: Exception) { mp.release(); currentId = null; customLabel = ""; throw e }
        mp.isLooping = true
        mp.setVolume(volume, volume)
        mp.setOnPreparedListener { it.start() }
        mp.prepareAsync()
        mediaPlayer = mp
    }

    fun setVolume(vol: Float) {
        volume = vol.coerceIn(0.05f, 1f)
        // Synthesized presets scale each sample by volume in pcm(), which re-reads it live; their
        // track keeps unit gain, so the level is applied once.
        mediaPlayer?.setVolume(volume, volume)
    }

    fun stop() {
        running = false
        // Waits up to 800 ms for the generator to leave its loop before the track is stopped here.
        thread?.join(800)
        thread = null
        // synth may already have stopped and released this track on its own exit, so failures here
        // are swallowed.
        audioTrack?.let {
            try { it.stop(); it.release() } catch (_: Exception) {}
        }
        audioTrack = null
        
        mediaPlayer?.let {
            try { it.stop(); it.release() } catch (_: Exception) {}
        }
        mediaPlayer = null
        currentId = null
        customLabel = ""
    }

    /**
     * Runs on the daemon thread: builds a streaming AudioTrack, then fills and writes one CHUNK of
     * samples per pass until running goes false.
     */
    private fun synth(id: String) {
        val minBuf = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT)
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build())
            .setAudioFormat(AudioFormat.Builder()
                .setSampleRate(SAMPLE_RATE)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .build())
            .setBufferSizeInBytes(maxOf(minBuf, CHUNK * 2))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        audioTrack = track
        track.play()

        val buf = ShortArray(CHUNK)
        val rnd = Random()

        // Pink-ish noise state (Paul Kellet's filter) for soft timbres.
        var b0 = 0.0; var b1 = 0.0; var b2 = 0.0; var b3 = 0.0; var b4 = 0.0; var b5 = 0.0; var b6 = 0.0

        // Brown (lowpassed noise) state for rain/ocean/fire.
        var brown = 0.0; var brownSm = 0.0
        var n = 0L // sample counter for slow LFOs

        while (running) {
            when (id) {
                "rain" -> for (i in 0 until CHUNK) {
                    // Leaky integrator keeping 97% of the previous value plus 3% of a new
                    // Gaussian; the next line smooths it again more slowly, and the 1.4 gain
                    // restores level lost to the filtering.
                    brown = (brown * 0.97) + (rnd.nextGaussian() * 0.03)
                    brownSm = brownSm * 0.985 + brown * 0.015
                    buf[i] = pcm(brownSm * 1.4)
                }
                "ocean" -> for (i in 0 until CHUNK) {
                    // Time comes from the running sample count, so the swell phase stays
                    // continuous across chunks.
                    val t = (n + i) / SAMPLE_RATE.toDouble()
                    // The two slow sines have 7 s and 11.3 s periods; swell spans 0..1 and swell2
                    // 0.1..1, so their product spans 0..1 and sets the noise loudness.
                    val swell = 0.5 + 0.5 * sin(2 * Math.PI * t / 7.0)
                    val swell2 = 0.55 + 0.45 * sin(2 * Math.PI * t / 11.3 + 1.2)
                    brown = brown * 0.96 + rnd.nextGaussian() * 0.04
                    buf[i] = pcm(brown * (swell * swell2) * 1.8)
                }
                "cafe" -> for (i in 0 until CHUNK) {
                    val white = rnd.nextGaussian()
                    // Pink noise via Paul Kellet filter
                    b0 = 0.99886 * b0 + white * 0.0555179
                    b1 = 0.99332 * b1 + white * 0.0750759
                    b2 = 0.96900 * b2 + white * 0.1538520
                    b3 = 0.86650 * b3 + white * 0.3104856
                    b4 = 0.55000 * b4 + white * 0.5329522
                    b5 = -0.7616 * b5 - white * 0.0168980
                    val pink = b0 + b1 + b2 + b3 + b4 + b5 + b6 + white * 0.5362
                    // b6 is updated after the sum, so each sample adds the previous sample's b6
                    // term.
                    b6 = white * 0.115926
                    buf[i] = pcm(pink * 0.18)
                }
                "fire" -> for (i in 0 until CHUNK) {
                    // Low rumble driven by occasional crackle pops
                    val crackle = if (rnd.nextInt(180) == 0) rnd.nextGaussian() * 3.5 else rnd.nextGaussian() * 0.12
                    // nextInt(180) == 0 yields about one pop per 180 samples (roughly 245 per
                    // second), with a spread of 3.5 against 0.12 for the background.
                    brown = (brown * 0.94) + (crackle * 0.06)
                    brownSm = brownSm * 0.98 + brown * 0.02
                    buf[i] = pcm((brown * 0.55) + brownSm * 0.45)
                }
                "lofi" -> for (i in 0 until CHUNK) {
                    // Soft major triad plus octave with gentle vibrato and faint hiss
                    val t = (n + i) / SAMPLE_RATE.toDouble()
                    // Vibrato scales every tone's frequency by up to ±0.3% at 5.5 Hz; the partial
                    // amplitudes sum to 0.76, leaving headroom before pcm clamps.
                    val vib = 1.0 + 0.003 * sin(2 * Math.PI * 5.5 * t)
                    val a = sin(2 * Math.PI * 261.63 * vib * t)
                    val b = sin(2 * Math.PI * 329.63 * vib * t)
                    val c = sin(2 * Math.PI * 392.0 * vib * t)
                    val d = sin(2 * Math.PI * 523.25 * vib * t)
                    val hiss = rnd.nextGaussian() * 0.04
                    buf[i] = pcm((a * 0.30 + b * 0.22 + c * 0.16 + d * 0.08 + hiss))
                }
                "focus" -> { // focus: sustained warm tones + faint air
                    for (i in 0 until CHUNK) {
                        val t = (n + i) / SAMPLE_RATE.toDouble()
                        // The tone amplitudes sum to 0.53 plus a small Gaussian term, so peaks
                        // stay well under full scale.
                        val f1 = sin(2 * Math.PI * 40.0 * t) * 0.28
                        val f2 = sin(2 * Math.PI * 80.0 * t) * 0.15
                        val f3 = sin(2 * Math.PI * 528.0 * t) * 0.10
                        buf[i] = pcm(f1 + f2 + f3 + rnd.nextGaussian() * 0.03)
                    }
                }
                else -> for (i in 0 until CHUNK) {
                    buf[i] = pcm((rnd.nextGaussian() * 0.55))
                }
            }
            // Re-checked after generating, so a chunk produced after stop() is dropped rather than
            // written to a track that stop() may be releasing.
            if (!running) break
            // A stream-mode write blocks until buffer space frees, which paces the loop to
            // playback speed.
            track.write(buf, 0, buf.size)
            n += CHUNK
        }
        try { track.stop(); track.release() } catch (_: Exception) {}
    }

    /**
     * Scales v by Short.MAX_VALUE and the live volume, then rounds and clamps to ±32767. For
     * example, v = 0.5 at volume 0.35 gives 5734.2, stored as 5734, while v = 4 at volume 1 clamps
     * to 32767.
     */
    private fun pcm(v: Double): Short {
        val s = (v * Short.MAX_VALUE * volume).roundToInt()
            .coerceIn(-Short.MAX_VALUE.toInt(), Short.MAX_VALUE.toInt())
        return s.toShort()
    }
}
