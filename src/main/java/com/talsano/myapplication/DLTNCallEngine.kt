package com.talsano.myapplication

import android.content.Context
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.util.Log
import com.talsano.myapplication.lnes16.RhoAvatarGenerator
import com.talsano.myapplication.lnes16.RhoCanvasRenderer
import com.talsano.myapplication.lnes16.RhoEngine
import com.talsano.myapplication.lnes16.RhoRenderer
import com.talsano.myapplication.lnes16.SemanticDelta
import com.talsano.myapplication.lnes16.toWireBytes
import com.talsano.myapplication.webrtc.WebRtcClient
import io.livekit.android.renderer.TextureViewRenderer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * The node's one call engine: 1:1 calls over a LAN call socket (the caller listens, the callee
 * connects and sends the invite's token as the first line, then the SDP goes over it) or over the
 * global rail, their upgrade to a group, and the LiveKit Space ([lkSpace]) the screens show.
 */
class DLTNCallEngine(
    val context: Context,
    val myNodeId: String,
    private val db: ExergyDatabase = ExergyDatabase.getDatabase(context),
    private val mesh: () -> GlobalMeshService?,
) {
    enum class CallState { IDLE, CALLING, RINGING, CONNECTED, ENDED }
    enum class SpaceRole { HOST, SPEAKER, LISTENER }

    val TAG = "DLTNCallEngine"
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** Set by the service: a call signal to a node over the messenger. */
    var sendSignal: (to: String, type: String, payload: String) -> Unit = { _, type, _ -> Log.w(TAG, "$type not sent") }
    /** Set by the service: a signal over the global mesh. */
    var globalSignal: ((to: String, type: String, payload: String) -> Unit)? = null
    /** Set by the service: each call state change, for the page. */
    var onCallState: ((peer: String, state: String, dropped: Boolean, reason: String) -> Unit)? = null
    var onExergyExhausted: (() -> Unit)? = null

    private val _callState = MutableStateFlow(CallState.IDLE)
    val callState = _callState.asStateFlow()
    val _isVideoCall = MutableStateFlow(false)
    val isVideoCallFlow = _isVideoCall.asStateFlow()
    private val _videoActive = MutableStateFlow(false)
    val videoActive = _videoActive.asStateFlow()
    private val _localVideoOn = MutableStateFlow(false)
    val localVideoOn = _localVideoOn.asStateFlow()
    private val _remoteVideoOn = MutableStateFlow(false)
    val remoteVideoOn = _remoteVideoOn.asStateFlow()
    private val _groupParticipants = MutableStateFlow<List<String>>(emptyList())
    val groupParticipants = _groupParticipants.asStateFlow()
    private val _peerDisplayName = MutableStateFlow("")
    val peerDisplayName = _peerDisplayName.asStateFlow()
    private val _incomingReaction = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val incomingReaction = _incomingReaction.asSharedFlow()

    @Volatile var remotePeer: String = ""
        private set
    @Volatile var activeRoomId: String? = null
    @Volatile var callSocket: Socket? = null
    @Volatile var webRtc: WebRtcClient? = null
    var sharedVideoTrack: VideoTrack? = null
    var capturerRunning = false
    var pendingStartVideo = false
    val targetBitrate = 800_000
    val intentionalTeardown = AtomicBoolean(false)
    var rhoRenderer: RhoRenderer? = null
        private set
    private var rhoActive = false

    /** Invites waiting for an answer, by caller: {addr, token, video}. */
    internal val pendingInvites = ConcurrentHashMap<String, JSONObject>()
    private var listener: ServerSocket? = null
    private var direction = "OUT"
    private var startedAt = 0L
    private var connectedAt = 0L
    var muted = false
        private set
    private var localRenderer: SurfaceViewRenderer? = null
    private var remoteRenderer: SurfaceViewRenderer? = null
    private val participantRenderers = ConcurrentHashMap<String, SurfaceViewRenderer>()
    private val eglBase by lazy { EglBase.create() }
    private val audio get() = context.getSystemService(AudioManager::class.java)

    /** The engine's log, shown in the page's log while the app is open. */
    fun emitLog(msg: String) { Log.i(TAG, msg); MainActivity.current?.callJs("onLog", msg) }

    fun globalUp(): Boolean = mesh()?.isConnected() == true

    fun setCallState(state: CallState, peer: String, dropped: Boolean = false, reason: String = "") {
        remotePeer = peer
        if (state == CallState.CONNECTED) { connectedAt = System.currentTimeMillis(); _videoActive.value = _isVideoCall.value }
        _callState.value = state
        onCallState?.invoke(peer, state.name, dropped, reason)
    }

    private fun busy() = _callState.value in setOf(CallState.CALLING, CallState.RINGING, CallState.CONNECTED)

    /** A new call with [peer]: fresh flags, the peer's name from the node book. */
    private fun begin(peer: String, video: Boolean, dir: String) {
        intentionalTeardown.set(false)
        direction = dir; startedAt = System.currentTimeMillis(); connectedAt = 0L
        _isVideoCall.value = video; _localVideoOn.value = video; _remoteVideoOn.value = false
        _peerDisplayName.value = peer.take(8)
        scope.launch { db.nodeBookDao().aliasOf(peer)?.let { _peerDisplayName.value = it } }
    }

    // ── Placing and answering ────────────────────────────────────────────────────────────

    /** Calls [peer]: listens for its call socket and sends the invite with the address and token. */
    fun startCall(peer: String, video: Boolean) {
        if (busy()) return emitLog("[CALL] already in a call")
        val server = ServerSocket(0)
        listener = server
        val token = UUID.randomUUID().toString()
        begin(peer, video, "OUT")
        setCallState(CallState.CALLING, peer)
        ExergyCallTone.start(ExergyCallTone.Mode.RINGBACK, scope)
        val invite = JSONObject().put("addr", "${localAddress()}:${server.localPort}").put("token", token)
            .put("video", video).putOpt("room_id", activeRoomId)
        sendSignal(peer, "call_invite", invite.toString())
        CallActivity.launch(context)
        scope.launch { awaitCallSocket(server, token, peer) }
    }

    /** Takes the callee's socket once its first line is [token]; other connections are refused. */
    private fun awaitCallSocket(server: ServerSocket, token: String, peer: String) {
        while (!server.isClosed) {
            val s = try { server.accept() } catch (e: IOException) { return }
            val first = try { s.soTimeout = 4000; s.getInputStream().line() } catch (e: IOException) { null }
            if (first != token) {
                emitLog("[CALL] call socket with a wrong token refused")
                s.close(); continue
            }
            s.soTimeout = 0
            server.close()
            ExergyCallTone.stop()
            callSocket = s
            setCallState(CallState.CONNECTED, peer)
            bindMedia(s, true)
        }
    }

    /** Answers the pending invite of [peer] on its call socket (the global rail if that fails). */
    fun acceptIncomingCall(peer: String) {
        val invite = pendingInvites.remove(peer) ?: return emitLog("[CALL] no pending invite from ${peer.take(8)}")
        ExergyCallTone.stop()
        scope.launch { com.talsano.myapplication.acceptIncomingCall(invite.optString("addr"), this@DLTNCallEngine, peer, invite.optString("token")) }
    }

    fun rejectCall() {
        pendingInvites.remove(remotePeer)
        sendSignal(remotePeer, "call_reject", "")
        finish(false, "rejected")
    }

    fun endCall() {
        if (!busy()) return
        sendSignal(remotePeer, "call_end", "")
        // Also on the call socket, ahead of its close, so the peer does not take the close for a drop
        // (nor this side the peer's close that follows).
        intentionalTeardown.set(true)
        callSocket?.sendLine(JSONObject().put("t", "end"))
        finish(false, "ended")
    }

    /** The media link is gone and could not be recovered. */
    fun handleDrop() = finish(true, "dropped")

    /** Ends the call here: tone, sockets and media closed, one call log row, state ENDED. */
    @Synchronized private fun finish(dropped: Boolean, reason: String) {
        if (!busy()) return
        intentionalTeardown.set(true)
        ExergyCallTone.stop()
        runCatching { listener?.close() }
        runCatching { callSocket?.close() }
        webRtc?.close()
        if (activeRoomId != null) lkSpace?.leaveCall()
        listener = null; callSocket = null; webRtc = null; sharedVideoTrack = null
        _videoActive.value = false; _remoteVideoOn.value = false; _groupParticipants.value = emptyList(); activeRoomId = null
        val now = System.currentTimeMillis()
        val row = CallLogEntity(UUID.randomUUID().toString(), remotePeer, _peerDisplayName.value, direction, startedAt,
            if (connectedAt > 0) now - connectedAt else 0L, _isVideoCall.value, dropped)
        scope.launch { db.callLogDao().run { insert(row); trimOld() } }
        setCallState(CallState.ENDED, remotePeer, dropped, reason)
    }

    /** Call and group signals from the messenger; false for any other type. */
    suspend fun onSignal(from: String, type: String, payload: String): Boolean {
        when (type) {
            "call_invite" -> if (busy()) sendSignal(from, "call_reject", "") else {
                pendingInvites[from] = JSONObject(payload)
                begin(from, pendingInvites[from]!!.optBoolean("video"), "IN")
                setCallState(CallState.RINGING, from)
                ExergyCallTone.start(ExergyCallTone.Mode.INCOMING, scope)
                CallActivity.launch(context)
            }
            "call_accept" -> if (from == remotePeer) {
                ExergyCallTone.stop()
                if (payload == "GLOBAL") { setCallState(CallState.CONNECTED, from); bindGlobalMedia(from, true) }
            }
            "call_reject", "call_end" -> if (from == remotePeer) finish(false, if (type == "call_end") "ended" else "rejected")
            "call_media" -> onMediaSignal(JSONObject(payload))
            "group_invite" -> {
                val invite = JSONObject(payload)
                val room = invite.getString("room_id")
                val members = invite.getJSONArray("members").let { a -> (0 until a.length()).map { a.getString(it) } }
                activeRoomId = room
                _groupParticipants.value = members - myNodeId
                mesh()?.let { joinInvitedGroup(it, room, myNodeId, this) }
                if (callState.value == CallState.CONNECTED) lkSpace?.joinCall(room, myNodeId, _isVideoCall.value)
            }
            "space_notify" -> {
                val notice = JSONObject(payload)
                val coHosts = notice.optJSONArray("co_hosts")?.let { j -> (0 until j.length()).map { j.getString(it) } }.orEmpty()
                val page = MainActivity.current
                val svc = DLTNForegroundService.instance
                if (page != null && svc != null) page.enterSpace(svc, notice.getString("room_id"), notice.getString("host"), myNodeId in coHosts)
                else { joinSpace(notice.getString("room_id"), notice.getString("host"), myNodeId in coHosts); CallActivity.launch(context) }
            }
            else -> return false
        }
        return true
    }

    // ── Media ────────────────────────────────────────────────────────────────────────────

    /** Media over the call socket: the SDP and candidates go as JSON lines. */
    fun bindMedia(sock: Socket, isCaller: Boolean) {
        startMedia(isCaller, sock::sendLine)
        scope.launch {
            try {
                val input = sock.getInputStream()
                while (true) onMediaSignal(JSONObject(input.line() ?: break))
            } catch (e: IOException) {}
            if (!intentionalTeardown.get() && callSocket === sock) handleDrop()
        }
    }

    /** Media over the global rail: the SDP and candidates go as call_media signals. */
    fun bindGlobalMedia(peer: String, isCaller: Boolean) =
        startMedia(isCaller) { j -> globalSignal?.invoke(peer, "call_media", j.toString()) }

    private fun startMedia(isCaller: Boolean, send: (JSONObject) -> Unit) {
        val rtcRef = Ref.ObjectRef<WebRtcClient?>()
        val restarts = Ref.IntRef()
        val rtc = try {
            WebRtcClient(context, object : WebRtcClient.Signaling {
                override fun sendOffer(sdp: String) = send(JSONObject().put("t", "offer").put("sdp", sdp))
                override fun sendAnswer(sdp: String) = send(JSONObject().put("t", "answer").put("sdp", sdp))
                override fun sendIce(candidate: IceCandidate) = send(JSONObject().put("t", "ice").put("mid", candidate.sdpMid)
                    .put("index", candidate.sdpMLineIndex).put("sdp", candidate.sdp))
            }, ::emitLog, { state ->
                if (state == PeerConnection.IceConnectionState.CONNECTED) scope.launch { monitorDeadReceive(rtcRef, restarts) }
            }, { _remoteVideoOn.value = true })
        } catch (e: Throwable) {
            return emitLog("[RTC] media unavailable: $e")
        }
        rtcRef.element = rtc
        // A call ended before its media started (finish holds the same lock) closes the media at once.
        val live = synchronized(this) { (_callState.value == CallState.CONNECTED).also { if (it) webRtc = rtc } }
        if (!live) return rtc.close()
        if (_isVideoCall.value) setVideoEnabled(true)
        if (isCaller) rtc.createOffer()
    }

    private fun onMediaSignal(j: JSONObject) {
        if (j.getString("t") == "end") return finish(false, "ended")
        val rtc = webRtc ?: return
        when (j.getString("t")) {
            "offer" -> rtc.onRemoteOffer(j.getString("sdp"))
            "answer" -> rtc.onRemoteAnswer(j.getString("sdp"))
            "ice" -> rtc.onRemoteIce(IceCandidate(j.getString("mid"), j.getInt("index"), j.getString("sdp")))
        }
    }

    /** Binds the local camera and the remote video to the given views; null detaches. */
    fun setRenderers(local: SurfaceViewRenderer?, remote: SurfaceViewRenderer?) {
        localRenderer?.let { sharedVideoTrack?.removeSink(it) }
        remoteRenderer?.let { webRtc?.remoteVideoTrack?.removeSink(it) }
        localRenderer = local; remoteRenderer = remote
        local?.let { sharedVideoTrack?.addSink(it) }
        remote?.let { webRtc?.remoteVideoTrack?.addSink(it) }
    }

    fun setParticipantRenderer(id: String, r: SurfaceViewRenderer) { participantRenderers[id] = r }

    fun eglBaseContext(): EglBase.Context = eglBase.eglBaseContext

    // ── Controls ─────────────────────────────────────────────────────────────────────────

    fun setMuted(on: Boolean) {
        muted = on
        webRtc?.setMicEnabled(!on)
        if (lkActive) lkSpace?.setMuted(on)
    }

    fun setVideoEnabled(on: Boolean) {
        _localVideoOn.value = on
        if (lkActive) return lkSpace?.setVideoEnabled(on) ?: Unit
        if (on && sharedVideoTrack == null) {
            pendingStartVideo = webRtc == null
            sharedVideoTrack = webRtc?.startVideo(eglBaseContext())
            capturerRunning = sharedVideoTrack != null
            localRenderer?.let { sharedVideoTrack?.addSink(it) }
        }
        sharedVideoTrack?.setEnabled(on)
    }

    fun switchCamera() { if (lkActive) lkSpace?.switchCamera() else webRtc?.switchCamera() }

    @Suppress("DEPRECATION")
    fun setSpeakerphoneOn(on: Boolean) { audio?.isSpeakerphoneOn = on }

    fun manualIceRestart() { webRtc?.restartIce() }

    fun sendReaction(emoji: String) { if (lkActive) lkSpace?.sendReaction(emoji) }

    // ── Group ────────────────────────────────────────────────────────────────────────────

    /** Turns the call into a group in [roomId] (a new room when null) and invites [newPeerId]. */
    fun upgradeToGroupCall(newPeerId: String, myId: String, mesh: GlobalMeshService, roomId: String?) {
        val room = roomId ?: activeRoomId ?: "GRP_CALL_" + UUID.randomUUID().toString().take(8).uppercase()
        activeRoomId = room
        _groupParticipants.value = (_groupParticipants.value + remotePeer + newPeerId).filter { it.isNotBlank() }.distinct()
        val members = listOf(myId) + _groupParticipants.value
        scope.launch {
            registerGroupMembers(mesh, room, myId, newPeerId, remotePeer)
            sendGroupInvites(room, myId, members, members - myId, this@DLTNCallEngine)
            lkSpace?.joinCall(room, myId, _isVideoCall.value) // the group call's media: its LiveKit room
        }
    }

    // ── Rho ──────────────────────────────────────────────────────────────────────────────

    private var rho: RhoEngine? = null
    /** The peer's last seed-frame delta: the mesh that generateRhoAvatar lays on its seed. */
    @Volatile private var lastSeedDelta: SemanticDelta? = null

    fun setRhoRenderer(r: RhoRenderer?) { rhoRenderer = r }

    /** Sends my face as Rho: the local camera frames go through RhoEngine, its seed URL and deltas to the call. */
    fun startRhoMode() {
        rhoActive = true
        val lk = lkSpace ?: return
        rho?.stop()
        rho = RhoEngine(context).also {
            it.start(myNodeId, RhoEngine.newSessionId(), onSeedReady = lk::sendRhoSeed, onDelta = { d -> lk.sendRhoDelta(d.toWireBytes()) })
            lk.tapLocalFrames(it::processFrame)
        }
    }

    fun stopRhoMode() {
        rhoActive = false
        lkSpace?.stopTap()
        rho?.stop()
        rho = null
    }

    fun toggleRho(r: RhoCanvasRenderer) {
        if (rhoActive) { stopRhoMode(); setRhoRenderer(null) } else { setRhoRenderer(r); startRhoMode() }
    }

    fun release(r: RhoCanvasRenderer) = RhoRendererDisposable(this, r).dispose()

    /**
     * The peer's seed ([url], through the outside base; 10 s to connect, 15 s per read) to the
     * renderer, and the avatar made from it. Data that can't be decoded makes neither.
     */
    private fun onRhoSeed(url: String) {
        scope.launch {
            val bmp = try {
                (URL(ConfigManager(context).outsideUrl(url)).openConnection() as HttpURLConnection)
                    .apply { connectTimeout = 10_000; readTimeout = 15_000 }.inputStream.use(BitmapFactory::decodeStream)
            } catch (e: Exception) { emitLog(">>> [RHO] seed download: ${e.message}"); null } ?: return@launch
            handleRhoSeedTask(this@DLTNCallEngine, remotePeer, bmp)
            lastSeedDelta?.let { generateRhoAvatar(bmp, it) }
        }
    }

    private fun onRhoDelta(bytes: ByteArray) {
        val d = SemanticDelta.fromWireBytes(bytes) ?: return
        if (d.isSeedFrame) lastSeedDelta = d
        rhoRenderer?.onDeltaReceived(remotePeer, d)
    }

    /** The generated Rho avatar, when there is one. */
    fun rhoAvatarFile(): File? = RhoAvatarGenerator.avatarFile(context).takeIf { RhoAvatarGenerator.exists(context) }

    // ── LiveKit: calls and Spaces ────────────────────────────────────────────────────────

    @Volatile private var lkActive = false
    val _spaceActive = MutableStateFlow(false)
    val spaceActive = _spaceActive.asStateFlow()
    val isSpaceActive get() = _spaceActive.value
    var isCoHost = false
    private val _spaceRole = MutableStateFlow(SpaceRole.LISTENER)
    val spaceRole = _spaceRole.asStateFlow()
    private var spaceRoom = ""
    val spaceHost = MutableStateFlow<String?>(null)
    val spaceRoster = MutableStateFlow<List<String>>(emptyList())
    val spaceSpeakers = MutableStateFlow<Set<String>>(emptySet())
    val spaceTalking = MutableStateFlow<Set<String>>(emptySet())
    val spaceMuted = MutableStateFlow<Set<String>>(emptySet())
    val spaceRaised = MutableStateFlow<Set<String>>(emptySet())
    val spaceNames = MutableStateFlow<Map<String, String>>(emptyMap())
    val spaceBgSound = MutableStateFlow("")
    private val _spaceErrors = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val spaceErrors = _spaceErrors.asSharedFlow()
    /** Space chat for the page: (sender's name, text, time in ms). */
    private val _spaceChat = MutableSharedFlow<Triple<String, String, String>>(extraBufferCapacity = 16)
    val spaceChat = _spaceChat.asSharedFlow()

    var lkSpace: LiveKitCallManager? = LiveKitCallManager(
        context,
        onConnected = { lkActive = true },
        onDisconnected = { lkActive = false; _spaceActive.value = false },
        onRemoteVideoTrack = { _remoteVideoOn.value = true },
        onError = { e -> emitLog("[LK] $e"); _spaceErrors.tryEmit(e) },
        onReaction = { _incomingReaction.tryEmit(it) },
        emitLog = ::emitLog,
        onParticipantVideo = { id, _ -> if (activeRoomId != null && id !in _groupParticipants.value) _groupParticipants.value += id },
        onParticipantLeft = { id -> spaceRaised.value -= id; _groupParticipants.value -= id },
        onHandRaised = { id -> spaceRaised.value += id },
        onHandLowered = { id -> spaceRaised.value -= id },
        onLocalRoleChanged = { speaker -> _spaceRole.value = if (isSpaceHost()) SpaceRole.HOST else if (speaker) SpaceRole.SPEAKER else SpaceRole.LISTENER },
        onSpeakersChanged = { spaceTalking.value = it },
        onRoster = { roster, speakers -> spaceRoster.value = roster.toList(); spaceSpeakers.value = speakers },
        onMuteChanged = { id, m -> spaceMuted.value = if (m) spaceMuted.value + id else spaceMuted.value - id },
        onBgSound = { id, vol -> spaceBgSound.value = id; BgSoundPlayer.play(id, vol, context) },
        onNameReceived = { id, name -> updateSpaceName(id, name) },
        onCoHostGranted = { id -> if (id == myNodeId) isCoHost = true },
        onSpaceEnded = { _spaceActive.value = false },
        onHostChanged = { id -> spaceHost.value = id },
        onForceMuted = { muted = true },
        onSoftError = { _spaceErrors.tryEmit(it) },
        onRhoSeed = ::onRhoSeed,
        onRhoDelta = ::onRhoDelta,
        onChatReceived = { from, name, text -> _spaceChat.tryEmit(Triple(name.ifBlank { from.take(8) }, text, System.currentTimeMillis().toString())) },
    )

    fun isLiveKitActive(): Boolean = lkActive
    fun isGroupLiveKit(): Boolean = lkActive && _groupParticipants.value.isNotEmpty()

    fun setLiveKitRemoteRenderer(tv: TextureViewRenderer?) { lkSpace?.setRemoteRenderer(tv) }
    fun setLiveKitLocalRenderer(tv: TextureViewRenderer?) { lkSpace?.setLocalRenderer(tv) }
    fun setLiveKitGroupLocalRenderer(tv: TextureViewRenderer?) = setLiveKitLocalRenderer(tv)
    fun setLiveKitParticipantRenderer(id: String, tv: TextureViewRenderer?) { lkSpace?.setParticipantRenderer(id, tv) }

    /** Joins Space [roomId] hosted by [hostId]; the host and speakers may talk. */
    fun joinSpace(roomId: String, hostId: String, asSpeaker: Boolean) {
        spaceRoom = roomId; spaceHost.value = hostId
        _spaceRole.value = if (hostId == myNodeId) SpaceRole.HOST else if (asSpeaker) SpaceRole.SPEAKER else SpaceRole.LISTENER
        _spaceActive.value = true
        if (hostId == myNodeId) lkSpace?.joinCall(roomId, myNodeId, false, true, true) else lkSpace?.joinSpace(roomId, myNodeId, asSpeaker)
        scope.launch { bindSpaceProfile(this@DLTNCallEngine, myNodeId, hostId == myNodeId) }
    }

    fun leaveSpace() { _spaceActive.value = false; lkSpace?.leaveCall() }

    fun spaceRoomId(): String = if (isSpaceActive) spaceRoom else ""
    fun spaceHostId(): String = spaceHost.value ?: ""
    fun isSpaceHost(): Boolean = spaceHost.value == myNodeId
    /** A name shown in the Space; this node's own also goes to its portal account. */
    fun updateSpaceName(id: String, name: String) {
        spaceNames.value += (id to name)
        if (id == myNodeId) scope.launch { SpaceProfileNameUpdate(context, name)(this) }
    }
    fun promoteInSpace(id: String) { lkSpace?.promote(id) }
    fun demoteInSpace(id: String) { lkSpace?.demote(id) }
    fun stepDownInSpace() { lkSpace?.stepDown() }
    fun forceMuteSpeaker(id: String) { lkSpace?.forceMute(id) }
    private val _spaceFocus = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val spaceFocus = _spaceFocus.asSharedFlow()
    fun focusPeer(id: String) { _spaceFocus.tryEmit(id) }

    private fun localAddress(): String = NetworkInterface.getNetworkInterfaces().toList()
        .filter { it.isUp && !it.isLoopback }.flatMap { it.inetAddresses.toList() }
        .firstOrNull { it is Inet4Address }?.hostAddress ?: InetAddress.getLoopbackAddress().hostAddress!!
}

/**
 * [j] as one line of the call socket; the lines of several threads do not interleave. A closed
 * or broken socket takes nothing: its read loop ends the call.
 */
private fun Socket.sendLine(j: JSONObject) {
    try {
        val out = getOutputStream()
        synchronized(out) { out.write((j.toString() + "\n").toByteArray()); out.flush() }
    } catch (e: IOException) {}
}

/** One line of the call socket, read byte by byte so nothing after it is taken; null at its end. */
private fun InputStream.line(): String? {
    val buf = ByteArrayOutputStream()
    while (true) {
        val c = read()
        if (c < 0) return null
        if (c == '\n'.code) return buf.toString("UTF-8")
        buf.write(c)
    }
}
