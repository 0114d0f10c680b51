/*
 * Joins one LiveKit room for a video call or an audio space and drives everything the app does in
 * it: media, renderers, mic-capture transcription, data messages and space moderation. joinCall
 * records the room and identity, then on an IO coroutine fetches a token over HTTP, creates the
 * Room, starts event collection before connecting, and enables the mic and camera as requested.
 * Renderers and tracks can arrive in either order, so the attach helpers only bind once track,
 * renderer and room all exist, and each is retried when a missing piece shows up. Reactions, hand
 * raises, chat, mute state and moderation go out as data messages on fixed topics; promote and
 * demote are also sent to the server over HTTP with an API key from shared preferences. The room,
 * identity and roster state are touched from IO coroutines, the main thread and a capture thread,
 * hence the volatile, synchronized and concurrent fields; leaveCall resets them all and destroy
 * cancels the scope last.
 */
package com.talsano.myapplication

import android.content.Context
import android.media.AudioManager
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoCaptureParameter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink
import org.json.JSONObject

/**
 * LiveKit call / space manager.
 *
 * Joins a LiveKit room for a video call or an audio space, renders local and remote
 * video, and exchanges reactions, ρ data, chat and space-moderation messages over
 * LiveKit data topics.
 */
class LiveKitCallManager(
    internal val context: Context,
    internal val onConnected: () -> Unit,
    internal val onDisconnected: () -> Unit,
    internal val onRemoteVideoTrack: (RemoteVideoTrack) -> Unit,
    internal val onError: (String) -> Unit,
    internal val onReaction: (String) -> Unit,
    internal val emitLog: (String) -> Unit,
    internal val onParticipantVideo: ((String, RemoteVideoTrack) -> Unit)? = null,
    internal val onParticipantLeft: ((String) -> Unit)? = null,
    internal val onRhoSeed: ((String) -> Unit)? = null,
    internal val onRhoDelta: ((ByteArray) -> Unit)? = null,
    internal val onHandRaised: ((String) -> Unit)? = null,
    internal val onHandLowered: ((String) -> Unit)? = null,
    internal val onLocalRoleChanged: ((Boolean) -> Unit)? = null,
    // Identities currently speaking.
    internal val onSpeakersChanged: ((Set<String>) -> Unit)? = null,
    // Full roster + speaker set in one shot.
    private val onRoster: ((Set<String>, Set<String>) -> Unit)? = null,
    // Someone broadcast a mute/unmute state change. identity, muted.
    internal val onMuteChanged: ((String, Boolean) -> Unit)? = null,
    // Background sound. (soundId, volume)
    internal val onBgSound: ((String, Float) -> Unit)? = null,
    // Display name received. (identity, name)
    internal val onNameReceived: ((String, String) -> Unit)? = null,
    // Co-host granted. (grantedIdentity)
    internal val onCoHostGranted: ((String) -> Unit)? = null,
    // Host ended the entire space for all participants.
    internal val onSpaceEnded: (() -> Unit)? = null,
    // Host handed off to a new host without disconnecting. (newHostIdentity)
    internal val onHostChanged: ((String) -> Unit)? = null,
    // Host force-muted this participant's mic.
    internal val onForceMuted: (() -> Unit)? = null,
    // Recoverable error. (errorText)
    internal val onSoftError: ((String) -> Unit)? = null,
    // Space chat message. (sender, senderName, text)
    internal val onChatReceived: ((String, String, String) -> Unit)? = null
) {
    // Assigned in joinCall before connect() and nulled in leaveCall, so every sender reaches the
    // room through a null-safe call and does nothing when there is no room.
    internal var room: Room? = null
    // SupervisorJob keeps one failed child, such as a failed publish, from cancelling the other
    // coroutines in this scope.
    internal val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // RoomEventCollector's callbacks, each pointed at the helper that holds its body.
    internal val callbacks = LiveKitCallManagerCallbacks(this)

    // Each outside URL through the outside-base setting.
    private fun outside(url: String) = ConfigManager(context).outsideUrl(url)

    // Re-read from the camera publication in joinCall and setVideoEnabled, because enabling the
    // camera can produce a new track object.
    private var localVideoTrack: LocalVideoTrack? = null
    internal var remoteVideoTrack: RemoteVideoTrack? = null
    private var localRenderer: TextureViewRenderer? = null
    private var remoteRenderer: TextureViewRenderer? = null

    // Sink tapping local frames for ρ; removed in stopTap().
    private var rhoFrameSink: VideoSink? = null

    // Multi-participant video: identity → subscribed track, renderer and attach state.
    internal val participantTracks    = ConcurrentHashMap<String, RemoteVideoTrack>()
    internal val participantRenderers = ConcurrentHashMap<String, TextureViewRenderer>()
    // Marked true only after addRenderer succeeds, so a failed or pending attach is retried the
    // next time attachParticipant runs for that identity.
    internal val participantAttached  = ConcurrentHashMap<String, Boolean>()

    // Cleared in leaveCall together with the roster and speaker sets.
    internal val lostConfirmedIds: MutableSet<String> = Collections.synchronizedSet(HashSet())

    // Space state
    @Volatile internal var spaceRoom: String? = null
    @Volatile internal var spaceIdentity: String? = null
    // Set from the publish flag in joinCall, cleared by stepDown and leaveCall; setMuted reads it
    // to decide whether unmuting restarts transcription.
    @Volatile var canPublishNow = false
        internal set
    // Reset to false in leaveCall.
    @Volatile internal var micEnabledByPermissions = false
    var myDisplayName: String = ""
    var spaceTitle: String = ""
    internal val speakingIds: MutableSet<String> = Collections.synchronizedSet(HashSet())

    // Full roster; separate from speakerIds — participants can join without publish rights.
    internal val rosterIds:  MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())
    // Changed locally by moderate and stepDown before any server reply, so the roster shown
    // reflects the request right away.
    internal val speakerIds: MutableSet<String> = Collections.synchronizedSet(HashSet())
    // Sent as the "role" field of each published transcript line.
    var mySpaceRole: String = "speaker"

    /**
     * Role of a participant: the "role" field of its metadata JSON if present,
     * otherwise "speaker" when it may publish and "listener" when not.
     */
    internal fun roleOf(p: Participant): String {
        // Examples: metadata {"role":"host"} gives "host"; no role field and canPublish true gives
        // "speaker"; null metadata parses as "{}"; unparsable metadata falls through to the
        // permission check.
        try {
            val m = JSONObject(p.metadata ?: "{}")
            val r = m.optString("role", "")
            if (r == "listener") return "listener"
            if (r.isNotEmpty()) return r
        } catch (_: Exception) {}
        return if (p.permissions?.canPublish == true) "speaker" else "listener"
    }

    // Snapshots the roster and speaker sets and hands them to onRoster on the main thread.
    internal suspend fun emitRoster() {
        // Iterating a synchronized set needs its own lock, so each set is copied under that lock;
        // the copies can then be handed off without further locking.
        val all = synchronized(rosterIds) { rosterIds.toSet() }
        val spk = synchronized(speakerIds) { speakerIds.toSet() }
        // Listeners receive immutable snapshots on the main thread, so later changes to the live
        // sets do not reach them.
        withContext(Dispatchers.Main) { onRoster?.invoke(all, spk) }
    }

    // Microphone-capture state (transcription over the local outgoing audio).
    @Volatile private var transcriptActive = false
    private var transcriptThread: Thread? = null

    // ── Microphone-capture transcription ─────────────────────────────────────
    // AudioRecord captures the mic in 3-second chunks, which are POSTed as WAV to
    // TRANSCRIBE_URL; results are published as "space.transcript" data messages.

    fun startTranscription() {
        // The flag makes repeated calls, for example from setMuted, a no-op while a capture thread
        // is running.
        if (transcriptActive) return
        transcriptActive = true
        transcriptThread = Thread({
            val sr = TX_SAMPLE_RATE
            // Mono 16-bit PCM at TX_SAMPLE_RATE; ERROR_BAD_VALUE means the device rejects this
            // format, so capture is abandoned and the flag is cleared so a later call can try
            // again.
            val minBuf = android.media.AudioRecord.getMinBufferSize(
                sr, android.media.AudioFormat.CHANNEL_IN_MONO,
                android.media.AudioFormat.ENCODING_PCM_16BIT)
            if (minBuf == android.media.AudioRecord.ERROR_BAD_VALUE) {
                transcriptActive = false; return@Thread
            }
            // Buffer is at least sr*2 bytes; at 16000 Hz that is 32000 bytes, one second of 16-bit
            // mono audio.
            val recorder = try {
                android.media.AudioRecord(
                    android.media.MediaRecorder.AudioSource.MIC, sr,
                    android.media.AudioFormat.CHANNEL_IN_MONO,
                    android.media.AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(minBuf, sr * 2))
            } catch (_: Exception) { transcriptActive = false; return@Thread }
            // Releases the recorder on failure and clears the flag so the manager does not believe
            // capture is running.
            if (recorder.state != android.media.AudioRecord.STATE_INITIALIZED) {
                recorder.release(); transcriptActive = false; return@Thread
            }
            recorder.startRecording()
            emitLog("[TX] AudioRecord started for transcription")
            // Holds one whole chunk: 3 s × 16000 Hz = 48000 samples.
            val buf = ShortArray(TX_CHUNK_SECONDS * sr)
            var sampleCount = 0
            while (transcriptActive) {
                // Reads continue at sampleCount, so a chunk can be filled across several partial
                // reads; a read of zero or less adds nothing.
                val read = recorder.read(buf, sampleCount, buf.size - sampleCount)
                if (read <= 0) continue
                sampleCount += read
                if (sampleCount >= buf.size) {
                    sampleCount = 0
                    // Copied because buf is refilled from index 0 right away while the coroutine
                    // may still be using the chunk.
                    val chunk = buf.copyOf(buf.size)
                    scope.launch { publishTranscriptionChunk(chunk) }
                }
            }
            // Reached once stopTranscription clears the flag and the current read returns; the
            // recorder is released on this thread.
            try { recorder.stop(); recorder.release() } catch (_: Exception) {}
            emitLog("[TX] AudioRecord stopped")
        }, "SpaceTranscribe").also { it.isDaemon = true; it.start() }
    }

    fun stopTranscription() {
        // Only signals the capture loop; the recorder is stopped and released by the capture
        // thread itself.
        transcriptActive = false
        transcriptThread?.interrupt()
        transcriptThread = null
    }

    // Returns the trimmed "text" field of the JSON reply, or an empty string on any failure,
    // including HTTP error codes, which make inputStream throw.
    internal fun transcribeChunk(pcm: ShortArray): String {
        return try {
            // A 3-second chunk of 48000 samples becomes 96000 data bytes plus the 44-byte header,
            // 96044 bytes in all.
            val wav = pcmToWav(pcm, TX_SAMPLE_RATE)
            val conn = URL(outside(TRANSCRIBE_URL)).openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "audio/wav")
            conn.doOutput = true
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.outputStream.use { it.write(wav) }
            val resp = conn.inputStream.bufferedReader().readText()
            conn.disconnect()
            JSONObject(resp).optString("text", "").trim()
        } catch (_: Exception) { "" }
    }

    /** Wrap a mono signed-16-bit PCM array in a minimal 44-byte WAV header. */
    private fun pcmToWav(pcm: ShortArray, sampleRate: Int): ByteArray {
        // Two bytes per sample; the RIFF size written below is 36 + dataLen, the file length minus
        // the 8-byte RIFF header, e.g. 96036 for 96000 data bytes.
        val dataLen = pcm.size * 2
        val buf = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()); buf.putInt(36 + dataLen)
        buf.put("WAVEfmt ".toByteArray()); buf.putInt(16)
        // Audio format 1 (PCM) and 1 channel.
        buf.putShort(1); buf.putShort(1)
        // Byte rate = sampleRate × 2 bytes per mono 16-bit frame, e.g. 32000 at 16000 Hz; block
        // align 2 and 16 bits per sample follow.
        buf.putInt(sampleRate); buf.putInt(sampleRate * 2)
        buf.putShort(2); buf.putShort(16)
        buf.put("data".toByteArray()); buf.putInt(dataLen)
        // Little-endian order from the buffer setup gives the sample byte order WAV expects.
        pcm.forEach { buf.putShort(it) }
        return buf.array()
    }

    // Publishes a transcript line on "space.transcript"; a partial result identical
    // to the previous partial one is skipped.
    private var lastPartialText = ""

    internal fun publishTranscript(text: String, isPartial: Boolean = false) {
        // Example: partial "hel", partial "hel" again (skipped), final "hello" (sent, memory
        // cleared), then partial "hel" is sent again.
        if (isPartial && text == lastPartialText) return
        if (!isPartial) lastPartialText = ""
        else lastPartialText = text
        // lastPartialText has already been updated, so with no identity a text is still remembered
        // though nothing is sent.
        val id = spaceIdentity ?: return
        val payload = JSONObject()
            .put("speaker", id)
            .put("speakerName", if (myDisplayName.isNotEmpty()) myDisplayName else id.take(8))
            .put("role", mySpaceRole)
            .put("text", text)
            .put("partial", isPartial)
            .toString()
        // Failures are dropped; a lost transcript line is not retried.
        scope.launch {
            try { room?.localParticipant?.publishData(payload.toByteArray(), topic = "space.transcript") }
            catch (_: Exception) {}
        }
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /** Join an audio space; asSpeaker decides whether the mic is published. */
    fun joinSpace(roomName: String, nodeId: String, asSpeaker: Boolean) {
        // Never with video and never as host; asSpeaker becomes the publish flag, so listeners get
        // a token without publish rights.
        joinCall(roomName, nodeId, false, asSpeaker, false)
    }

    /** Join a room (1:1 call or group space). Fetches a signed LiveKit token first.
     *  withVideo=false → audio-only (no camera prompt, no video track).
     *  publish=false → listener mode: audio output stays active (you hear the space)
     *    but the mic track is never created and canPublish is false on the token. */
    fun joinCall(roomName: String, nodeId: String, withVideo: Boolean, publish: Boolean = true, asHost: Boolean = false) {
        // Set before the coroutine starts so raiseHand, chat and the other senders see the
        // identity right away, even while the token is still being fetched.
        spaceRoom = roomName
        spaceIdentity = nodeId
        canPublishNow = publish

        // Everything from the token fetch onward runs on IO, because fetchToken and connect block
        // on the network.
        scope.launch {
            try {
                emitLog("[LIVEKIT] Fetching token room=$roomName id=${nodeId.take(8)} publish=$publish host=$asHost")
                // Throws on HTTP or JSON failure; the catch below reports it and no Room is
                // created.
                val token = fetchToken(roomName, nodeId, publish, asHost)
                emitLog("[LIVEKIT] Token OK — connecting to SFU")

                // Camera capture defaults to 640×480 at up to 30 fps for any camera track this
                // room creates.
                val room = LiveKit.create(
                    context.applicationContext,
                    RoomOptions(
                        adaptiveStream = true,
                        dynacast = true,
                        videoTrackCaptureDefaults = LocalVideoTrackOptions(
                            captureParams = VideoCaptureParameter(
                                width = 640, height = 480, maxFps = 30
                            )
                        )
                    )
                )
                // Stored before connect() so the attach helpers and senders can use the room as
                // soon as the connection is up.
                this@LiveKitCallManager.room = room

                // Start event observer BEFORE connect so no early-connect events are missed.
                scope.launch { onJoinCallEvents(room) }

                // Waits for the connection to finish before audio routing and publishing below,
                // which need a connected room.
                room.connect(outside(LIVEKIT_URL), token)
                emitLog("[LIVEKIT] connect() returned")

                val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

                // Audio handling runs on the main thread before the mic is enabled.
                withContext(Dispatchers.Main) { onJoinCallAudio(am) }

                // Listeners never enable the mic or start transcription; speakers do both once
                // connected.
                if (!publish) {
                    emitLog("[LIVEKIT] joined as listener — audio output active, mic off")
                } else {
                    room.localParticipant.setMicrophoneEnabled(true)
                    startTranscription()
                    emitLog("[LIVEKIT] Microphone enabled (speaker)")
                }

                // Only after the mic step; the camera track exists only once setCameraEnabled
                // returns, so the publication is looked up afterwards.
                if (withVideo) {
                    room.localParticipant.setCameraEnabled(true)
                    // Null when the camera did not publish; attachLocal then returns without
                    // attaching.
                    val pub = room.localParticipant.getTrackPublication(Track.Source.CAMERA)
                    localVideoTrack = pub?.track as? LocalVideoTrack
                    withContext(Dispatchers.Main) { onJoinCallAttachLocal() }
                    emitLog("[LIVEKIT] Camera enabled — track=${localVideoTrack != null}")
                }

            } catch (e: Throwable) {
                // Throwable is caught, not just Exception, so native failures are logged too
                // instead of ending the coroutine unreported.
                emitLog(">>> [LIVEKIT] joinCall failed: ${e::class.simpleName}: ${e.message}")
                // An Error, such as LiveKit's native media failing to load, is reported by the key alone.
                withContext(Dispatchers.Main) { onJoinCallError(e as? Exception ?: Exception()) }
            }
        }
    }

    // Attach the remote video track to its renderer once track, renderer and room all exist.
    internal fun attachRemote() {
        // The flag keeps one renderer from being added to the same track twice when several events
        // retry this call.
        if (remoteAttached) return
        val ren = remoteRenderer ?: return
        val track = remoteVideoTrack ?: return
        val r = room ?: return
        // Failures here are ignored; the addRenderer step below decides whether the attach counts
        // as done.
        try { r.initVideoRenderer(ren) } catch (_: Exception) {}
        // The flag is set only on success, so a failed attach is retried on the next call.
        try { track.addRenderer(ren); remoteAttached = true }
        catch (e: Exception) { emitLog(">>> [LIVEKIT] attachRemote: ${e.message}") }
    }

    internal fun attachLocal() {
        // Same order and retry rule as attachRemote, for the camera self-view.
        if (localAttached) return
        val ren = localRenderer ?: return
        val track = localVideoTrack ?: return
        val r = room ?: return
        try { r.initVideoRenderer(ren) } catch (_: Exception) {}
        try { track.addRenderer(ren); localAttached = true }
        catch (e: Exception) { emitLog(">>> [LIVEKIT] attachLocal: ${e.message}") }
    }

    /**
     * Set (replacing) the renderer the remote video renders into. Called before the
     * track arrives this no-ops; the track subscription retries via attachRemote.
     */
    fun setRemoteRenderer(renderer: TextureViewRenderer?) {
        // Replacing the renderer clears the attached flag so the new one gets bound; with null,
        // attachRemote returns at the renderer check.
        remoteRenderer = renderer
        remoteAttached = false
        attachRemote()
    }

    internal var remoteAttached = false
    private var localAttached = false

    /** Set (replacing) the local self-view renderer and attach the camera track to it. */
    fun setLocalRenderer(renderer: TextureViewRenderer?) {
        localRenderer = renderer
        localAttached = false
        attachLocal()
    }

    /** Set or clear (null) the renderer for one participant's video. */
    fun setParticipantRenderer(identity: String, renderer: TextureViewRenderer?) {
        // Clearing drops the renderer and attach state but keeps the track, so setting a renderer
        // again later reattaches it.
        if (renderer == null) {
            participantRenderers.remove(identity)
            participantAttached.remove(identity)
            return
        }
        participantRenderers[identity] = renderer
        // Reset so attachParticipant binds this renderer even if an earlier one for the same
        // identity was attached.
        participantAttached[identity] = false
        attachParticipant(identity)
    }

    /** Internal: attach a participant's track to its renderer once both exist. */
    internal fun attachParticipant(identity: String) {
        // The subscription side fills participantTracks; whichever of track or renderer arrives
        // second completes the attach.
        if (participantAttached[identity] == true) return
        val ren = participantRenderers[identity] ?: return
        val track = participantTracks[identity] ?: return
        val r = room ?: return
        try { r.initVideoRenderer(ren) } catch (_: Exception) {}
        try { track.addRenderer(ren); participantAttached[identity] = true }
        catch (e: Exception) { emitLog(">>> [LIVEKIT] attachParticipant: ${e.message}") }
    }

    /** Identities with a subscribed video track. */
    fun participantIds(): Set<String> = participantTracks.keys.toSet()

    fun switchCamera() {
        // Run in the scope so the camera switch does not block the caller; errors are only logged.
        scope.launch {
            try { localVideoTrack?.switchCamera() }
            catch (e: Exception) { emitLog(">>> [LIVEKIT] switchCamera: ${e.message}") }
        }
    }

    /** Tap local camera frames, converted to NV21: (bytes, width, height, rotation). */
    fun tapLocalFrames(onNv21: (ByteArray, Int, Int, Int) -> Unit) {
        // Requires a camera track, so this must be called after the camera is enabled by joinCall
        // or setVideoEnabled.
        val track = localVideoTrack
        if (track == null) {
            emitLog(">>> [RHO] no local track to tap")
            return
        }
        // Each delivered frame is converted to I420 and then NV21; a frame that cannot be
        // converted or throws is dropped without stopping the tap.
        val sink = VideoSink { frame ->
            try {
                val i420 = frame.buffer.toI420() ?: return@VideoSink
                val w = i420.width
                val h = i420.height
                val nv21 = i420ToNv21(i420, w, h)
                // Released once the NV21 copy is made, before the callback, so the callback never
                // holds the I420 buffer.
                i420.release()
                onNv21(nv21, w, h, frame.rotation)
            } catch (_: Exception) {}
        }
        // Kept so stopTap can remove this exact sink from the track.
        rhoFrameSink = sink
        try {
            track.addRenderer(sink)
            emitLog("[RHO] local frame tap attached")
        } catch (e: Exception) {
            emitLog(">>> [RHO] tap attach failed: ${e.message}")
        }
    }

    fun stopTap() {
        val sink = rhoFrameSink ?: return
        // Removal failures are ignored; the reference is cleared either way, so a second stopTap
        // returns early.
        try { localVideoTrack?.removeRenderer(sink) } catch (_: Exception) {}
        rhoFrameSink = null
    }

    // Copies the Y plane row by row, then interleaves V and U (NV21 order).
    private fun i420ToNv21(i420: VideoFrame.I420Buffer, w: Int, h: Int): ByteArray {
        // NV21 is a full Y plane plus half as many interleaved chroma bytes: 640×480 gives 307200
        // Y bytes and 153600 VU bytes, 460800 in all.
        val out = ByteArray(w * h * 3 / 2)
        val dataY = i420.dataY
        val dataU = i420.dataU
        val dataV = i420.dataV
        val strideY = i420.strideY
        val strideU = i420.strideU
        val strideV = i420.strideV
        var pos = 0
        // Rows are copied one at a time because strideY can exceed w; the buffer position is set
        // per row, through Buffer so the call binds to Buffer.position(int) rather than the
        // ByteBuffer override.
        for (row in 0 until h) {
            (dataY as Buffer).position(row * strideY)
            dataY.get(out, pos, w)
            pos += w
        }
        // Chroma planes are half-size in both directions, e.g. 320×240 for a 640×480 frame.
        val chromaW = w / 2
        val chromaH = h / 2
        for (row in 0 until chromaH) {
            val vRow = row * strideV
            val uRow = row * strideU
            for (col in 0 until chromaW) {
                // V before U is the NV21 order; absolute gets leave the U and V buffer positions
                // untouched.
                out[pos++] = dataV.get(vRow + col)
                out[pos++] = dataU.get(uRow + col)
            }
        }
        return out
    }

    fun sendReaction(emoji: String) {
        scope.launch {
            // The emoji's bytes are the whole payload on the "reaction" topic.
            try { room?.localParticipant?.publishData(emoji.toByteArray(), topic = "reaction") }
            catch (e: Exception) { emitLog(">>> [LIVEKIT] sendReaction: ${e.message}") }
        }
    }

    fun sendRhoSeed(url: String) {
        scope.launch {
            // The URL is sent as plain bytes on the "rho.seed" topic.
            try { room?.localParticipant?.publishData(url.toByteArray(), topic = "rho.seed") }
            catch (e: Exception) { emitLog(">>> [LIVEKIT] sendRhoSeed: ${e.message}") }
        }
    }

    fun sendRhoDelta(bytes: ByteArray) {
        scope.launch {
            // Failures are dropped without logging.
            try { room?.localParticipant?.publishData(bytes, topic = "rho.delta") }
            catch (_: Exception) {}
        }
    }

    fun setMuted(muted: Boolean) {
        // Muted speech is not transcribed either; unmuting a speaker transcribes again.
        if (muted) stopTranscription() else if (canPublishNow) startTranscription()
        // The mic change runs in the scope, while the transcription change above takes effect at
        // once on the caller's thread.
        scope.launch {
            try { room?.localParticipant?.setMicrophoneEnabled(!muted) }
            catch (_: Exception) {}
        }
    }

    fun setVideoEnabled(enabled: Boolean) {
        scope.launch {
            try {
                room?.localParticipant?.setCameraEnabled(enabled)
                // Only enabling refreshes the track and reattaches the self-view; disabling leaves
                // localVideoTrack as it was.
                if (enabled) {
                    val pub = room?.localParticipant?.getTrackPublication(Track.Source.CAMERA)
                    localVideoTrack = pub?.track as? LocalVideoTrack
                    // Cleared so the re-read track gets bound to the existing renderer.
                    localAttached = false
                    withContext(Dispatchers.Main) { attachLocalFromVideoEnabled() }
                }
            } catch (_: Exception) {}
        }
    }

    fun leaveCall() {
        // Stopped first and synchronously, so capture ends even before the disconnect coroutine
        // runs.
        stopTranscription()
        // Not cancellable, so destroy() cancelling the scope right after still resets the state.
        scope.launch(NonCancellable) {
            // Disconnect errors are ignored so the state reset below always runs.
            try { room?.disconnect() } catch (_: Exception) {}
            room = null
            spaceRoom = null
            spaceIdentity = null
            canPublishNow = false
            micEnabledByPermissions = false
            localVideoTrack = null
            remoteVideoTrack = null
            remoteRenderer = null
            localRenderer = null
            remoteAttached = false
            localAttached = false
            // Speaking and roster state is cleared here; the participant track and renderer maps
            // are left as they are.
            rosterIds.clear()
            speakerIds.clear()
            speakingIds.clear()
            lostConfirmedIds.clear()
            withContext(Dispatchers.Main) { onLeaveCallAudio() }
            emitLog("[LIVEKIT] left room — audio restored")
        }
    }

    fun destroy() {
        // Disconnects at once on the caller's thread, then leaveCall resets the state in its own
        // coroutine before the scope is cancelled.
        try { room?.disconnect() } catch (_: Exception) {}
        leaveCall()
        scope.cancel()
    }

    private fun fetchToken(roomName: String, identity: String, publish: Boolean = true, asHost: Boolean = false): String {
        // publish maps to "1" or "0" in the query; data=1 is always sent.
        val pub = if (publish) "1" else "0"
        val role = if (asHost) "&role=host" else ""
        // The title is added only for hosts with a non-blank title; URLEncoder turns spaces into
        // '+', so "Morning chat" becomes "Morning+chat".
        val title = if (asHost && spaceTitle.isNotBlank()) "&title=" + URLEncoder.encode(spaceTitle, "UTF-8") else ""
        // Example URL: TOKEN_BASE?room=r1&identity=n1&publish=0&data=1 for a listener; a host adds
        // &role=host and the optional title.
        val conn = URL(outside(TOKEN_BASE) + "?room=" + URLEncoder.encode(roomName, "UTF-8") +
            "&identity=" + URLEncoder.encode(identity, "UTF-8") +
            "&publish=$pub&data=1$role$title").openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 8_000
        conn.readTimeout = 8_000
        // The API key header is sent only when the stored key is non-blank; the same lookup is
        // repeated in stepDown and moderate.
        val apiKey = context.getSharedPreferences("talsano_portal", Context.MODE_PRIVATE)
            .getString("api_key", "") ?: ""
        if (apiKey.isNotBlank()) conn.setRequestProperty("X-API-Key", apiKey)
        // Blocking read on the IO coroutine; an HTTP error status makes inputStream throw, which
        // joinCall reports.
        val resp = conn.inputStream.bufferedReader().readText()
        conn.disconnect()
        // getString throws when "token" is missing, which also ends up in joinCall's catch.
        return JSONObject(resp).getString("token")
    }

    fun lowerHand() {
        val me = spaceIdentity ?: return
        scope.launch {
            // Payload is the local identity's bytes, matching raiseHand on the "space.hand" topic.
            try { room?.localParticipant?.publishData(me.toByteArray(), topic = "space.lowerhand") }
            catch (_: Exception) {}
        }
    }

    // Payload and topic are passed through unchanged; the default topic is "space.data".
    fun sendDataMessage(payload: String, topic: String = "space.data") {
        scope.launch {
            try { room?.localParticipant?.publishData(payload.toByteArray(), topic = topic) }
            catch (e: Exception) { emitLog(">>> [LIVEKIT] sendData: ${e.message}") }
        }
    }

    fun sendSpaceChat(senderName: String, text: String) {
        val me = spaceIdentity ?: return
        // Returns without sending when no space identity is set; the sender is always the local
        // identity, while senderName comes from the caller.
        val payload = JSONObject()
            .put("sender", me)
            .put("senderName", senderName)
            .put("text", text)
            .toString()
        scope.launch {
            try { room?.localParticipant?.publishData(payload.toByteArray(), topic = "space.chat") }
            catch (e: Exception) {
                emitLog(">>> [SPACE] sendSpaceChat: ${e.message}")
                // Publish failures are reported on the main thread; a missing room is not a
                // failure, since the null-safe call simply does nothing.
                withContext(Dispatchers.Main) { reportSpaceChatFailure() }
            }
        }
    }

    fun sendMuteState(muted: Boolean) {
        val me = spaceIdentity ?: return
        scope.launch {
            try {
                // Payload format is "identity:1" for muted and "identity:0" for unmuted.
                room?.localParticipant?.publishData(
                    "$me:${if (muted) "1" else "0"}".toByteArray(), topic = "space.mute")
            } catch (_: Exception) {}
        }
    }

    fun raiseHand() {
        val me = spaceIdentity ?: return
        scope.launch {
            try { room?.localParticipant?.publishData(me.toByteArray(), topic = "space.hand") }
            catch (e: Exception) {
                emitLog(">>> [SPACE] raiseHand: ${e.message}")
                // The failure report runs on the main thread, like sendSpaceChat's.
                withContext(Dispatchers.Main) { reportRaiseHandFailure() }
            }
        }
    }

    fun promote(identity: String) = moderate(identity, true)

    fun demote(identity: String) = moderate(identity, false)

    fun forceMute(identity: String) {
        scope.launch {
            try {
                // Only broadcast over the data channel; unlike moderate, no server request is
                // made.
                room?.localParticipant?.publishData(identity.toByteArray(), topic = "space.forcemute")
                emitLog("[SPACE] force-mute broadcast → ${identity.take(8)}")
            } catch (e: Exception) {
                emitLog(">>> [SPACE] forceMute failed: ${e.message}")
                withContext(Dispatchers.Main) { reportForceMuteFailed() }
            }
        }
    }

    fun endForAll() {
        scope.launch {
            // The literal payload "end" on the "space.ended" topic.
            try { room?.localParticipant?.publishData("end".toByteArray(), topic = "space.ended") }
            catch (e: Exception) { emitLog(">>> [SPACE] endForAll failed: ${e.message}") }
        }
    }

    fun handOffHost(nextHostIdentity: String) {
        scope.launch {
            // Payload is the next host's identity; nothing here changes local role or speaker
            // state.
            try { room?.localParticipant?.publishData(nextHostIdentity.toByteArray(), topic = "space.host_changed") }
            catch (e: Exception) { emitLog(">>> [SPACE] handOffHost failed: ${e.message}") }
        }
    }

    /** Give up speaker rights: mute, broadcast the demotion and tell the server. */
    fun stepDown() {
        val me = spaceIdentity ?: return
        // Local state changes right away on the caller's thread; the mic, broadcast and server
        // steps follow in the coroutine.
        canPublishNow = false
        speakerIds.remove(me)
        scope.launch {
            try { room?.localParticipant?.setMicrophoneEnabled(false) } catch (_: Exception) {}
            try { room?.localParticipant?.publishData(me.toByteArray(), topic = "space.demote") } catch (_: Exception) {}
            // Without a room name the server step is skipped and, because of the early return, so
            // is emitRoster.
            val spaceRoomName = spaceRoom ?: return@launch
            try {
                val encMe = URLEncoder.encode(me, "UTF-8")
                // Both identity and caller are the local identity, since this participant demotes
                // itself.
                val conn = URL(outside(SPACE_BASE) + "/demote?room=" + URLEncoder.encode(spaceRoomName, "UTF-8") +
                    "&identity=$encMe&caller=$encMe").openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 6_000
                conn.readTimeout = 6_000
                val apiKey = context.getSharedPreferences("talsano_portal", Context.MODE_PRIVATE)
                    .getString("api_key", "") ?: ""
                if (apiKey.isNotBlank()) conn.setRequestProperty("X-API-Key", apiKey)
                // Only the status code is logged; a failing code does not restore the local
                // speaker state.
                val code = conn.responseCode
                conn.disconnect()
                emitLog("[SPACE] stepDown → http $code")
            } catch (e: Exception) {
                emitLog(">>> [SPACE] stepDown server: ${e.message}")
            }
            // Runs whether or not the server call succeeded.
            emitRoster()
        }
    }

    // Promote/demote another participant: update the local speaker set, broadcast
    // "space.promote"/"space.demote" and report the change to the server.
    private fun moderate(identity: String, promote: Boolean) {
        // Nothing changes, locally or remotely, when not in a space.
        val spaceRoomName = spaceRoom ?: return
        val action = if (promote) "promote" else "demote"
        // Adding an identity already present or removing one that is absent changes nothing, so
        // repeated calls are harmless locally.
        if (promote) speakerIds.add(identity) else speakerIds.remove(identity)
        scope.launch {
            // Emitted before the network steps so the roster updates right away.
            emitRoster()
            // Without a caller identity the local change and roster emit stand, but neither the
            // broadcast nor the server request is made.
            val caller = spaceIdentity ?: return@launch
            try {
                room?.localParticipant?.publishData(identity.toByteArray(), topic = "space.$action")
                emitLog("[SPACE] DATA $action broadcast → ${identity.take(8)}")
            } catch (e: Exception) {
                emitLog(">>> [SPACE] DATA $action failed: ${e.message}")
            }
            try {
                val conn = URL(outside(SPACE_BASE) + "/$action?room=" + URLEncoder.encode(spaceRoomName, "UTF-8") +
                    "&identity=" + URLEncoder.encode(identity, "UTF-8") +
                    "&caller=" + URLEncoder.encode(caller, "UTF-8")).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 8_000
                conn.readTimeout = 8_000
                val apiKey = context.getSharedPreferences("talsano_portal", Context.MODE_PRIVATE)
                    .getString("api_key", "") ?: ""
                if (apiKey.isNotBlank()) conn.setRequestProperty("X-API-Key", apiKey)
                val code = conn.responseCode
                // On a non-200 reply up to 120 characters of the error body are logged;
                // errorStream can be null, which gives an empty body.
                val body = if (code != 200) {
                    try { conn.errorStream?.bufferedReader()?.readText()?.take(120) ?: "" }
                    catch (_: Exception) { "" }
                } else ""
                conn.disconnect()
                emitLog("[SPACE] HTTP $action ${identity.take(8)} → $code" +
                    if (body.isNotEmpty()) " ($body)" else "")
            } catch (e: Exception) {
                emitLog(">>> [SPACE] HTTP $action failed: ${e.message}")
            }
        }
    }

    companion object {
        const val LIVEKIT_URL = "wss://livekit.example"
        const val SPACE_BASE = "https://portal.example/api/v1/livekit/space"
        const val TOKEN_BASE = "https://portal.example/api/livekit/token"
        const val TRANSCRIBE_URL = "https://explorer-api.example/api/space/transcribe"
        /**
         * With TX_SAMPLE_RATE this sizes each transcription chunk at 3 × 16000 = 48000 samples.
         */
        const val TX_CHUNK_SECONDS = 3
        const val TX_SAMPLE_RATE = 16000
    }
}
