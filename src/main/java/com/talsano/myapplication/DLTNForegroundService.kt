package com.talsano.myapplication

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.speech.tts.TextToSpeech
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The mesh node, kept alive in the foreground: one [DLTNMessenger], the off-grid Wi-Fi Direct
 * link and the global mesh. Inbound envelopes of both transports reach the messenger.
 * So do the frames heard by the data-over-sound receiver while it listens. Packets for other
 * nodes are relayed at once, when the peers change, and every [RELAY_EVERY_MS].
 */
class DLTNForegroundService : Service() {

    companion object {
        @Volatile @get:JvmName("current") var instance: DLTNForegroundService? = null
            private set

        fun getInstance(): DLTNForegroundService? = instance

        const val RELAY_EVERY_MS = 60_000L
    }

    val TAG = "DLTNService"
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    lateinit var messenger: DLTNMessenger
    lateinit var wifiDirect: DLTNWifiDirectService
    @Volatile var globalMesh: GlobalMeshService? = null
    /** The data-over-sound receiver while it listens; its bad frames are counted in [acousticFrameErrors]. */
    @Volatile var acoustic: AcousticReceiver? = null
    val acousticFrameErrors = AtomicInteger()

    override fun onCreate() {
        super.onCreate()
        messenger = DLTNMessenger(this)
        messenger.globalSend = { to, bytes -> globalMesh?.sendSignalEnvelope(to, bytes) ?: false }
        wifiDirect = DLTNWifiDirectService(
            this, messenger.localNodeId(),
            onEnvelope = { peer, bytes -> scope.launch { receivePeerPayload(peer, bytes) } },
            pendingFor = { messenger.pendingFor(it) },
            onDelivered = { messenger.onDelivered(it) },
        )
        messenger.onSignal = { from, type, payload, room ->
            if (!callSignal(from, type, payload) &&
                !receiveGroupSignal(this, messenger.localNodeId(), type, payload, room, globalMesh, MainActivity.current) &&
                !receiveSpaceSchedule(this, messenger.localNodeId(), type, payload)) {
                android.util.Log.i(TAG, "signal $type not handled")
            }
        }
        messenger.linkPeerId = { wifiDirect.connectedPeerId().takeIf { wifiDirect.isLinkUp } }
        messenger.neighbours = { globalMesh?.connectedPeerIds() ?: emptySet() }
        wifiDirect.start()
        scope.launch { while (true) { messenger.relayPending(); delay(RELAY_EVERY_MS) } }
        instance = this
    }

    /** The call engine, its signals going out through the messenger and the global mesh. */
    val callEngine by lazy {
        DLTNCallEngine(this, messenger.localNodeId()) { globalMesh }.apply {
            sendSignal = { to, type, payload -> scope.launch { sendCallSignal(type, to, payload) } }
            globalSignal = { to, type, payload -> scope.launch { sendGlobalSignal(to, type, payload) } }
            onCallState = { peer, state, dropped, reason ->
                MainActivity.current?.let { scope.launch { reportCallState(it, peer, state, dropped, reason) } }
            }
        }
    }

    /** A call signal carrying a room registers this node in it; the engine takes the signal. */
    private suspend fun callSignal(from: String, type: String, payload: String): Boolean {
        val room = if (type.startsWith("call_")) runCatching { JSONObject(payload).optString("room_id") }.getOrNull() else null
        globalMesh?.let { gm -> room?.takeIf { it.isNotEmpty() }?.let { joinCallGroup(gm, it, messenger.localNodeId()) } }
        return callEngine.onSignal(from, type, payload)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel("dltn_service_channel", "Mesh", NotificationManager.IMPORTANCE_MIN))
        startForeground(4200, Notification.Builder(this, "dltn_service_channel")
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("Calculator")
            .build())
        return START_STICKY
    }

    /** Connects to the global mesh (the relay), once. */
    @Synchronized fun ensureMeshStarted() {
        if (globalMesh != null) return
        globalMesh = GlobalMeshService(
            ConfigManager(this).outsideUrl(GlobalMeshService.APEX_URL), messenger.localNodeId(),
            onEnvelope = { receiveGlobalPayload(it) },
            onPeers = { messenger.flushOutbox(it); messenger.relayPending() },
        ).also { it.start() }
    }

    /** Starts listening for data over sound; decoded frames reach the messenger as raw payloads. */
    @Synchronized fun startAcoustic() {
        if (acoustic != null) return
        acoustic = AcousticReceiver(
            onDataReceived = { bytes -> scope.launch { messenger.receiveRawPayload("ACOUSTIC", bytes) } },
            onFrameError = { acousticFrameErrors.incrementAndGet() },
        ).also { it.startListening() }
    }

    @Synchronized fun stopAcoustic() {
        acoustic?.stop()
        acoustic = null
    }

    private var tts: TextToSpeech? = null

    /** Speaks [text] aloud (a Space reminder); the speech engine starts on first use. */
    fun speakTTS(text: String) {
        tts?.let { it.speak(text, TextToSpeech.QUEUE_ADD, null, "dltn_tts"); return }
        tts = TextToSpeech(this) { if (it == TextToSpeech.SUCCESS) tts?.speak(text, TextToSpeech.QUEUE_ADD, null, "dltn_tts") }
    }

    override fun onDestroy() {
        instance = null
        stopAcoustic()
        tts?.shutdown()
        globalMesh?.stop()
        wifiDirect.stop()
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private val spatial by lazy { Assa(this) }

    /** The spatial fingerprint that position sync sends. */
    fun getAssa(): Assa = spatial
}
