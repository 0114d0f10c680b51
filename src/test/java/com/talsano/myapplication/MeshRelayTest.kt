/*
 * Runs two Robolectric suites over the mesh messenger. MeshRelayTest starts nodes b and c on one
 * Relay and hands b an envelope that a separate messenger a built for c. It then checks that b
 * keeps one AlienSump row, forwards it to c once, and shows no unread message itself. The second
 * test drives a bare DLTNMessenger whose neighbours and globalSend are lambdas, which exposes the
 * hop limit and the relay TTL. AcousticReceiverTest feeds synthetic two-tone audio through
 * ShadowAudioRecord. It judges the result only from the messenger's log lines and the service's
 * frame error counter.
 */
package com.talsano.myapplication

import android.Manifest
import androidx.room.Room
import com.talsano.myapplication.mesh.AlienSumpEntity
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MeshRelayTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test fun packetForCIsStoredOnBOnceForwardedOnceAndArrives() {
        // a has its own in-memory database and never joins the relay; it only builds the envelope.
        val a = DLTNMessenger(NodeContext(app, "a"), Room.inMemoryDatabaseBuilder(app, ExergyDatabase::class.java).build())
        Relay().use { relay ->
            MeshNode(app, "b", relay).start().use { b ->
                MeshNode(app, "c", relay).start().use { c ->
                    eventually { c.id in b.mesh.connectedPeerIds() }
                    // The envelope is addressed to c, and its JSON id is the key later looked up
                    // in c's and b's tables.
                    val env = a.buildSignalEnvelope(c.id, "text", "through B")
                    val id = JSONObject(String(env)).getString("id")
                    // b takes the envelope as a raw payload, as if a peer at that address had sent
                    // it, so b is the first hop.
                    runBlocking { b.messenger.receiveRawPayload("192.168.49.1", env) }
                    // c counts as reached once its DAO holds a row with that id.
                    eventually { runBlocking { c.db.dltnMessageDao().getById(id) } != null }
                    runBlocking {
                        assertEquals("through B", c.db.dltnMessageDao().getById(id)!!.content)
                        // The same envelope is given to b again and the pending relays are run.
                        // One stored row and a single forward to c show that a duplicate is
                        // neither kept twice nor sent on again.
                        b.messenger.receiveRawPayload("192.168.49.1", env)
                        b.messenger.relayPending()
                        assertEquals(1, b.db.alienSumpDao().count())
                        assertEquals(listOf(c.id), b.db.alienSumpDao().getPendingRelays().map { it.forwardedTo })
                        // The packet was for c, so b's own unread count stays zero.
                        assertEquals(0, b.messenger.getUnreadCount())
                    }
                }
            }
        }
    }

    @Test fun hopsAreRaisedUpToMaxHopsAndExpiredPacketsGo() {
        val a = DLTNMessenger(NodeContext(app, "a"), Room.inMemoryDatabaseBuilder(app, ExergyDatabase::class.java).build())
        val db = Room.inMemoryDatabaseBuilder(app, ExergyDatabase::class.java).build()
        val b = DLTNMessenger(NodeContext(app, "b"), db)
        val sent = mutableListOf<JSONObject>()
        // b sees only "c" as a neighbour, and every global send is recorded and reported as
        // successful.
        b.neighbours = { setOf("c") }
        b.globalSend = { _, bytes -> sent += JSONObject(String(bytes)); true }
        // Builds an envelope for "d" and overwrites its hops field with n.
        fun hops(n: Int) = JSONObject(String(a.buildSignalEnvelope("d", "text", "hop $n"))).put("hops", n).toString().toByteArray()
        runBlocking(Dispatchers.IO) {
            b.receiveRawPayload("GLOBAL", hops(4))
            b.receiveRawPayload("GLOBAL", hops(5))
            // Only the packet that came in with 4 hops goes out, now with 5; the one that arrived
            // at 5 is not sent again.
            assertEquals(listOf("hop 4" to 5), sent.map { it.getString("content") to it.getInt("hops") })
            // One millisecond older than RELAY_TTL_MS allows.
            val old = System.currentTimeMillis() - DLTNMessenger.RELAY_TTL_MS - 1
            // The row goes straight into b's table, so relayPending is the only code that can
            // forward it.
            db.alienSumpDao().insertIfNew(AlienSumpEntity("old", "x", "d", "{}", 0, 5, 0, "s", receivedAtMs = old))
            b.relayPending()
            // After relayPending the table holds two rows and no more sends were made, so the row
            // past its TTL was not forwarded.
            assertEquals(2, db.alienSumpDao().count())
            assertEquals(1, sent.size)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class AcousticReceiverTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Created once per test and destroyed in stop, so it can keep listening across a whole test.
     */
    private val service = Robolectric.buildService(DLTNForegroundService::class.java).create().get()

    @After fun stop() {
        service.onDestroy()
        // Clears the fake microphone so the next test does not read samples left over from this
        // one.
        ShadowAudioRecord.clearSource()
    }

    /** One 20 ms window (960 samples at 48 kHz) of the 18 kHz and 20 kHz tones at these amplitudes. */
    private fun window(zero: Double, one: Double) = ShortArray(960) {
        // t is the sample's time in seconds; for example, sample 480 falls at 0.01 s.
        val t = it / 48_000.0
        (zero * sin(2 * Math.PI * 18_000 * t) + one * sin(2 * Math.PI * 20_000 * t)).toInt().toShort()
    }

    /** A frame: preamble, length, payload, checksum ([checksum] when given), MSB first, one window a bit. */
    private fun frame(payload: ByteArray, checksum: Int? = null): List<ShortArray> {
        // The checksum is the XOR of the payload bytes. For "ok" that is 0x6F xor 0x6B = 0x04.
        val bytes = listOf(0xAA, payload.size) + payload.map { it.toInt() and 0xFF } +
            (checksum ?: payload.fold(0) { acc, b -> acc xor (b.toInt() and 0xFF) })
        // A 1 bit is a loud 20 kHz tone over a faint 18 kHz tone, and a 0 bit is the reverse.
        // "hello" makes 8 bytes, so 64 windows, or 1.28 s of audio.
        return bytes.flatMap { byte -> (7 downTo 0).map { if ((byte shr it) and 1 == 1) window(400.0, 8000.0) else window(8000.0, 400.0) } }
    }

    /** Feeds [windows] to the microphone, then silence, while the page has the service listen. */
    private fun listen(windows: List<ShortArray>) {
        val samples = windows.flatMap { it.asList() }.toShortArray()
        var pos = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                // Hands out the next chunk and zero-fills the rest of the buffer, always reporting
                // a full read. After the samples run out, each read sleeps 20 ms, so the silence
                // does not make the reader spin.
                val n = minOf(size, samples.size - pos)
                if (n <= 0) Thread.sleep(20)
                samples.copyInto(data, offset, pos, pos + maxOf(n, 0))
                data.fill(0, offset + maxOf(n, 0), offset + size)
                pos += maxOf(n, 0)
                return size
            }
        })
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val page = AppPage()
        // Listening starts through the page bridge, and the awaited onLog call shows that the
        // service reacted.
        page.bridge.startAcousticListening()
        page.await("onLog")
    }

    /**
     * Keeps only the messenger's log lines for frames that came in by sound.
     */
    private fun heard() = ShadowLog.getLogsForTag(DLTNMessenger.TAG).filter { it.msg.contains("from ACOUSTIC") }

    @Test fun fskFrameReachesTheMessenger() {
        listen(frame("hello".toByteArray()))
        eventually { heard().any { it.msg.contains("hello") } }
        assertEquals(0, service.acousticFrameErrors.get())
    }

    @Test fun wrongChecksumIsAFrameErrorAndAnUnclearWindowNoSignal() {
        val ok = frame("ok".toByteArray())
        // Both tones alike, halfway through the preamble: skipped, not read as a bit.
        listen(frame("bad".toByteArray(), checksum = 0) + ok.take(4) + window(5000.0, 5000.0) + ok.drop(4))
        eventually { heard().any { it.msg.contains("ok") } }
        // The "bad" frame's real XOR is 0x67, not 0, so it counts as exactly one frame error. Only
        // "ok" is heard, even with the unclear window placed inside its preamble.
        assertEquals(1, service.acousticFrameErrors.get())
        assertEquals(1, heard().size)
    }
}
