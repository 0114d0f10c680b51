/*
 * Tests the dead drop work the page starts through the bridge. Before each test the database is
 * cleared, the drop server base is pointed at a fresh Relay and an AppPage is built. Results are
 * read from the page's callbacks and log lines, from ghostDropDao rows, from the relay's own
 * endpoints and from posted notifications. The offline test adds the service's mesh, a second
 * MeshNode and a synchronous WorkManager. It shows that a drop sealed while the server cannot be
 * reached is announced to a mesh contact, queued as DropSyncWorker, and synced and anchored once
 * the network is back.
 */
package com.talsano.myapplication

import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.TestWorkManagerImpl
import androidx.work.impl.utils.SynchronousExecutor
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.android.gms.location.LocationResult
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The dead drop jobs from the page, against the drop endpoints of stubs/outside.py. */
@RunWith(RobolectricTestRunner::class)
class DeadDropTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test object per test, so each test gets its own relay, closed in stop().
     */
    private val relay = Relay()
    private val nowhere = "http://127.0.0.1:1"  // no server listens there
    private lateinit var page: AppPage

    @Before fun start() {
        // Room refuses clearAllTables on the main thread, which is the Robolectric test thread, so
        // the clearing runs on the IO dispatcher. This keeps drops from earlier tests out of
        // stored().
        runBlocking(Dispatchers.IO) { ExergyDatabase.getDatabase(app).clearAllTables() }
        // Drop calls go to this test's relay; tests may repoint the base later, as the failure and
        // offline tests do.
        ConfigManager(app).setOutsideBase(relay.url)
        page = AppPage()
    }

    @After fun stop() = relay.close()

    /**
     * Returns null when no row has that local id.
     */
    private fun stored(localId: String) = runBlocking { ExergyDatabase.getDatabase(app).ghostDropDao().getByLocalId(localId) }

    private fun seal(message: String) =
        page.bridge.sealDeadDrop(message, "TEXT", 52.5, 13.4, 50, 3600, "", "", "", "", "")

    /** Seals [message] online; returns its server id, local id and anchor hash. */
    private fun sealOnline(message: String): List<String> {
        seal(message)
        // await skips every page call before its match, so onDropSealed must be awaited before
        // onDropAnchored or it would be passed over.
        val id = page.await("onDropSealed").getString(0)
        val anchored = page.await("onDropAnchored")
        return listOf(id, anchored.getString(0), anchored.getString(1))
    }

    /** The next page log line that starts with [prefix]. */
    private fun log(prefix: String) = page.awaitLog { it.startsWith(prefix) }

    /** A location fix, as the fused location updates hand it to the app. */
    private fun fix(lat: Double, lon: Double) = NavTelemetryLocationCallback(page.activity)
        .onLocationResult(LocationResult.create(listOf(Location("fused").apply { latitude = lat; longitude = lon })))

    @Test fun sealedDropIsReadNearbyRefusedAfarAndItsAnchorPolled() {
        val (id, localId, tx) = sealOnline("meet at the fountain")
        // The anchor hash is 0x followed by 64 lowercase hex digits.
        assertTrue(tx.matches(Regex("0x[0-9a-f]{64}")))
        // Once anchored, the local row is SYNCED and holds the server id and the same hash.
        assertEquals(listOf("SYNCED", id, tx), stored(localId)!!.let { listOf(it.state, it.serverDropId, it.l2TxHash) })

        fix(52.5, 13.4002)  // about 14 m from the drop
        // The server judges the request from the last fix. At latitude 52.5, 0.0002° of longitude
        // is about 0.0002 × 111 320 m × cos 52.5° ≈ 13.6 m, inside the 50 m radius.
        page.bridge.interrogateDrop(id)
        assertEquals("meet at the fountain", page.await("onDropContentsReceived").getString(1))
        // 0.1° of latitude is about 11.1 km, far outside the 50 m radius.
        fix(52.6, 13.4)  // 11 km away: the server refuses
        page.bridge.interrogateDrop(id)
        assertEquals("[Proximity required: move within 50 m of the drop]", page.await("onDropContentsReceived").getString(1))

        page.bridge.pollDropAnchor(id, localId)
        // Polling the anchor reports the same local id and hash again.
        assertEquals(listOf(localId, tx), page.await("onDropAnchored").let { listOf(it.getString(0), it.getString(1)) })
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Exactly one notification ends up posted: its text is the drop's message and its big text
        // ends with the hash.
        eventually { notifications.size() == 1 }
        val shown = notifications.allNotifications.single().extras
        assertEquals("meet at the fountain", shown.getString(Notification.EXTRA_TEXT))
        assertTrue(shown.getCharSequence(Notification.EXTRA_BIG_TEXT)!!.endsWith(tx))
    }

    @Test fun repliesArePostedAndLoadedAndAFlagIsKept() {
        val id = sealOnline("dead drop")[0]
        page.bridge.loadDropReplies(id)
        // A drop with no replies loads as an empty JSON array.
        assertEquals("[]", page.await("onDropRepliesLoaded").getString(1))
        for (text in listOf("on my way", "me too")) {
            page.bridge.postDropReply(id, text)
            assertEquals("[DROP] Reply posted to $id. HTTP 200", log("[DROP] Reply"))
        }
        page.bridge.loadDropReplies(id)
        val replies = JSONArray(page.await("onDropRepliesLoaded").getString(1))
        // Replies come back in the order they were posted.
        assertEquals(listOf("on my way", "me too"), (0 until replies.length()).map { replies.getJSONObject(it).getString("message") })

        page.bridge.flagDrop(id, "spam")
        assertEquals("[DROP] Flag submitted for $id. HTTP 200", log("[DROP] Flag"))
        // The flag is read back from the relay itself, showing the reason reached the server.
        val flags = JSONArray(URL("${relay.url}/api/v1/drops/flags?drop_id=$id").readText())
        assertEquals("spam", flags.getJSONObject(0).getString("reason"))
    }

    @Test fun withoutTheServerDropJobsFailQuietly() {
        ConfigManager(app).setOutsideBase(nowhere)
        // Every call here fails against an address with no server: replies still load as "[]", and
        // each other call logs a failure line. If that line never comes, log() fails after await's
        // timeout.
        page.bridge.loadDropReplies("DROP-1")
        assertEquals("[]", page.await("onDropRepliesLoaded").getString(1))
        page.bridge.interrogateDrop("DROP-1")
        log("[DROP] Interrogate failed")
        page.bridge.postDropReply("DROP-1", "hi")
        log("[DROP] Reply failed")
        page.bridge.flagDrop("DROP-1", "spam")
        log("[DROP] Flag failed")
    }

    /** WorkManager on an in-memory database for this test's application. */
    private fun workManager(): WorkManager {
        // Both executors are synchronous, so enqueued work runs on the calling thread. setDelegate
        // makes WorkManager.getInstance return this instance until it is reset in the offline
        // test's finally block.
        val config = Configuration.Builder().setExecutor(SynchronousExecutor()).setTaskExecutor(SynchronousExecutor()).build()
        return TestWorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor)).also { WorkManagerImpl.setDelegate(it) }
    }

    /** The network is back and validated, as the system tells its listeners. */
    private fun networkBack() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        // The active network gets validated internet capabilities, and every registered network
        // callback is told of the change. This is the signal the test gives for the network coming
        // back.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork!!, caps) }
    }

    @Test fun dropSealedOfflineIsAnnouncedOverTheMeshThenSyncedAndAnchored() {
        val service = Robolectric.buildService(DLTNForegroundService::class.java).create().get()
        service.ensureMeshStarted()
        val b = MeshNode(app, "b", relay).start()
        try {
            // The mesh link to B must be up before B is added as a contact, or the drop could not
            // be announced to it.
            eventually { b.id in service.globalMesh!!.connectedPeerIds() }
            page.bridge.addDLTNContact(b.id, "B", "")
            page.await("onDLTNContactAdded")
            val work = workManager()
            // The drop server is made unreachable only after the contact is added, so sealing
            // fails online but the mesh still works.
            ConfigManager(app).setOutsideBase(nowhere)  // the drop server is down; the mesh relay is not

            seal("cache under the bridge")
            // An offline seal reports an id prefixed with LOCAL-; stripping the prefix gives the
            // local id.
            val localId = page.await("onDropSealed").getString(0).removePrefix("LOCAL-")
            assertEquals("PENDING", stored(localId)!!.state)
            // B receives the sealed message over the mesh and stores it in its own database.
            eventually { runBlocking { b.db.ghostDropDao().getByLocalId(localId) }?.message == "cache under the bridge" }
            // Exactly one DropSyncWorker is queued under its unique name, waiting for the network.
            val sync = work.getWorkInfosForUniqueWork(DropSyncWorker.WORK_NAME).get().single()
            assertEquals(WorkInfo.State.ENQUEUED, sync.state)

            ConfigManager(app).setOutsideBase(relay.url)
            networkBack()
            // With the server back and the network restored, the queued sync runs until the row
            // holds an anchor hash.
            idleUntil { stored(localId)!!.l2TxHash != null }
            val row = stored(localId)!!
            assertEquals("SYNCED", row.state)
            val anchor = JSONObject(URL("${relay.url}/api/v1/drops/anchor?drop_id=${row.serverDropId}").readText())
            // The hash the server reports for the drop's server id matches the one stored locally.
            assertEquals(row.l2TxHash, anchor.getString("l2_tx_hash"))
        } finally {
            // B is closed and the service destroyed before the WorkManager delegate is cleared, so
            // later tests do not get this test's WorkManager.
            b.close(); service.onDestroy(); WorkManagerImpl.setDelegate(null)
        }
    }
}
