/*
 * Draws the call screen for one call engine and links Android video views to that engine. It
 * collects the engine's state flows and picks a layout. The group layout, used exactly when the
 * call is connected and counts as a group, has a pinned main tile and a paged thumbnail grid.
 * Otherwise a 1:1 layout shows full-screen remote video, a peer card and a self-view PIP. Each
 * video view is built in an AndroidView factory as a SurfaceViewRenderer (WebRTC path) or a
 * TextureViewRenderer (LiveKit path) and handed to the engine. Renderer holders, the pin order,
 * the timer and reaction state are remembered so that later recompositions, surface callbacks and
 * click handlers share them.
 */
package com.talsano.myapplication

import android.graphics.BitmapFactory
import android.view.ViewGroup
import android.widget.ImageView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import com.talsano.myapplication.lnes16.RhoCanvasRenderer
import io.livekit.android.renderer.TextureViewRenderer
import kotlinx.coroutines.delay
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/**
 * BG is private to this file. The other colours are internal, so other files in the module can
 * reuse them.
 */
private val BG     = Color(0xFF0B141A)
internal val PANEL  = Color(0xFF1F2C34)
internal val GREEN  = Color(0xFF00C853)
internal val RED    = Color(0xFFE53935)
internal val MUTED  = Color(0xFF8696A0)
internal val ACCENT = Color(0xFF00E887)

/**
 * @param callEngine  drives both voice and video.
 * @param onFinished  called once the call state becomes ENDED or IDLE.
 * @param onAddPerson invoked by the control bar's add-person action, if set.
 */
@Composable
fun CallScreen(
    callEngine: DLTNCallEngine,
    onFinished: () -> Unit,
    onAddPerson: (() -> Unit)? = null,
) {
    // ── Live state from the engine ──────────────────────────────────────────
    val state             = readCallState(callEngine.callState.collectAsState())
    // Each flow is collected as Compose state, so any emission recomposes the screen with the new
    // value.
    val videoActive       = readVideoActive(callEngine.videoActive.collectAsState())
    val localVideoOn      = readLocalVideoOn(callEngine.localVideoOn.collectAsState())
    val remoteVideoOn     = readRemoteVideoOn(callEngine.remoteVideoOn.collectAsState())
    val groupParticipants = readParticipants(callEngine.groupParticipants.collectAsState())
    // A group can be detected before any participant is listed: a non-null activeRoomId alone
    // selects group mode.
    val isGroup = groupParticipants.isNotEmpty() || callEngine.activeRoomId != null

    // Keyed on state, so callEngine.remotePeer is read again only when the call state changes. A
    // change to it between state changes is not seen here.
    val remotePeer   = remember(state) { callEngine.remotePeer }
    val peerDisplayName = readText(callEngine.peerDisplayName.collectAsState())
    val isVideoCall  = readIsVideoCall(callEngine.isVideoCallFlow.collectAsState())

    // Speaker and mic flags belong to this screen and start false. They are changed only through
    // the toggle helpers, which receive the holders themselves.
    val speakerOnState = remember { mutableStateOf(false) }
    val micMutedState  = remember { mutableStateOf(false) }
    val speakerOn by speakerOnState
    val micMuted  by micMutedState

    // Mirror the engine's local-video flag into the toggle state.
    val isVideoOnState = remember { mutableStateOf(false) }
    val isVideoOn by isVideoOnState
    // Keyed on localVideoOn, so it runs once on entry and again each time the engine's flag
    // changes. A new value from the engine overrides any local toggle.
    LaunchedEffect(localVideoOn) { setVideoOn(isVideoOnState, localVideoOn) }

    // showRho starts hidden. The single rhoRenderer instance is shared by toggleRho, attachToView
    // and the release on dispose.
    var showRho by remember { mutableStateOf(false) }
    val rhoRenderer = remember { RhoCanvasRenderer() }

    DisposableEffect(Unit) {
        // Runs once, when CallScreen leaves composition, and hands the same renderer instance back
        // to the engine.
        onDispose { callEngine.release(rhoRenderer) }
    }

    // Call-duration clock, restarted whenever the call becomes CONNECTED.
    var callSeconds by remember { mutableStateOf(0) }
    LaunchedEffect(state) {
        // Changing state cancels the previous run of this effect, so the loop below stops once the
        // call leaves CONNECTED. callSeconds then keeps its last value until the next CONNECTED
        // resets it.
        if (state != DLTNCallEngine.CallState.CONNECTED) return@LaunchedEffect
        callSeconds = 0
        // The loop only ends by cancellation. After 65 ticks callSeconds is 65.
        while (true) {
            delay(1000)
            callSeconds += 1
        }
    }

    // Visibility of the reaction picker, hidden at start. It is flipped by the control bar and
    // closed after a pick.
    val showReactions = remember { mutableStateOf(false) }

    // Floating peer-reaction emoji, cleared again after a short delay.
    val floatingReactionState = remember { mutableStateOf("") }
    // Keyed on the current reaction text, so a new non-empty reaction starts a fresh 2200 ms wait.
    // An empty value does nothing. A value equal to the previous key does not restart the timer.
    LaunchedEffect(getReaction(floatingReactionState)) { if (getReaction(floatingReactionState).isNotEmpty()) { delay(2200); setReaction(floatingReactionState, "") } }
    // Collects incomingReaction for as long as the screen is composed, feeding each item to
    // FloatingReactionCollector with the shared holder. The collection is cancelled when the
    // screen leaves.
    LaunchedEffect(Unit) { callEngine.incomingReaction.collect(FloatingReactionCollector(floatingReactionState)) }

    // The SurfaceViewRenderer holders serve the WebRTC path and the TextureViewRenderer holders
    // serve the LiveKit path. Each stays null until its AndroidView factory runs, so readers must
    // allow null.
    val localRenderer         = remember { mutableStateOf<SurfaceViewRenderer?>(null) }
    val remoteRenderer        = remember { mutableStateOf<SurfaceViewRenderer?>(null) }
    val localTextureRenderer  = remember { mutableStateOf<TextureViewRenderer?>(null) }
    val remoteTextureRenderer = remember { mutableStateOf<TextureViewRenderer?>(null) }
    // Starts true and is handed to swapRenderers together with all four renderer holders.
    val selfInPip = remember { mutableStateOf(true) }

    // Decoded once, on first composition. A missing file, an undecodable file (decodeFile returns
    // null) or any exception all give null, and the UI then falls back to initials.
    val rhoAvatar: ImageBitmap? = remember {
        val file = callEngine.rhoAvatarFile()
        if (file != null) {
            try {
                BitmapFactory.decodeFile(file.path)?.asImageBitmap()
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
    }

    // Maps a peer id to its SurfaceViewRenderer. The main tile and the thumbnails share this map,
    // so a peer keeps one renderer as it moves between them.
    val participantRenderers = remember { mutableStateMapOf<String, SurfaceViewRenderer>() }

    // Remote peer first (if any), then every other group participant.
    val allPeers = remember(remotePeer, groupParticipants) {
        val peers = ArrayList<String>()
        if (remotePeer.isNotBlank()) peers.add(remotePeer)
        for (p in groupParticipants) if (p != remotePeer) peers.add(p)
        peers
    }

    // Stable peer order: peers that left are dropped, new ones are appended, nothing is re-sorted.
    val pinOrder = remember { mutableStateListOf<String>() }
    // Example: pinOrder [c, a, b] with allPeers [a, b, d] first drops c, giving [a, b], then
    // appends d, giving [a, b, d]. The front entry, and so the pinned main peer, survives unless
    // it leaves.
    LaunchedEffect(allPeers) {
        pinOrder.removeAll { it !in allPeers }
        for (p in allPeers) if (p !in pinOrder) pinOrder.add(p)
    }

    // Zero-based index of the visible thumbnail page.
    val thumbPage = remember { mutableStateOf(0) }

    LaunchedEffect(state) {
        // Keyed on state, so onFinished runs once per entry into ENDED or IDLE. It runs at once if
        // the screen is first composed in one of those states.
        if (state == DLTNCallEngine.CallState.ENDED || state == DLTNCallEngine.CallState.IDLE) {
            onFinished()
        }
    }

    // The effect's dispose step is whatever RendererDisposable defines. It runs once, when the
    // screen leaves composition.
    DisposableEffect(Unit) { RendererDisposable(callEngine) }

    // Example: 3725 s gives h 1, m 2, s 5, so "1:02:05". 65 s gives "1:05". String.format uses the
    // default locale.
    val timerText = remember(callSeconds) {
        val h = callSeconds / 3600
        val m = callSeconds % 3600 / 60
        val s = callSeconds % 60
        if (h > 0) String.format("%d:%02d:%02d", h, m, s)
        else       String.format("%d:%02d", m, s)
    }

    // States other than RINGING, CALLING and CONNECTED give an empty subtitle. In a group the
    // count adds one for this device: three peers at 65 s read "4 participants · 1:05".
    val subtitle = when (state) {
        DLTNCallEngine.CallState.RINGING -> if (isVideoCall) "Incoming video call" else "Incoming call"
        DLTNCallEngine.CallState.CALLING -> if (isVideoCall) "Video calling…" else "Calling…"
        DLTNCallEngine.CallState.CONNECTED -> {
            if (isGroup) "${allPeers.size + 1} participants · $timerText"
            else         "🔒 $timerText"
        }
        else -> ""
    }

    Box(
        Modifier.fillMaxSize()
            .background(BG),
    ) {
        // Group calls that are still ringing or calling fall through to the 1:1 branch below.
        // There they get the RINGING and CALLING action rows.
        if (isGroup && state == DLTNCallEngine.CallState.CONNECTED) {
            // Group layout: header, main tile, paged thumbnail grid, control bar.
            Column(Modifier.fillMaxSize()) {
                // Header row. The weighted column takes the whole width, leaving room for more
                // items at the end.
                Row(
                    Modifier.fillMaxWidth()
                        .padding(start = 16.dp, top = 44.dp, end = 16.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            "Group Session",
                            color = Color.White,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            subtitle,
                            color = MUTED,
                            fontSize = 12.sp,
                        )
                    }
                }

                // The first peer in pin order is shown large.
                val mainPeer = pinOrder.firstOrNull() ?: remotePeer
                // In a Column, weighted children split what unweighted children leave. 0.52 and
                // 0.28 give the main tile about 65% of that space and the thumbnail strip about
                // 35%.
                Box(
                    Modifier.fillMaxWidth()
                        .weight(0.52f)
                        .clip(RoundedCornerShape(bottomStart = 16.dp, bottomEnd = 16.dp))
                        .background(Color.Black),
                ) {
                    // Keyed on the main peer, so pinning another peer builds the tile's view again.
                    if (videoActive && callEngine.isGroupLiveKit()) key(mainPeer) {
                        AndroidView(
                            factory = { ctx ->
                                val tv = TextureViewRenderer(ctx)
                                callEngine.setLiveKitParticipantRenderer(mainPeer, tv)
                                tv
                            },
                            modifier = Modifier.fillMaxSize(),
                        )
                    } else if (videoActive) key(mainPeer) {
                        // Reuses the renderer already created for this peer, if there is one,
                        // instead of creating and initialising a new SurfaceViewRenderer. It
                        // leaves the view that held it (the 1:1 screen or a thumbnail) first.
                        val existing = if (mainPeer == remotePeer) remoteRenderer.value else participantRenderers[mainPeer]
                        // An Android View can have only one parent, and adding one that still has
                        // a parent throws. So an existing renderer is first detached from its old
                        // ViewGroup.
                        AndroidView(
                            factory = { ctx ->
                                existing?.also { (it.parent as? ViewGroup)?.removeView(it) } ?: run {
                                    // A fresh renderer uses aspect-fill scaling and is initialised
                                    // with the engine's EGL context before it is bound.
                                    val r = SurfaceViewRenderer(ctx)
                                    r.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                                    r.init(callEngine.eglBaseContext(), null)
                                    // Hand the renderer to the engine once its surface exists.
                                    val bind: () -> Unit =
                                        if (mainPeer == remotePeer) {
                                            { bindRenderer(remoteRenderer, r, callEngine, localRenderer) }
                                        } else {
                                            {
                                                participantRenderers[mainPeer] = r
                                                callEngine.setParticipantRenderer(mainPeer, r)
                                            }
                                        }
                                    // A SurfaceHolder callback added after the surface exists does
                                    // not get the creation event for that surface. So the next
                                    // lines bind at once when the surface is already valid, and
                                    // the callback covers later creations.
                                    r.holder.addCallback(WireSurfaceCallback { bind() })
                                    val surface = r.holder.surface
                                    if (surface != null && surface.isValid) bind()
                                    r
                                }
                            },
                            modifier = Modifier.fillMaxSize(),
                        )
                    } else {
                        // Shown when video is not active: an initials circle and the first 8
                        // characters of the id. take(8) returns shorter ids whole.
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Box(
                                    Modifier.size(80.dp)
                                        .clip(CircleShape)
                                        .background(Color(0xFF2A3942)),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        initials(mainPeer),
                                        color = ACCENT,
                                        fontSize = 32.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                }
                                Spacer(Modifier.height(8.dp))
                                Text(
                                    "Node " + mainPeer.take(8),
                                    color = Color.White,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                    // Label overlay in the lower-left of the main tile. It is drawn after the
                    // video view, so it sits on top of it.
                    Text(
                        "◉ " + mainPeer.take(8),
                        modifier = Modifier.align(Alignment.BottomStart)
                            .padding(10.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color(0xAA000000))
                            .padding(horizontal = 6.dp, vertical = 3.dp),
                        color = Color.White,
                        fontSize = 11.sp,
                    )
                    // Self-view picture-in-picture.
                    if (localVideoOn) {
                        // Group self-view, 72×96 dp in the top-right corner of the main tile, with
                        // an accent border.
                        Box(
                            Modifier.align(Alignment.TopEnd)
                                .padding(10.dp)
                                .size(72.dp, 96.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color.Black)
                                .border(1.dp, ACCENT, RoundedCornerShape(8.dp)),
                        ) {
                            if (callEngine.isGroupLiveKit()) {
                                // The LiveKit local view is mirrored and registered as the group's
                                // local renderer.
                                AndroidView(
                                    factory = { ctx ->
                                        val tv = TextureViewRenderer(ctx)
                                        tv.setMirror(true)
                                        callEngine.setLiveKitGroupLocalRenderer(tv)
                                        tv
                                    },
                                    modifier = Modifier.fillMaxSize(),
                                )
                            } else {
                                // setZOrderMediaOverlay(true) makes this SurfaceView draw above
                                // the main tile's SurfaceView. Without it, the two surfaces could
                                // be layered the other way.
                                AndroidView(
                                    factory = { ctx ->
                                        val r = SurfaceViewRenderer(ctx)
                                        r.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                                        r.setMirror(true)
                                        r.setZOrderMediaOverlay(true)
                                        r.init(callEngine.eglBaseContext(), null)
                                        localRenderer.value = r
                                        r.holder.addCallback(LocalViewSurfaceCallback(callEngine, r, remoteRenderer))
                                        val surface = r.holder.surface
                                        if (surface != null && surface.isValid) {
                                            // The remote renderer may still be null here. The same
                                            // setRenderers call is made from the 1:1 PIP, and
                                            // localRenderer holds whichever factory ran last.
                                            callEngine.setRenderers(r, remoteRenderer.value)
                                        }
                                        r
                                    },
                                    modifier = Modifier.fillMaxSize(),
                                )
                            }
                            Text(
                                "You",
                                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 3.dp),
                                color = Color.White,
                                fontSize = 9.sp,
                            )
                        }
                    }
                }

                // Thumbnails of the remaining peers, six per page (2 rows × 3).
                val thumbPeers = pinOrder.filter { it != mainPeer }
                // Ceiling division with at least one page. Example: 7 thumbnails give (7+5)/6 = 2
                // pages, and 0 thumbnails give 0, raised to 1.
                val totalPages = ((thumbPeers.size + 5) / 6).coerceAtLeast(1)
                val start = getPageIndex(thumbPage) * 6
                // Both ends are clamped, so a page index past the data gives an empty page rather
                // than an exception. Example: page 1 with 4 thumbnails gives start 6, clamped to
                // 4, and end 4.
                val pagePeers = thumbPeers.subList(
                    start.coerceAtMost(thumbPeers.size),
                    (start + 6).coerceAtMost(thumbPeers.size),
                )
                // pointerInput is keyed on totalPages, so the gesture handler restarts whenever
                // the page count it captured changes.
                Box(
                    Modifier.fillMaxWidth()
                        .weight(0.28f)
                        .background(Color(0xFF101A20))
                        // Horizontal swipe flips thumbnail pages.
                        .pointerInput(totalPages) {
                            // dragAmount is the change of one drag event, not the total, so each
                            // event beyond 40 px moves one page. A fast swipe can move more than
                            // one. Negative (leftward) moves forward.
                            detectHorizontalDragGestures { _, dragAmount ->
                                if (dragAmount < -40f && getPageIndex(thumbPage) < totalPages - 1) setPageIndex(thumbPage, getPageIndex(thumbPage) + 1)
                                if (dragAmount > 40f && getPageIndex(thumbPage) > 0) setPageIndex(thumbPage, getPageIndex(thumbPage) - 1)
                            }
                        },
                ) {
                    Column(
                        Modifier.fillMaxSize().padding(4.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // A page holds at most 6 peers, so chunked(3) gives at most two rows.
                        val rows = pagePeers.chunked(3)
                        // The grid always has 2×3 slots. Empty slots get plain boxes, so tiles
                        // keep the same size however few peers there are.
                        for (row in 0 until 2) {
                            Row(
                                Modifier.weight(1f).fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                            ) {
                                val rowPeers = rows.getOrNull(row) ?: emptyList()
                                for (col in 0 until 3) {
                                    val peer = rowPeers.getOrNull(col)
                                    // Keyed on the peer, so a tile whose slot gets another peer builds its view again.
                                    if (peer != null) key(peer) {
                                        // The second argument is the peer's 1-based position in
                                        // pinOrder. The main peer holds position 1, so thumbnails
                                        // get 2 and up.
                                        ThumbTile(
                                            peer,
                                            pinOrder.indexOf(peer) + 1,
                                            participantRenderers[peer],
                                            videoActive,
                                            callEngine.eglBaseContext(),
                                            Modifier.weight(1f).fillMaxHeight(),
                                            { r ->
                                                participantRenderers[peer] = r
                                                // Called with a renderer the tile created. It is
                                                // stored in the shared map so the main tile can
                                                // reuse it after a pin.
                                                callEngine.setParticipantRenderer(peer, r)
                                            },
                                            {
                                                // Tapping a tile moves that peer to the main tile.
                                                pinOrder.remove(peer)
                                                pinOrder.add(0, peer)
                                                // The page is reset to 0 because removing the pinned
                                                // peer from the thumbnails shifts every later tile.
                                                setPageIndex(thumbPage, 0)
                                            },
                                            callEngine.isGroupLiveKit(),
                                            { tv -> callEngine.setLiveKitParticipantRenderer(peer, tv) },
                                        )
                                    } else {
                                        Box(
                                            Modifier.weight(1f)
                                                .fillMaxHeight()
                                                .clip(RoundedCornerShape(6.dp))
                                                .background(Color(0xFF1A2530)),
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // Page dots are shown only with two or more pages. The current page's dot is
                    // larger and uses the accent colour.
                    if (totalPages > 1) {
                        Row(
                            Modifier.align(Alignment.BottomCenter).padding(bottom = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            for (i in 0 until totalPages) {
                                Box(
                                    Modifier.size(if (i == getPageIndex(thumbPage)) 8.dp else 5.dp)
                                        .clip(CircleShape)
                                        .background(if (i == getPageIndex(thumbPage)) ACCENT else Color(0xFF44555F)),
                                )
                            }
                        }
                    }
                }

                // The group bar gets no rho toggle, so the rho view is not offered in this layout.
                ControlBar(
                    micMuted,
                    speakerOn,
                    isVideoOn,
                    { toggleSpeaker(callEngine, speakerOnState) },
                    { toggleVideo(callEngine, isVideoOnState) },
                    { callEngine.switchCamera() },
                    { toggleMute(callEngine, micMutedState) },
                    { onAddPerson?.invoke() },
                    { callEngine.manualIceRestart() },
                    { callEngine.endCall() },
                    { setPickerVisible(showReactions, !isPickerVisible(showReactions)) },
                    isVideoOn,
                )
            }
        } else {
            // 1:1 layout: full-screen remote video, optional rho canvas, peer card, self-view PIP.
            if (state == DLTNCallEngine.CallState.CONNECTED && callEngine.isLiveKitActive()) {
                // LiveKit path for the 1:1 call. The remote TextureViewRenderer is kept in its
                // holder so swapRenderers can reach it.
                AndroidView(
                    factory = { ctx ->
                        val tv = TextureViewRenderer(ctx)
                        remoteTextureRenderer.value = tv
                        callEngine.setLiveKitRemoteRenderer(tv)
                        tv
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            } else if (state == DLTNCallEngine.CallState.CONNECTED) {
                // WebRTC path for the 1:1 call. The local renderer may still be null when this
                // surface becomes valid. RemoteViewSurfaceCallback receives the local holder and
                // this renderer.
                AndroidView(
                    factory = { ctx ->
                        val r = SurfaceViewRenderer(ctx)
                        r.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                        r.init(callEngine.eglBaseContext(), null)
                        remoteRenderer.value = r
                        r.holder.addCallback(RemoteViewSurfaceCallback(callEngine, localRenderer, r))
                        val surface = r.holder.surface
                        if (surface != null && surface.isValid) {
                            callEngine.setRenderers(localRenderer.value, r)
                        }
                        r
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            }

            if (showRho) {
                // The ImageView is attached to rhoRenderer. Box children draw in order, so it
                // covers the remote video and lies under the peer card and PIP.
                AndroidView(
                    factory = { ctx ->
                        val view = ImageView(ctx)
                        rhoRenderer.attachToView(view)
                        view
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            }

            // The card has an opaque BG background, so whenever neither side sends video it hides
            // the remote view and the rho view beneath it.
            if (!remoteVideoOn && !localVideoOn) {
                Column(
                    Modifier.fillMaxSize().background(BG),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Spacer(Modifier.height(72.dp))
                    // Falls back to the first 10 characters of the peer id when no display name is
                    // set.
                    Text(peerDisplayName.ifBlank { remotePeer.take(10) },
                         color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                    Text(subtitle, modifier = Modifier.padding(top = 8.dp), color = MUTED, fontSize = 15.sp)
                    Spacer(Modifier.height(72.dp))
                    if (rhoAvatar != null) {
                        Image(
                            bitmap = rhoAvatar,
                            contentDescription = "Face avatar",
                            modifier = Modifier.size(180.dp)
                                .clip(CircleShape)
                                .background(Color(0xFF06121F)),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        Box(
                            Modifier.size(140.dp)
                                .clip(CircleShape)
                                .background(Color(0xFFB9F6CA)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                initials(remotePeer),
                                color = Color(0xFF00695C),
                                fontSize = 56.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }

            // 1:1 self-view, 110×150 dp. The name overlay further down appears whenever this PIP
            // shows, which is exactly when the peer card is hidden.
            if (localVideoOn) {
                // Tapping the PIP swaps which feed is shown in it.
                Box(
                    Modifier.align(Alignment.TopEnd)
                        .padding(16.dp)
                        .size(110.dp, 150.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.Black)
                        .clickable { swapRenderers(callEngine, localTextureRenderer, remoteTextureRenderer, localRenderer, remoteRenderer, selfInPip) },
                ) {
                    // The LiveKit view goes into localTextureRenderer. The WebRTC view goes into
                    // localRenderer, with the same mirror and overlay z-order as the group PIP.
                    if (callEngine.isLiveKitActive()) {
                        AndroidView(
                            factory = { ctx ->
                                val tv = TextureViewRenderer(ctx)
                                localTextureRenderer.value = tv
                                callEngine.setLiveKitLocalRenderer(tv)
                                tv
                            },
                            modifier = Modifier.fillMaxSize(),
                        )
                    } else {
                        AndroidView(
                            factory = { ctx ->
                                val r = SurfaceViewRenderer(ctx)
                                r.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                                r.setMirror(true)
                                r.setZOrderMediaOverlay(true)
                                r.init(callEngine.eglBaseContext(), null)
                                localRenderer.value = r
                                r.holder.addCallback(LocalViewSurfaceCallback(callEngine, r, remoteRenderer))
                                val surface = r.holder.surface
                                if (surface != null && surface.isValid) {
                                    // The remote renderer may still be null at this point.
                                    callEngine.setRenderers(r, remoteRenderer.value)
                                }
                                r
                            },
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                }
                // Name and subtitle overlay, needed because the full peer card is not shown while
                // local video is on.
                Column(
                    Modifier.align(Alignment.TopCenter).padding(top = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(peerDisplayName.ifBlank { remotePeer.take(10) },
                         color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text(subtitle, color = Color(0xFFCFD8DC), fontSize = 13.sp)
                }
            }

            Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
                // States other than RINGING, CALLING and CONNECTED show no bottom controls.
                when (state) {
                    DLTNCallEngine.CallState.RINGING -> {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 48.dp, vertical = 40.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                        ) {
                            // Decline calls rejectCall. Accept passes the remembered remotePeer to
                            // acceptIncomingCall.
                            RoundAction("\u2715", "Decline", RED) { callEngine.rejectCall() }
                            CallBtn(
                                if (isVideoCall) Icons.Rounded.Videocam else Icons.Rounded.Call,
                                "Accept",
                                GREEN,
                            ) { callEngine.acceptIncomingCall(remotePeer) }
                        }
                    }
                    DLTNCallEngine.CallState.CALLING -> {
                        Row(
                            Modifier.fillMaxWidth().padding(bottom = 40.dp),
                            horizontalArrangement = Arrangement.Center,
                        ) {
                            RoundAction("\u2715", "Cancel", RED) { callEngine.endCall() }
                        }
                    }
                    DLTNCallEngine.CallState.CONNECTED -> {
                        // The 1:1 bar also gets a rho toggle. The local showRho flag is flipped
                        // after the engine call, whatever that call does.
                        ControlBar(
                            micMuted,
                            speakerOn,
                            isVideoOn,
                            { toggleSpeaker(callEngine, speakerOnState) },
                            { toggleVideo(callEngine, isVideoOnState) },
                            { callEngine.switchCamera() },
                            { toggleMute(callEngine, micMutedState) },
                            { onAddPerson?.invoke() },
                            { callEngine.manualIceRestart() },
                            { callEngine.endCall() },
                            { setPickerVisible(showReactions, !isPickerVisible(showReactions)) },
                            isVideoOn,
                            {
                                callEngine.toggleRho(rhoRenderer)
                                showRho = !showRho
                            },
                            showRho,
                        )
                    }
                    else -> {}
                }
            }
        }

        // Visible while the reaction text is non-empty. It enters from half its height below and
        // leaves upward by its full height.
        AnimatedVisibility(
            visible = getReaction(floatingReactionState).isNotEmpty(),
            modifier = Modifier.align(Alignment.Center),
            enter = fadeIn() + slideInVertically { it / 2 },
            exit = fadeOut() + slideOutVertically { -it },
        ) {
            // The bottom padding lifts the emoji above the centre of the screen.
            Text(
                getReaction(floatingReactionState),
                modifier = Modifier.padding(bottom = 160.dp),
                fontSize = 64.sp,
            )
        }

        // Reaction picker.
        AnimatedVisibility(
            visible = isPickerVisible(showReactions),
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 180.dp),
            enter = slideInVertically { it } + fadeIn(),
            exit = slideOutVertically { it } + fadeOut(),
        ) {
            // The picker floats 180 dp above the bottom edge, above the control bar area.
            Row(
                Modifier.clip(RoundedCornerShape(28.dp))
                    .background(Color(0xCC1F2C34))
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // These six emoji are the only reactions this picker can send.
                for (emoji in listOf("❤️", "😂", "👍", "🔥", "😮", "👏")) {
                    Text(
                        emoji,
                        // Shows the sender's own reaction locally as well, with the same 2200 ms
                        // clear as an incoming reaction. The picker closes after one pick, so each
                        // opening sends at most one reaction.
                        modifier = Modifier.clickable { sendReactionAndHide(emoji, callEngine, floatingReactionState, showReactions) },
                        fontSize = 28.sp,
                    )
                }
            }
        }
    }
}
