/*
 * Tests direct messaging through the app's bridge and notifications, and through the messenger
 * over a relay or a Wi-Fi Direct link. Bridge tests start a fresh service on a cleared shared
 * database, call the bridge and wait for the page callback. They then read rows back through the
 * DAOs. Relay tests pair two MeshNode instances that have in-memory databases and join a local
 * Relay, and each is closed by use in reverse order. The last test acts as the Wi-Fi Direct group
 * owner on a loopback socket and checks the length-framed exchange.
 */
package com.talsano.myapplication

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.core.app.RemoteInput
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeshMessagingTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the app's shared database, the one the service's messenger writes to.
     */
    private val db get() = ExergyDatabase.getDatabase(app)
    private lateinit var service: DLTNForegroundService
    /**
     * Reads every outbox row fresh on each access.
     */
    private val messages get() = runBlocking { db.dltnMessageDao().getOutbox() }

    @Before fun start() {
        // Tables are cleared before the service starts so that rows from earlier tests cannot leak
        // in.
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
        service = Robolectric.buildService(DLTNForegroundService::class.java).create().get()
    }

    @After fun stop() = service.onDestroy()

    private fun stored(id: String) = runBlocking { db.dltnMessageDao().getById(id) }

    @Test fun addedContactIsListedWithTheNodeBookAliasWinning() {
        val page = AppPage()
        // Without a node book entry, a contact is listed under the name it was added with.
        page.bridge.addDLTNContact("peer-1", "Bob", "")
        assertEquals("peer-1", page.await("onDLTNContactAdded").getString(0))
        // The alias is saved before the contact exists.
        page.bridge.saveToNodeBook("peer-2", "Carol")
        page.await("onNodeBookSaved")
        // The contact's own name loses to the earlier alias, but its wallet address is still
        // stored.
        page.bridge.addDLTNContact("peer-2", "Carl", "0xabc")
        page.await("onDLTNContactAdded")

        page.bridge.getDLTNContacts()
        val list = JSONArray(page.await("onDLTNContactsLoaded").getString(0))
        // Indexes the listed contacts by node id so each one can be checked by key.
        val byId = (0 until list.length()).associate { list.getJSONObject(it).let { c -> c.getString("nodeId") to c } }
        assertEquals(setOf("peer-1", "peer-2"), byId.keys)
        assertEquals("Bob", byId.getValue("peer-1").getString("displayName"))
        assertEquals("Carol", byId.getValue("peer-2").getString("displayName"))
        assertEquals("0xabc", runBlocking { db.dltnContactDao().getContact("peer-2") }!!.walletAddress)
    }

    @Test fun correctingANodeIdMovesNodeBookContactAndMessages() {
        val page = AppPage()
        page.bridge.addDLTNContact("old-id", "Dave", "")
        page.await("onDLTNContactAdded")
        // A message queued to the old id lets the test check that it is readdressed.
        page.bridge.sendDLTNMessage("old-id", "hello")
        val msgId = page.await("onDLTNMessageQueued").getString(0)

        page.bridge.correctContactNodeId("old-id", "new-id", "")
        val args = page.await("onContactNodeIdCorrected")
        assertEquals(listOf("old-id", "new-id"), listOf(args.getString(0), args.getString(1)))
        runBlocking {
            // After the correction the node book holds one entry, keyed by the new id and aliased
            // from it.
            assertEquals(listOf("new-id" to "Node new-id"), db.nodeBookDao().getAll().map { it.nodeId to it.alias })
            assertEquals(listOf("new-id"), db.dltnContactDao().getAllContacts().map { it.nodeId })
            // The contact keeps its display name under the new id.
            assertEquals("Dave", db.dltnContactDao().getContact("new-id")!!.displayName)
        }
        // The queued message's recipient is rewritten to the new id.
        assertEquals("new-id", stored(msgId)!!.toNodeId)
    }

    @Test fun textReplyImageAndForwardAreQueuedForTheRecipient() {
        val page = AppPage()
        page.bridge.sendDLTNMessage("peer-1", "first")
        val first = page.await("onDLTNMessageQueued")
        // The second argument of the queued callback is the recipient.
        assertEquals("peer-1", first.getString(1))
        page.bridge.replyDLTNMessage("peer-1", "second", first.getString(0))
        val reply = stored(page.await("onDLTNMessageQueued").getString(0))!!
        assertEquals(first.getString(0), reply.replyToId)
        page.bridge.sendDLTNImage("AQID", "peer-1")
        val image = stored(page.await("onDLTNMessageQueued").getString(0))!!
        // An image is stored with type image and the given encoded data as its content.
        assertEquals("image" to "AQID", image.type to image.content)
        page.bridge.forwardDLTNMessage(first.getString(0), "peer-2")
        // Forwarding copies the stored text of the first message to a different recipient.
        val forwarded = stored(page.await("onDLTNMessageQueued").getString(0))!!
        assertEquals("peer-2" to "first", forwarded.toNodeId to forwarded.content)
        // Four rows exist, one for each send.
        assertEquals(4, messages.size)
        // Every queued row is outgoing, undelivered and has a non-empty signature.
        assertTrue(messages.all { it.direction == "OUT" && !it.delivered && it.signature.isNotEmpty() })
    }

    @Test fun forwardingAnUnknownMessageOnlyLogs() {
        val page = AppPage()
        page.bridge.forwardDLTNMessage("missing", "peer-2")
        // An unknown id only produces a log line, and nothing is queued.
        assertTrue(page.await("onLog").getString(0).contains("missing not found"))
        assertTrue(messages.isEmpty())
    }

    @Test fun pickedAttachmentReachesThePage() {
        val page = AppPage()
        // A three-byte file is the attachment that the picker returns.
        val file = File(app.cacheDir, "pic.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        page.bridge.pickAttachment()
        // Running the main looper lets the bridge start the picker activity, so the request can be
        // read back.
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(page.activity).nextStartedActivityForResult
        shadowOf(page.activity).receiveResult(request.intent, android.app.Activity.RESULT_OK,
            Intent().setData(android.net.Uri.fromFile(file)))
        val picked = org.json.JSONObject(page.await("onAttachmentPicked").getString(0))
        // The file's bytes reach the page encoded in dataB64.
        assertEquals("AQID", picked.getString("dataB64"))
    }

    @Test fun inlineReplyFromTheNotificationSendsTheText() {
        // The reply names its target peer and the id of the notification it came from.
        val intent = Intent(app, ReplyReceiver::class.java)
            .putExtra(ReplyReceiver.EXTRA_TARGET_ID, "peer-9").putExtra(ReplyReceiver.EXTRA_NOTIF_ID, 77)
        // The text is attached as RemoteInput results, which is how an inline reply arrives; note
        // the surrounding spaces.
        RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(ReplyReceiver.KEY_REPLY).build()), intent,
            Bundle().apply { putCharSequence(ReplyReceiver.KEY_REPLY, " on my way ") })
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
        // The reply is queued to the target with its surrounding spaces trimmed.
        eventually { messages.any { it.toNodeId == "peer-9" && it.content == "on my way" } }
        val nm = app.getSystemService(NotificationManager::class.java)
        // A notification with the passed id is present after the reply is handled.
        eventually { shadowOf(nm).getNotification(77) != null }
    }

    @Test fun notificationOpensTheConversation() {
        // The deep-link pending intent is unwrapped to its intent, and the page is opened with it.
        val tap = shadowOf(NotificationHelper.chatDeepLinkIntent(app, "peer-5", false)).savedIntent
        val page = AppPage(tap)
        page.pageLoaded()
        // Advances the looper in 100 ms steps so that delayed posts run, until the page receives
        // openConversation for the peer.
        eventually { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); page.calls.any { it.contains("openConversation(\"peer-5\"") } }
    }

    @Test fun markingReadClearsTheUnreadCount() {
        runBlocking {
            // Two unread incoming rows from two different peers.
            db.dltnMessageDao().insert(DLTNMessageEntity("m1", "peer-3", "me", "text", "hi", timestampMs = 1, signature = "s", direction = "IN"))
            db.dltnMessageDao().insert(DLTNMessageEntity("m2", "peer-4", "me", "text", "yo", timestampMs = 2, signature = "s", direction = "IN"))
        }
        val page = AppPage()
        page.bridge.markConversationRead("peer-3")
        // Marking one conversation read leaves the other peer's message unread, so the count is 1.
        assertEquals(1, page.await("onDLTNUnreadCount").getInt(0))
    }

    @Test fun messageCrossesTheRelayAndIsReadOnArrival() {
        Relay().use { relay ->
            MeshNode(app, "a", relay).start().use { a ->
                MeshNode(app, "b", relay).start().use { b ->
                    eventually { b.id in a.mesh.connectedPeerIds() }
                    // sendText returns the stored row, and its id is then looked up in B's
                    // database.
                    val sent = runBlocking { a.messenger.sendText(b.id, "over the relay") }
                    eventually { runBlocking { b.db.dltnMessageDao().getById(sent.id) } != null }
                    val got = runBlocking { b.db.dltnMessageDao().getById(sent.id) }!!
                    assertEquals(listOf("IN", a.id, "over the relay"), listOf(got.direction, got.fromNodeId, got.content))
                    // An arriving message is stored unread.
                    assertFalse(got.read)
                    // A already records delivery by the time B holds the row, since this is
                    // asserted without polling.
                    assertTrue(runBlocking { a.db.dltnMessageDao().getById(sent.id) }!!.delivered)
                    val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
                    // The notification id is the sender id's hash masked to its low 16 bits,
                    // offset by 1000.
                    eventually { nm.getNotification((a.id.hashCode() and 0xffff) + 1000) != null } // posted after the row is stored
                    runBlocking {
                        assertEquals(1, b.messenger.getUnreadCount())
                        b.messenger.markConversationRead(a.id)
                        assertEquals(0, b.messenger.getUnreadCount())
                    }
                }
            }
        }
    }

    @Test fun queuedMessageIsFlushedWhenThePeerConnects() {
        Relay().use { relay ->
            MeshNode(app, "a", relay).start().use { a ->
                MeshNode(app, "b", relay).use { b ->
                    val sent = runBlocking { a.messenger.sendText(b.id, "later") }
                    // B's mesh has not started, so the message sits undelivered in A's outbox.
                    assertFalse(runBlocking { a.db.dltnMessageDao().getById(sent.id) }!!.delivered)
                    // Starting B connects it to the relay, and A's onPeers handler flushes the
                    // outbox to it.
                    b.start()
                    eventually { runBlocking { b.db.dltnMessageDao().getById(sent.id) } != null }
                    // A marks the row delivered after B has it.
                    eventually { runBlocking { a.db.dltnMessageDao().getById(sent.id) }!!.delivered }
                }
            }
        }
    }

    @Test fun forgedDuplicateAndMisaddressedEnvelopesAreNotStored() {
        Relay().use { relay ->
            MeshNode(app, "a", relay).use { a ->
                MeshNode(app, "b", relay).use { b ->
                    val env = a.messenger.buildSignalEnvelope(b.id, "text", "genuine")
                    // The text is swapped after A built the envelope, so the bytes no longer match
                    // what A produced.
                    val forged = String(env).replace("genuine", "forged!").toByteArray()
                    // A genuine envelope that is addressed to a different node.
                    val elsewhere = a.messenger.buildSignalEnvelope("someone-else", "text", "not yours")
                    runBlocking {
                        b.messenger.receiveRawPayload("GLOBAL", forged)
                        b.messenger.receiveRawPayload("GLOBAL", elsewhere)
                        // Neither the forged nor the misaddressed envelope is stored.
                        assertEquals(0, b.messenger.getUnreadCount())
                        b.messenger.receiveRawPayload("GLOBAL", env)
                        // Sending the same envelope again from another source is a duplicate.
                        b.messenger.receiveRawPayload("10.0.0.2", env)
                        // Only one copy is stored.
                        assertEquals(1, b.messenger.getUnreadCount())
                        // The duplicate does not change A's contact, which keeps the GLOBAL
                        // discovery type.
                        assertEquals("GLOBAL", b.db.dltnContactDao().getContact(a.id)!!.discoveryType)
                    }
                }
            }
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class WifiDirectLinkTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test fun p2pLinkCarriesTheOutboxAndInboundMessages() {
        val db = ExergyDatabase.getDatabase(app)
        // The service uses the shared database, so it is cleared first.
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
        val service = Robolectric.buildService(DLTNForegroundService::class.java).create().get()
        // The peer is a standalone messenger with its own preferences and an in-memory database,
        // and it has no mesh.
        val peer = DLTNMessenger(NodeContext(app, "peer"), androidx.room.Room.inMemoryDatabaseBuilder(app, ExergyDatabase::class.java).build())
        // The message is queued before any link exists.
        val queued = runBlocking { service.messenger.sendText(peer.localNodeId(), "via the radio") }
        val received = java.util.concurrent.LinkedBlockingQueue<ByteArray>()
        // This server socket acts as the group owner that the service connects to.
        val groupOwner = java.net.ServerSocket(7434)
        Thread {
            groupOwner.accept().use { sock ->
                val din = java.io.DataInputStream(sock.getInputStream())
                val dout = java.io.DataOutputStream(sock.getOutputStream())
                // Each frame is a four-byte length followed by that many bytes; the service's
                // first frame is read and dropped.
                ByteArray(din.readInt()).also { din.readFully(it) }
                // The owner answers with the peer's node id, then one text envelope addressed to
                // the service.
                peer.localNodeId().toByteArray().let { dout.writeInt(it.size); dout.write(it) }
                peer.buildSignalEnvelope(service.messenger.localNodeId(), "text", "hello off-grid").let { dout.writeInt(it.size); dout.write(it) }
                dout.flush()
                // The service's next frame is handed to the test thread.
                received.put(ByteArray(din.readInt()).also { din.readFully(it) })
                // The socket stays open for a short time before it closes.
                Thread.sleep(1500)
            }
        }.start()

        // The radio: a formed group whose owner is on loopback.
        val channel = DLTNWifiDirectService::class.java.getDeclaredField("channel")
            .apply { isAccessible = true }.get(service.wifiDirect) as android.net.wifi.p2p.WifiP2pManager.Channel
        // The shadow manager reports a formed group in which this device is a client and the owner
        // is on loopback.
        shadowOf(app.getSystemService(android.net.wifi.p2p.WifiP2pManager::class.java)).setConnectionInfo(channel,
            android.net.wifi.p2p.WifiP2pInfo().apply { groupFormed = true; isGroupOwner = false; groupOwnerAddress = java.net.InetAddress.getLoopbackAddress() })
        // A connection-changed broadcast that carries a connected network info starts the link.
        app.sendBroadcast(Intent(android.net.wifi.p2p.WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(
            android.net.wifi.p2p.WifiP2pManager.EXTRA_NETWORK_INFO,
            org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, 13, 0, true, true)))
        shadowOf(Looper.getMainLooper()).idle()

        // Waits up to 10 s for the frame, which is the queued message as JSON.
        val out = org.json.JSONObject(String(received.poll(10, java.util.concurrent.TimeUnit.SECONDS)!!))
        assertEquals(queued.id to "via the radio", out.getString("id") to out.getString("content"))
        // The queued message becomes delivered over the link.
        eventually { runBlocking { db.dltnMessageDao().getById(queued.id) }!!.delivered }
        // The owner's inbound envelope is stored as one unread message.
        eventually { runBlocking { service.messenger.getUnreadCount() } == 1 }
        groupOwner.close()
        service.onDestroy()
    }
}
