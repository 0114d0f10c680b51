package com.talsano.myapplication

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.net.wifi.p2p.WifiP2pConfig
import android.net.wifi.p2p.WifiP2pDevice
import android.net.wifi.p2p.WifiP2pManager
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * DLTNWifiDirectService — off-grid Wi-Fi Direct (P2P) link to a single peer.
 *
 * Discovers a peer over Wi-Fi Direct (joining an existing group owner, or hosting a group
 * itself) and opens a socket over which opaque envelope bytes are exchanged.
 *
 * Frame codec: big-endian 32-bit length prefix, then opaque envelope bytes.
 * The group owner listens; the client connects.
 */
class DLTNWifiDirectService(
    private val context: Context,
    private val myNodeId: String,
    private val onEnvelope: (peerNodeId: String, bytes: ByteArray) -> Unit,   // inbound from peer
    private val pendingFor: suspend (peerNodeId: String) -> List<Pair<String, ByteArray>>, // outbound to flush
    private val onDelivered: suspend (envId: String) -> Unit,
    /** ("READY"|"DISCOVERING"|"CONNECTING"|"CONNECTED"|"DISABLED"|"FAILED", msg) */
    private val onStatus: (state: String, msg: String) -> Unit = { _, _ -> },
) {
    val TAG = "DLTNWifiDirect"
    private val PORT = 7434
    private val SERVICE_INSTANCE = "talsano-dltn"
    private val SERVICE_TYPE = "_presence._tcp"

    private var manager: WifiP2pManager? = null
    private var channel: WifiP2pManager.Channel? = null
    private var receiver: BroadcastReceiver? = null
    private val running = AtomicBoolean(false)
    private val connecting = AtomicBoolean(false)   // a join to a host is pending / link forming
    private val linkUp = AtomicBoolean(false)       // a peer link is actually established
    private val isHosting = AtomicBoolean(false)    // we created the group
    private var serverSocket: ServerSocket? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    @Volatile private var peerNodeId: String = ""
    @Volatile var peerSocketAddress: InetSocketAddress? = null
        private set
    @Volatile private var myGoAddress: String? = null // our current P2P group-owner MAC (for collision yield)

    val isLinkUp: Boolean get() = linkUp.get()
    fun connectedPeerId(): String = peerNodeId

    /** Auto-teardown: if we hosted and no peer joined within the idle window, collapse the empty group. */
    private val hostIdleTeardown = Runnable {
        if (isHosting.get() && !linkUp.get()) {
            Log.i(TAG, "[P2P] host idle — no peer joined, tearing down group")
            isHosting.set(false)
            bridging.set(false)
            try { serverSocket?.close() } catch (_: Exception) {}
            teardownGroup()
            onStatus("READY", "Off-grid ended (no peer)")
        }
    }

    /**
     * Host-election fallback: if no host is discovered after a node-id-derived delay, we become
     * the mesh host ourselves (createGroup).
     */
    private val hostElection = Runnable {
        if (connecting.get() || linkUp.get()) return@Runnable
        if (isHosting.compareAndSet(false, true)) {
            Log.i(TAG, "[P2P] no host found — creating mesh group (auto-accept GO)")
            onStatus("CONNECTING", "Hosting off-grid mesh…")
            createGroup()
        }
    }

    @android.annotation.SuppressLint("MissingPermission")
    fun start() {
        if (!running.compareAndSet(false, true)) return
        manager = context.getSystemService(Context.WIFI_P2P_SERVICE) as? WifiP2pManager
        val mgr = manager
        if (mgr == null) { onStatus("DISABLED", "Wi-Fi Direct unavailable"); running.set(false); return }
        channel = mgr.initialize(context, Looper.getMainLooper(), null)
        registerReceiver()
        registerLocalService()
        onStatus("READY", "Wi-Fi Direct ready")
        Log.i(TAG, "[P2P] started")
    }

    /** Advertise this node (with its node id) as a local DNS-SD service. */
    private fun registerLocalService() {
        val mgr = manager ?: return
        val ch = channel ?: return
        try {
            mgr.clearLocalServices(ch, null)
            val info = WifiP2pDnsSdServiceInfo.newInstance(
                SERVICE_INSTANCE, SERVICE_TYPE, mapOf("nid" to myNodeId)
            )
            mgr.addLocalService(ch, info, object : WifiP2pManager.ActionListener {
                override fun onSuccess() { Log.i(TAG, "[P2P] local service advertised") }
                override fun onFailure(e: Int) { Log.w(TAG, "[P2P] addLocalService failed $e") }
            })
        } catch (e: Exception) { Log.w(TAG, "[P2P] registerLocalService: ${e.message}") }
    }

    /** Discover peers; if no host is joined before the election delay, host a group ourselves. */
    @android.annotation.SuppressLint("MissingPermission")
    fun startPairing() {
        val mgr = manager ?: run { onStatus("DISABLED", "not started"); return }
        val ch = channel ?: return
        // Engage at most once: ignore re-taps while linked, hosting, or a join is in progress.
        if (linkUp.get() || isHosting.get() || connecting.get()) {
            Log.i(TAG, "[P2P] already engaged — ignoring re-tap")
            return
        }
        onStatus("DISCOVERING", "Searching for mesh…")
        mgr.discoverPeers(ch, object : WifiP2pManager.ActionListener {
            override fun onSuccess() { Log.i(TAG, "[P2P] discovery started") }
            override fun onFailure(e: Int) { Log.w(TAG, "[P2P] discovery failed $e") }
        })
        // Host election: if no host found within a few seconds, become the host.
        mainHandler.removeCallbacks(hostElection)
        val backoffMs = 2500L + ((kotlin.math.abs(myNodeId.hashCode().toLong()) % 9_000L))
        Log.i(TAG, "[P2P] host-election in ${backoffMs}ms")
        mainHandler.postDelayed(hostElection, backoffMs)
    }

    @android.annotation.SuppressLint("MissingPermission")
    private fun createGroup() {
        val mgr = manager ?: return
        val ch = channel ?: return
        // Create a P2P group that peers can join. We (GO) then accept() a single connection
        // in startAsGroupOwner() on the fixed PORT.
        mgr.createGroup(ch, object : WifiP2pManager.ActionListener {
            override fun onSuccess() {
                Log.i(TAG, "[P2P] createGroup ok — hosting")
                // Bounded host: if no peer joins within ~90s, collapse.
                mainHandler.removeCallbacks(hostIdleTeardown)
                mainHandler.postDelayed(hostIdleTeardown, 90_000L)
            }
            override fun onFailure(e: Int) {
                isHosting.set(false)
                Log.w(TAG, "[P2P] createGroup failed $e")
            }
        })
    }

    /** Another peer is also hosting and we lost the tiebreak — drop our group and join theirs. */
    @android.annotation.SuppressLint("MissingPermission")
    private fun yieldHostAndJoin(deviceAddress: String) {
        val mgr = manager ?: return
        val ch = channel ?: return
        isHosting.set(false); bridging.set(false); myGoAddress = null
        try { serverSocket?.close() } catch (_: Exception) {} // unbind our listener so we can dial out
        onStatus("CONNECTING", "Yielding — joining other host…")
        mgr.removeGroup(ch, object : WifiP2pManager.ActionListener {
            override fun onSuccess() { if (connecting.compareAndSet(false, true)) connectTo(deviceAddress) }
            override fun onFailure(e: Int) { Log.w(TAG, "[P2P] removeGroup (yield) failed $e") }
        })
    }

    @android.annotation.SuppressLint("MissingPermission")
    private fun connectTo(deviceAddress: String) {
        val mgr = manager ?: return
        val ch = channel ?: return
        mainHandler.removeCallbacks(hostElection)
        val cfg = WifiP2pConfig().apply { this.deviceAddress = deviceAddress }
        mgr.connect(ch, cfg, object : WifiP2pManager.ActionListener {
            override fun onSuccess() { Log.i(TAG, "[P2P] join() ok → $deviceAddress") }
            override fun onFailure(e: Int) {
                connecting.set(false); Log.w(TAG, "[P2P] join failed $e")
            }
        })
    }

    private fun registerReceiver() {
        val mgr = manager ?: return
        val ch = channel ?: return
        val f = IntentFilter().apply {
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
            addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
        }
        val r = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent?) {
                when (intent?.action) {
                    WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION -> {
                        val st = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1)
                        if (st != WifiP2pManager.WIFI_P2P_STATE_ENABLED) onStatus("DISABLED", "Wi-Fi must be ON")
                    }
                    WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION -> {
                        // Skip while a join is in progress or a link is already up; a host whose group
                        // has formed still checks for a second host.
                        if ((connecting.get() && !isHosting.get()) || linkUp.get()) return
                        mgr.requestPeers(ch) { pl ->
                            // Only join an available peer that is already an established group owner.
                            val host = pl.deviceList.firstOrNull {
                                it.status == WifiP2pDevice.AVAILABLE && it.isGroupOwner &&
                                    it.primaryDeviceType?.startsWith("10-") == true
                            }
                            if (host != null) {
                                if (isHosting.get()) {
                                    // Both sides are hosting: compare our GO MAC to the other host's;
                                    // the side with the greater address yields and joins the other.
                                    val myAddr = myGoAddress
                                    if (myAddr != null && myAddr > host.deviceAddress) {
                                        Log.i(TAG, "[P2P] host collision — yielding to ${host.deviceAddress}")
                                        yieldHostAndJoin(host.deviceAddress)
                                    }
                                } else if (connecting.compareAndSet(false, true)) {
                                    Log.i(TAG, "[P2P] mesh host found: ${host.deviceName} — joining")
                                    onStatus("CONNECTING", "Joining ${host.deviceName}…")
                                    connectTo(host.deviceAddress)
                                }
                            }
                        }
                    }
                    WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION -> {
                        @Suppress("DEPRECATION")
                        val info = intent.getParcelableExtra<NetworkInfo>(WifiP2pManager.EXTRA_NETWORK_INFO)
                        // Treat CONNECTING as in-progress too, so PEERS_CHANGED can't auto-join a
                        // different peer in the gap before the group forms.
                        if (info != null && info.isConnectedOrConnecting) {
                            connecting.set(true)
                            mgr.requestConnectionInfo(ch) { wgi ->
                                if (wgi.groupFormed && !linkUp.get()) {
                                    val goAddr = wgi.groupOwnerAddress?.hostAddress ?: return@requestConnectionInfo
                                    Log.i(TAG, "[P2P] group formed GO=${wgi.isGroupOwner} addr=$goAddr")
                                    if (wgi.isGroupOwner) {
                                        // Record our own GO MAC so a concurrent host-collision can be
                                        // resolved deterministically (only one side yields).
                                        mgr.requestGroupInfo(ch) { g ->
                                            @Suppress("DEPRECATION")
                                            myGoAddress = g?.owner?.deviceAddress
                                        }
                                        startAsGroupOwner()
                                    } else startAsClient(goAddr)
                                }
                            }
                        } else {
                            // Not linked yet: clear the pending-join flag.
                            if (!linkUp.get()) {
                                connecting.set(false)
                            }
                        }
                    }
                }
            }
        }
        receiver = r
        context.registerReceiver(r, f)
    }

    private val bridging = AtomicBoolean(false)

    private fun startAsGroupOwner() {
        if (!bridging.compareAndSet(false, true)) return
        scope.launch {
            try {
                // Close any prior/stuck listener first so bind() can't fail EADDRINUSE.
                try { serverSocket?.close() } catch (_: Exception) {}
                val ss = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(PORT)) }
                serverSocket = ss
                onStatus("CONNECTING", "Waiting for peer (group owner)…")
                val sock = ss.accept()
                handleLink(sock)
            } catch (e: Exception) { bridging.set(false); Log.w(TAG, "[P2P] GO socket: ${e.message}"); onStatus("FAILED", "GO socket: ${e.message}") }
        }
    }

    private fun startAsClient(goAddr: String) {
        if (!bridging.compareAndSet(false, true)) return
        scope.launch {
            try {
                var sock: Socket? = null
                // The GO's listener isn't instant — retry the connect rather than one-shot.
                repeat(8) {
                    if (sock == null) {
                        try { sock = Socket().also { it.connect(InetSocketAddress(goAddr, PORT), 3000) } }
                        catch (e: Exception) { delay(700) }
                    }
                }
                val s = sock ?: throw IOException("GO unreachable at $goAddr")
                handleLink(s)
            } catch (e: Exception) { bridging.set(false); Log.w(TAG, "[P2P] client socket: ${e.message}"); onStatus("FAILED", "Client socket: ${e.message}") }
        }
    }

    /**
     * Bidirectional envelope pipe: exchange node IDs, then pump length-framed opaque envelopes
     * both ways until the link drops.
     */
    private fun handleLink(sock: Socket) {
        try {
            val inRaw = sock.getInputStream()
            val inet = (if (inRaw is java.io.BufferedInputStream) inRaw else java.io.BufferedInputStream(inRaw, 8 * 1024))
            val din = DataInputStream(inet)
            val outRaw = sock.getOutputStream()
            val bout = (if (outRaw is java.io.BufferedOutputStream) outRaw else java.io.BufferedOutputStream(outRaw, 8 * 1024))
            val dout = DataOutputStream(bout)
            // Bound the handshake so a missing peer hello fails instead of hanging.
            sock.soTimeout = 5000
            dout.writeInt(myNodeId.toByteArray().size); dout.write(myNodeId.toByteArray()); dout.flush()
            val pl = din.readInt().coerceIn(0, 256); val idb = ByteArray(pl); din.readFully(idb)
            peerNodeId = String(idb)
            // Handshake done (peer identified). Clear the soTimeout so the steady-state reader can
            // block on an idle link without timing out.
            sock.soTimeout = 0
            // Peer address is taken from the live socket.
            val hostAddress = sock.inetAddress?.hostAddress ?: ""
            peerSocketAddress = InetSocketAddress(hostAddress, PORT)
            linkUp.set(true)
            mainHandler.removeCallbacks(hostIdleTeardown)
            onStatus("CONNECTED", "Off-grid link to ${peerNodeId.take(8)} ($hostAddress)")
            Log.i(TAG, "[P2P] link up peer=${peerNodeId.take(8)} @ $hostAddress")

            // Outbound flusher: every 500ms, send the envelopes pending for the peer and mark
            // each one delivered.
            val flusher = scope.launch {
                while (linkUp.get()) {
                    try {
                        val batch = pendingFor(peerNodeId)
                        for ((id, bytes) in batch) { synchronized(dout) { dout.writeInt(bytes.size); dout.write(bytes); dout.flush() }; onDelivered(id) }
                    } catch (_: Exception) {}
                    delay(500)
                }
            }

            // Inbound loop: length-framed envelopes → onEnvelope.
            while (linkUp.get()) {
                val n = din.readInt()
                if (n <= 0 || n > 8_000_000) break
                val buf = ByteArray(n); din.readFully(buf)
                onEnvelope(peerNodeId, buf)
            }
            flusher.cancel()
        } catch (e: Exception) { Log.w(TAG, "[P2P] link closed: ${e.message}") }
        finally {
            linkUp.set(false); connecting.set(false); bridging.set(false); isHosting.set(false)
            try { serverSocket?.close() } catch (_: Exception) {}
            peerSocketAddress = null
            try { sock.close() } catch (_: Exception) {}
            // Tear down the P2P group once the peer link has dropped.
            teardownGroup()
            onStatus("READY", "Off-grid link closed")
        }
    }

    /** Remove the current P2P group and reset group state so a fresh pairing can start clean. */
    @android.annotation.SuppressLint("MissingPermission")
    private fun teardownGroup() {
        val mgr = manager ?: return
        val ch = channel ?: return
        try { mgr.removeGroup(ch, null) } catch (_: Exception) {}
        myGoAddress = null
    }

    @android.annotation.SuppressLint("MissingPermission")
    fun stop() {
        if (!running.compareAndSet(true, false)) return
        linkUp.set(false); connecting.set(false); isHosting.set(false); bridging.set(false)
        mainHandler.removeCallbacks(hostElection); mainHandler.removeCallbacks(hostIdleTeardown)
        try { receiver?.let { context.unregisterReceiver(it) } } catch (_: Exception) {}
        receiver = null
        try { serverSocket?.close() } catch (_: Exception) {}
        try { channel?.let { manager?.removeGroup(it, null) } } catch (_: Exception) {}
        scope.coroutineContext.cancelChildren()
        Log.i(TAG, "[P2P] stopped")
    }
}
