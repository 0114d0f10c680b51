package com.talsano.myapplication

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The mesh node, kept alive in the foreground: one [DLTNMessenger], the off-grid Wi-Fi Direct
 * link and the global mesh. Inbound envelopes of both transports reach the messenger.
 */
class DLTNForegroundService : Service() {

    companion object {
        @Volatile @get:JvmName("current") var instance: DLTNForegroundService? = null
            private set

        fun getInstance(): DLTNForegroundService? = instance
    }

    val TAG = "DLTNService"
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    lateinit var messenger: DLTNMessenger
    lateinit var wifiDirect: DLTNWifiDirectService
    @Volatile var globalMesh: GlobalMeshService? = null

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
        messenger.onSignal = { _, type, payload, room ->
            if (!receiveGroupSignal(this, messenger.localNodeId(), type, payload, room, globalMesh, MainActivity.current)) {
                android.util.Log.i(TAG, "signal $type not handled")
            }
        }
        messenger.linkPeerId = { wifiDirect.connectedPeerId().takeIf { wifiDirect.isLinkUp } }
        wifiDirect.start()
        instance = this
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
            onPeers = { messenger.flushOutbox(it) },
        ).also { it.start() }
    }

    override fun onDestroy() {
        instance = null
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
