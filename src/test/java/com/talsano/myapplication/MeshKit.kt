package com.talsano.myapplication

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.Looper
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.RemoteParticipant
import androidx.room.Room
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The relay from stubs/ on a free loopback port (or the `--port` in [args]), for the tests. */
class Relay(vararg args: String) : AutoCloseable {
    private val process = ProcessBuilder("python3", "stubs/outside.py", "--port", "0", *args)
        .directory(File(System.getProperty("user.dir"))).redirectErrorStream(true).start()
    val url = "http://127.0.0.1:" + process.inputStream.bufferedReader().readLine().substringAfterLast(' ')

    override fun close() = process.destroy()
}

/** Another node's storage on this device: its own preferences (identity, group meta). */
class NodeContext(base: Context, private val name: String) : ContextWrapper(base) {
    override fun getSharedPreferences(file: String, mode: Int): SharedPreferences = super.getSharedPreferences("$name.$file", mode)
}

/**
 * Another mesh node: a messenger with its own database, identity and group meta, joined to
 * [relay] as the service joins it.
 */
class MeshNode(base: Context, name: String, relay: Relay) : AutoCloseable {
    val context = NodeContext(base, name)
    val db: ExergyDatabase = Room.inMemoryDatabaseBuilder(context, ExergyDatabase::class.java).build()
    val messenger = DLTNMessenger(context, db)
    val mesh = GlobalMeshService(relay.url, messenger.localNodeId(),
        onEnvelope = { messenger.receiveRawPayload("GLOBAL", it) },
        onPeers = { messenger.flushOutbox(it); messenger.relayPending() })
    val id get() = messenger.localNodeId()

    /** This node's call engine; its signals go out over the relay. */
    val calls by lazy {
        DLTNCallEngine(context, id, db) { mesh }.apply {
            sendSignal = { to, type, payload -> scope.launch { mesh.sendSignalEnvelope(to, messenger.buildSignalEnvelope(to, type, payload)) } }
            globalSignal = sendSignal
        }
    }

    init {
        messenger.globalSend = { to, bytes -> mesh.sendSignalEnvelope(to, bytes) }
        messenger.neighbours = { mesh.connectedPeerIds() }
        messenger.onSignal = { from, type, payload, room ->
            if (!calls.onSignal(from, type, payload)) receiveGroupSignal(context, id, type, payload, room, mesh, null)
        }
    }

    /** This node's meta of group [rid]. */
    fun meta(rid: String) = GroupRooms.read(context, rid)

    fun start() = apply { mesh.start() }

    override fun close() { mesh.stop(); db.close() }
}

/** Polls [check] until it holds (10 s at most). */
fun eventually(check: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!check()) {
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met in 10 s")
        Thread.sleep(20)
    }
}

/** Runs the main looper until [check] holds (10 s at most). */
fun idleUntil(check: () -> Boolean) = eventually { shadowOf(Looper.getMainLooper()).idle(); check() }

/** An instance made without its constructor, e.g. a LiveKit Room without LiveKit's native engine. */
@Suppress("UNCHECKED_CAST")
fun <T> bare(c: Class<T>): T = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe")
    .apply { isAccessible = true }.get(null).let { it.javaClass.getMethod("allocateInstance", Class::class.java).invoke(it, c) as T }

/** The private field [name] that this object's own class declares, opened for the test. */
fun Any.field(name: String): java.lang.reflect.Field = javaClass.getDeclaredField(name).apply { isAccessible = true }

/** Feeds data events (topic to bytes) to [lk]'s collector, as LiveKit would, over a bare Room. */
fun feed(lk: LiveKitCallManager, vararg events: Pair<String, ByteArray>, from: RemoteParticipant? = null) {
    val room = bare(io.livekit.android.room.Room::class.java)
    val job = CoroutineScope(Dispatchers.IO).launch {
        events.forEach { (topic, data) -> RoomEventCollector(lk, room).emit(RoomEvent.DataReceived(room, data, from, topic)) }
    }
    idleUntil { job.isCompleted }
}

/** Node A is the app (service, page and bridge); B and C are other nodes on the same relay. */
abstract class AppAndTwoNodes {
    protected val app = RuntimeEnvironment.getApplication()
    protected val relay = Relay()
    protected lateinit var service: DLTNForegroundService
    protected lateinit var page: AppPage
    protected lateinit var b: MeshNode
    protected lateinit var c: MeshNode
    protected val a get() = service.messenger.localNodeId()

    @Before fun start() {
        runBlocking(Dispatchers.IO) { ExergyDatabase.getDatabase(app).clearAllTables() }
        ConfigManager(app).setOutsideBase(relay.url)
        service = Robolectric.buildService(DLTNForegroundService::class.java).create().get()
        service.ensureMeshStarted()
        page = AppPage()
        b = MeshNode(app, "b", relay).start()
        c = MeshNode(app, "c", relay).start()
        eventually { service.globalMesh!!.connectedPeerIds().containsAll(listOf(b.id, c.id)) }
    }

    @After fun stop() {
        b.close(); c.close(); service.onDestroy(); relay.close()
    }
}
