package com.talsano.myapplication

import android.content.Context
import androidx.room.Room
import java.io.File

/** The relay from stubs/ on a free loopback port, for the tests. */
class Relay : AutoCloseable {
    private val process = ProcessBuilder("python3", "stubs/outside.py", "--port", "0")
        .directory(File(System.getProperty("user.dir"))).redirectErrorStream(true).start()
    val url = "http://127.0.0.1:" + process.inputStream.bufferedReader().readLine().substringAfterLast(' ')

    override fun close() = process.destroy()
}

/** One mesh node: a messenger with its own database and identity, joined to [relay] as the service joins it. */
class MeshNode(context: Context, name: String, relay: Relay) : AutoCloseable {
    val db: ExergyDatabase = Room.inMemoryDatabaseBuilder(context, ExergyDatabase::class.java).build()
    val messenger = DLTNMessenger(context, db, "identity_$name")
    val mesh = GlobalMeshService(relay.url, messenger.localNodeId(),
        onEnvelope = { messenger.receiveRawPayload("GLOBAL", it) },
        onPeers = { messenger.flushOutbox(it) })
    val id get() = messenger.localNodeId()

    init {
        messenger.globalSend = { to, bytes -> mesh.sendSignalEnvelope(to, bytes) }
    }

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
