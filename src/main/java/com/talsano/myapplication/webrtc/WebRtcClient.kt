/*
 * Wraps one WebRTC peer connection built in init: the factory, a connection with an empty ICE
 * server list, a local audio track and a data channel. Local offers are rewritten to put VP8 first
 * and sent through Signaling, and remote offers are answered through AnswerCreateObserver. Remote
 * video found by either onAddStream or onTrack goes to watchFirstFrame, which records the track
 * and attaches a first-frame sink. A stats poller reports stalled inbound bytes through
 * onDeadReceive, and close cancels it before stopping capture, the channel and the connection.
 */
package com.talsano.myapplication.webrtc

import android.content.Context
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

/** An SdpObserver that does nothing; the observers override what they need. */
open class SdpObserverAdapter : SdpObserver {
    override fun onCreateSuccess(desc: SessionDescription) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String) {}
    override fun onSetFailure(error: String) {}
}

/**
 * One 1:1 peer connection: the mic's audio, the camera's video once started, a data channel,
 * and the offer/answer and ICE candidates exchanged over [signaling].
 */
class WebRtcClient(
    private val context: Context,
    val signaling: Signaling,
    val diagLog: (String) -> Unit,
    private val onIceState: (PeerConnection.IceConnectionState) -> Unit,
    val onRemoteVideo: () -> Unit,
) {
    /**
     * Implemented by the caller to carry SDP and candidates to the peer. This class calls it from
     * its SDP and ICE callbacks.
     */
    interface Signaling {
        fun sendOffer(sdp: String)
        fun sendAnswer(sdp: String)
        fun sendIce(candidate: IceCandidate)
    }

    /** Remote tracks still waiting for their first frame, with the sink that waits. */
    val firstFrameSinks = CopyOnWriteArrayList<Pair<MediaStreamTrack, VideoSink>>()
    /**
     * The latest remote video track seen; each newly watched track replaces it.
     */
    var remoteVideoTrack: VideoTrack? = null
        private set
    /**
     * A no-op until setOnDeadReceive installs a callback.
     */
    private var onDeadReceive: () -> Unit = {}
    private var capturer: CameraVideoCapturer? = null
    private var poller: Job? = null

    private val observer = object : PeerConnection.Observer {
        override fun onSignalingChange(s: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) { diagLog("[ICE] $s"); onIceState(s) }
        override fun onIceConnectionReceivingChange(b: Boolean) {}
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
        // Each local candidate is sent as soon as it is gathered.
        override fun onIceCandidate(c: IceCandidate) = signaling.sendIce(c)
        override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {
            // Streams without video are ignored, and only the first video track of a stream is
            // watched.
            val track = stream.videoTracks.firstOrNull() ?: return
            watchFirstFrame(track, FirstStreamFrameSink(track, this@WebRtcClient))
        }
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(dc: DataChannel) {}
        override fun onRenegotiationNeeded() {}
        override fun onTrack(transceiver: RtpTransceiver) {
            // Tracks that are not video fail the cast and are ignored.
            val track = transceiver.receiver.track() as? VideoTrack ?: return
            watchFirstFrame(track, FirstTrackFrameSink(track, this@WebRtcClient))
        }
        override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {}
    }

    private val factory: PeerConnectionFactory
    private val pc: PeerConnection
    private val data: DataChannel?

    init {
        // Initialization must come before building the factory, and it runs again for each new
        // client.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions())
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        // With an empty server list, only host candidates from local interfaces are gathered.
        pc = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), observer)
            ?: throw IllegalStateException("no peer connection")
        // Audio is added at construction, before any offer. Video is added later by startVideo.
        pc.addTrack(factory.createAudioTrack("audio0", factory.createAudioSource(MediaConstraints())), listOf("stream0"))
        // This side opens the channel. onDataChannel ignores channels opened by the peer, so data
        // is only ever this local channel.
        data = pc.createDataChannel("data", DataChannel.Init())
    }

    private fun watchFirstFrame(track: VideoTrack, sink: VideoSink) {
        remoteVideoTrack = track
        firstFrameSinks.add(track to sink)
        track.addSink(sink)
    }

    /** Moves VP8 to the front of each video m-line's payload list. */
    fun preferVP8(sdp: String): String {
        // For example, with a=rtpmap:96 VP8/90000, the line m=video 9 UDP/TLS/RTP/SAVPF 97 96 98
        // becomes m=video 9 UDP/TLS/RTP/SAVPF 96 97 98. The first three fields stay in place, and
        // the other payloads keep their order.
        val lines = sdp.split("\r\n")
        val vp8 = lines.mapNotNull { Regex("^a=rtpmap:(\\d+) VP8/").find(it)?.groupValues?.get(1) }.toSet()
        // With no VP8 entry, the SDP is returned untouched.
        if (vp8.isEmpty()) return sdp
        return lines.joinToString("\r\n") { line ->
            if (!line.startsWith("m=video ")) return@joinToString line
            val parts = line.split(" ")
            (parts.take(3) + parts.drop(3).filter { it in vp8 } + parts.drop(3).filterNot { it in vp8 }).joinToString(" ")
        }
    }

    fun createOffer() = pc.createOffer(object : SdpObserverAdapter() {
        override fun onCreateSuccess(desc: SessionDescription) {
            val preferred = SessionDescription(desc.type, preferVP8(desc.description))
            pc.setLocalDescription(CreateOfferLocalDescriptionObserver(this@WebRtcClient), preferred)
            // The same rewritten SDP is set locally and sent, so both sides see the same payload
            // order. It is sent without waiting for setLocalDescription to finish.
            signaling.sendOffer(preferred.description)
        }
        override fun onCreateFailure(error: String) = diagLog(">>> [RTC] createOffer FAILED: $error")
    }, MediaConstraints())

    /** An offer (first or ICE restart) from the peer: set it and answer. */
    fun onRemoteOffer(sdp: String) = pc.setRemoteDescription(object : SdpObserverAdapter() {
        // The answer is created only after the remote offer is set, because createAnswer needs a
        // remote description.
        override fun onSetSuccess() = pc.createAnswer(AnswerCreateObserver(this@WebRtcClient, pc), MediaConstraints())
        override fun onSetFailure(error: String) = diagLog(">>> [RTC] remote offer FAILED: $error")
    }, SessionDescription(SessionDescription.Type.OFFER, sdp))

    fun onRemoteAnswer(sdp: String) = pc.setRemoteDescription(object : SdpObserverAdapter() {
        override fun onSetFailure(error: String) = diagLog(">>> [RTC] remote answer FAILED: $error")
    }, SessionDescription(SessionDescription.Type.ANSWER, sdp))

    fun onRemoteIce(candidate: IceCandidate) = pc.addIceCandidate(candidate)

    /**
     * Same as createOffer but with IceRestart set. RestartIceOfferObserver handles the result.
     */
    fun restartIce() = pc.createOffer(RestartIceOfferObserver(pc, this),
        MediaConstraints().apply { mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true")) })

    /** Caps every video encoding at [bps]; false while the senders have no encodings yet. */
    fun applyBitrateCap(bps: Int): Boolean {
        // Senders are picked by track kind, so audio is never capped. For example, bps 500000 sets
        // maxBitrateBps on every encoding of every video sender.
        val senders = pc.senders.filter { it.track()?.kind() == MediaStreamTrack.VIDEO_TRACK_KIND }
        val params = senders.map { it to it.parameters }
        // With no video sender, or one without encodings yet, this returns false and changes
        // nothing.
        if (params.isEmpty() || params.any { it.second.encodings.isEmpty() }) return false
        // all stops at the first setParameters that returns false. Senders after it are left
        // uncapped, and the result is false.
        return params.all { (sender, p) -> p.encodings.forEach { it.maxBitrateBps = bps }; sender.setParameters(p) }
    }

    fun setOnDeadReceive(cb: () -> Unit) { onDeadReceive = cb }

    /** Every 2 s reads the inbound byte count; a count that stops growing is a dead receive. A new start (each ICE connect) replaces the running poller. */
    fun startStatsPoller(scope: CoroutineScope) { poller?.cancel(); poller = scope.launch {
        // -1 means no reading yet, so the first sample can never count as dead.
        var last = -1L
        while (isActive) {
            delay(2000)
            val report = CompletableDeferred<Unit>()
            var received = -1L
            // getStats answers through a callback, and the deferred lets the coroutine wait for
            // it.
            pc.getStats { r ->
                received = r.statsMap.values.filter { it.type == "inbound-rtp" }
                    .sumOf { (it.members["bytesReceived"] as? Number)?.toLong() ?: 0L }
                report.complete(Unit)
            }
            // When the wait passes 3000 ms, the round is skipped and last is kept.
            if (withTimeoutOrNull(3000, timedOutWait(report)) == null) continue
            // For example, 1000 bytes followed by 1000 again two seconds later calls
            // onDeadReceive. It fires every round while the count stays flat.
            if (last >= 0 && received <= last) onDeadReceive()
            last = received
        }
    } }

    /**
     * Sent as text, since the binary flag is false. Returns false when the channel is null or send
     * refuses.
     */
    fun sendData(text: String): Boolean =
        data?.send(DataChannel.Buffer(ByteBuffer.wrap(text.toByteArray()), false)) ?: false

    /**
     * Only audio tracks are enabled or disabled; their senders stay attached.
     */
    fun setMicEnabled(on: Boolean) = pc.senders.forEach { s -> s.track()?.takeIf { it.kind() == MediaStreamTrack.AUDIO_TRACK_KIND }?.setEnabled(on) }

    /** Starts the front camera (else the first one); null when the device has none. */
    fun startVideo(egl: EglBase.Context): VideoTrack? {
        val cams = Camera2Enumerator(context)
        // Front camera first, then any camera. With none, null is returned before any source is
        // made.
        val name = cams.deviceNames.firstOrNull { cams.isFrontFacing(it) } ?: cams.deviceNames.firstOrNull() ?: return null
        val source = factory.createVideoSource(false)
        capturer = cams.createCapturer(name, null).also {
            it.initialize(SurfaceTextureHelper.create("capture", egl), context, source.capturerObserver)
            // Requests 640x480 capture at 30 fps.
            it.startCapture(640, 480, 30)
        }
        return factory.createVideoTrack("video0", source).also { pc.addTrack(it, listOf("stream0")) }
    }

    fun switchCamera() = capturer?.switchCamera(null)

    fun close() {
        // The poller is cancelled first, so no new stats round starts on the closing connection.
        poller?.cancel()
        capturer?.stopCapture()
        data?.close()
        pc.close()
    }
}
