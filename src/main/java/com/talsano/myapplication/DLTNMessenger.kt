package com.talsano.myapplication

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import com.talsano.myapplication.mesh.AlienSumpEntity
import com.talsano.myapplication.mesh.DLTNRelaySettlement
import com.talsano.myapplication.mesh.MeshPacket
import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * The node's messenger: builds and signs envelopes, stores messages (dltn_messages) and contacts
 * (dltn_contacts), and hands envelopes to the transports the service wires in: the Wi-Fi Direct
 * link while it is up to the recipient ([pendingFor] / [onDelivered]), the global mesh otherwise.
 *
 * The node id is the first 16 bytes (hex) of the SHA-256 of the node's EC public key; every
 * envelope carries that key and an ECDSA signature, checked on receipt.
 */
class DLTNMessenger(
    private val context: Context,
    private val db: ExergyDatabase = ExergyDatabase.getDatabase(context),
) {
    companion object {
        const val TAG = "DLTNMessenger"
        private const val MAX_IMAGE_SIDE = 1280
        /** How long a packet for another node is kept for relaying. */
        const val RELAY_TTL_MS = 24 * 60 * 60 * 1000L

        fun nodeIdOf(publicKey: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(publicKey).take(16).joinToString("") { "%02x".format(it) }
    }

    /** Set by the service: the Wi-Fi Direct peer while its link is up. */
    @Volatile var linkPeerId: () -> String? = { null }

    /** Set by the service: sends an envelope over the global mesh; true when delivered. */
    @Volatile var globalSend: suspend (to: String, bytes: ByteArray) -> Boolean = { _, _ -> false }

    /** Set by the service: envelopes that are not chat messages (call, group and Space signals). */
    @Volatile var onSignal: suspend (from: String, type: String, payload: String, room: String?) -> Unit =
        { from, type, _, _ -> Log.i(TAG, "signal $type from ${from.take(8)} not handled") }

    /** Set by the service: the nodes this one reaches directly now (the global mesh's peers). */
    @Volatile var neighbours: () -> Set<String> = { emptySet() }

    private val keyPair: KeyPair = loadOrCreateKey(context.getSharedPreferences("dltn_identity", Context.MODE_PRIVATE))
    private val publicKeyB64 = Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP)
    private val nodeId = nodeIdOf(keyPair.public.encoded)
    private val messages get() = db.dltnMessageDao()
    private val contacts get() = db.dltnContactDao()
    private val sump get() = db.alienSumpDao()
    private val relayLock = Mutex()

    /** Signal envelopes waiting for the Wi-Fi Direct link: (envelope id, recipient, bytes). */
    private val linkQueue = ConcurrentLinkedQueue<Triple<String, String, ByteArray>>()

    private class Envelope(
        val id: String, val type: String, val from: String, val to: String, val ts: Long,
        val content: String, val replyTo: String?, val room: String?, val pk: String, val sig: String,
    ) {
        fun signed(): ByteArray = listOf(id, type, from, to, ts, content, replyTo ?: "", room ?: "").joinToString("\n").toByteArray()

        fun toBytes(): ByteArray = JSONObject().put("v", 1).put("id", id).put("type", type).put("from", from)
            .put("to", to).put("ts", ts).put("content", content).putOpt("reply_to", replyTo).putOpt("room", room)
            .put("pk", pk).put("sig", sig).toString().toByteArray()
    }

    private fun loadOrCreateKey(prefs: android.content.SharedPreferences): KeyPair {
        val kf = KeyFactory.getInstance("EC")
        val pub = prefs.getString("public", null)
        val priv = prefs.getString("private", null)
        if (pub != null && priv != null) {
            return KeyPair(kf.generatePublic(X509EncodedKeySpec(Base64.decode(pub, Base64.NO_WRAP))),
                kf.generatePrivate(PKCS8EncodedKeySpec(Base64.decode(priv, Base64.NO_WRAP))))
        }
        val kp = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        prefs.edit().putString("public", Base64.encodeToString(kp.public.encoded, Base64.NO_WRAP))
            .putString("private", Base64.encodeToString(kp.private.encoded, Base64.NO_WRAP)).apply()
        return kp
    }

    fun localNodeId(): String = nodeId

    private fun seal(type: String, to: String, content: String, replyTo: String? = null, room: String? = null,
                     id: String = UUID.randomUUID().toString(), ts: Long = System.currentTimeMillis()): Envelope {
        val unsigned = Envelope(id, type, nodeId, to, ts, content, replyTo, room, publicKeyB64, "")
        val sig = Signature.getInstance("SHA256withECDSA").run { initSign(keyPair.private); update(unsigned.signed()); sign() }
        return Envelope(id, type, nodeId, to, ts, content, replyTo, room, publicKeyB64, Base64.encodeToString(sig, Base64.NO_WRAP))
    }

    /** The envelope of a stored outgoing message, as it was signed. */
    private fun envelopeOf(m: DLTNMessageEntity) =
        Envelope(m.id, m.type, m.fromNodeId, m.toNodeId, m.timestampMs, m.content, m.replyToId, null, publicKeyB64, m.signature)

    /** Builds a signed envelope of [type] for [to] without storing or sending it. */
    fun buildSignalEnvelope(to: String, type: String, payload: String): ByteArray = seal(type, to, payload).toBytes()

    // ── Outgoing ─────────────────────────────────────────────────────────────────────────────

    private suspend fun sendMessage(to: String, type: String, content: String, replyTo: String? = null,
                                    imageHash: String? = null): DLTNMessageEntity {
        val env = seal(type, to, content, replyTo)
        val msg = DLTNMessageEntity(env.id, nodeId, to, type, content, imageHash, null, env.ts, env.sig,
            direction = "OUT", outboxPending = true, replyToId = replyTo)
        messages.insert(msg)
        deliver(msg)
        return msg
    }

    /** Over the link when it is up to the recipient (its flusher takes the outbox), else global. */
    private suspend fun deliver(msg: DLTNMessageEntity) {
        if (linkPeerId() == msg.toNodeId) return
        if (globalSend(msg.toNodeId, envelopeOf(msg).toBytes())) messages.markDelivered(msg.id)
    }

    private suspend fun sendSignal(to: String, type: String, payload: String, room: String? = null) {
        val env = seal(type, to, payload, room = room)
        if (!handOn(env.id, to, env.toBytes())) Log.w(TAG, "$type to ${to.take(8)} undelivered")
    }

    /** Queues [bytes] for the Wi-Fi Direct link when it is up to [to], else sends them global; true when handed on. */
    private suspend fun handOn(id: String, to: String, bytes: ByteArray): Boolean =
        if (linkPeerId() == to) linkQueue.add(Triple(id, to, bytes)) else globalSend(to, bytes)

    suspend fun sendText(toNodeId: String, text: String, replyToId: String? = null): DLTNMessageEntity =
        sendMessage(toNodeId, "text", text, replyToId)

    /** Sends a picture; with [compress], one larger than 1280 px on a side is scaled down first. */
    suspend fun sendImage(toNodeId: String, imageBytes: ByteArray, compress: Boolean): DLTNMessageEntity {
        var bytes = imageBytes
        if (compress) {
            val bmp = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            if (bmp != null && maxOf(bmp.width, bmp.height) > MAX_IMAGE_SIDE) {
                val scale = MAX_IMAGE_SIDE.toFloat() / maxOf(bmp.width, bmp.height)
                val out = ByteArrayOutputStream()
                Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true)
                    .compress(Bitmap.CompressFormat.JPEG, 80, out)
                bytes = out.toByteArray()
            }
        }
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return sendMessage(toNodeId, "image", Base64.encodeToString(bytes, Base64.NO_WRAP), imageHash = hash)
    }

    /** Sends a copy of a stored message to [toNodeId]; null when no message has [messageId]. */
    suspend fun forwardMessage(messageId: String, toNodeId: String): DLTNMessageEntity? {
        val original = messages.getById(messageId) ?: return null
        return sendMessage(toNodeId, original.type, original.content, imageHash = original.imageHash)
    }

    /** A group's `{"type":"sys"}` notice (member, admin, name changes), not a chat message. */
    private fun isNotice(content: String) = runCatching { JSONObject(content).optString("type") == "sys" }.getOrDefault(false)

    /** Stores a chat message once (to the room) and sends it to each recipient but this node. */
    suspend fun sendGroupMessage(roomId: String, content: String, recipients: List<String>) {
        val env = seal("group", roomId, content, room = roomId)
        if (!isNotice(content)) messages.insert(DLTNMessageEntity(env.id, nodeId, roomId, "group", content, null, null,
            env.ts, env.sig, direction = "OUT"))
        recipients.filter { it != nodeId }.forEach { sendSignal(it, "group", content, room = roomId) }
    }

    suspend fun sendGroupChatInvite(to: String, roomId: String, inviteJson: String) =
        sendSignal(to, "group_chat_invite", inviteJson, room = roomId)

    suspend fun broadcastDrop(to: String, dropJson: String) = sendSignal(to, "drop", dropJson)
    suspend fun sendCallInvite(to: String, payload: String) = sendSignal(to, "call_invite", payload)
    suspend fun sendCallAccept(to: String) = sendSignal(to, "call_accept", "")
    suspend fun sendCallReject(to: String) = sendSignal(to, "call_reject", "")
    suspend fun sendCallEnd(to: String) = sendSignal(to, "call_end", "")

    /** Sends every queued message whose recipient the global mesh now sees connected. */
    suspend fun flushOutbox(connected: Set<String>) {
        messages.getOutbox().filter { it.toNodeId in connected }.forEach { deliver(it) }
    }

    /** For the Wi-Fi Direct flusher: what waits for [peerNodeId], as (envelope id, bytes). */
    suspend fun pendingFor(peerNodeId: String): List<Pair<String, ByteArray>> =
        messages.getOutbox().filter { it.toNodeId == peerNodeId }.map { it.id to envelopeOf(it).toBytes() } +
            linkQueue.filter { it.second == peerNodeId }.map { it.first to it.third }

    suspend fun onDelivered(envId: String) {
        linkQueue.removeIf { it.first == envId }
        messages.markDelivered(envId)
    }

    // ── Incoming ─────────────────────────────────────────────────────────────────────────────

    /** Takes in one envelope from [source] (a peer address, or "GLOBAL"). */
    suspend fun receiveRawPayload(source: String, bytes: ByteArray) {
        val env = try {
            JSONObject(String(bytes)).run {
                Envelope(getString("id"), getString("type"), getString("from"), getString("to"), getLong("ts"),
                    getString("content"), optString("reply_to").ifEmpty { null }, optString("room").ifEmpty { null },
                    getString("pk"), getString("sig"))
            }
        } catch (e: Exception) {
            Log.w(TAG, "unreadable envelope from $source: ${e.message}"); return
        }
        if (!verify(env)) { Log.w(TAG, "bad signature from ${env.from.take(8)}"); return }
        if (env.to != nodeId) { keepForRelay(env, String(bytes)); return }
        val contact = touchContact(env.from, env.pk, if (source == "GLOBAL") "GLOBAL" else "WIFI_DIRECT")
        if (env.type == "group" && isNotice(env.content)) { onSignal(env.from, "group_sys", env.content, env.room); return }
        if (env.type == "drop") { keepDrop(env.content); return }
        if (env.type !in setOf("text", "image", "group")) { onSignal(env.from, env.type, env.content, env.room); return }
        val conversation = if (env.type == "group") env.room!! else env.from
        val stored = DLTNMessageEntity(env.id, env.from, if (env.type == "group") conversation else nodeId, env.type,
            env.content, null, null, env.ts, env.sig, delivered = true, direction = "IN", replyToId = env.replyTo)
        if (messages.insert(stored) == -1L) return  // already received over the other transport
        val preview = if (env.type == "image") "Photo" else env.content
        NotificationHelper.showIncomingMessage(context, conversation, contact.displayName, preview,
            env.type == "group",
            if (env.type == "group") GroupRooms.read(context, conversation).optString("name", conversation) else contact.displayName)
    }

    /**
     * A drop another node sealed while its aggregator was unreachable (SealDeadDrop's relayed
     * body): kept in ghost_drops under the sender's local id, PENDING like the sender's own row, and
     * sent on by this node's drop sync.
     */
    private suspend fun keepDrop(json: String) = try {
        val d = JSONObject(json)
        val att = if (!d.has("attachment_b64")) "" else JSONObject().put("dataB64", d.getString("attachment_b64"))
            .put("mime", d.optString("attachment_mime")).put("name", d.optString("attachment_name")).toString()
        db.ghostDropDao().insert(GhostDropEntity(d.getString("local_id"), "", d.getString("message"), d.getString("type"),
            d.getDouble("lat"), d.getDouble("lon"), d.getInt("radius_m"), d.getInt("ttl_secs"), d.optString("groups"),
            d.optString("category"), d.optString("sub_category"), d.getLong("timestamp"), d.getString("nonce"),
            d.getString("signature"), d.optString("miner_id"), d.optString("account_id"), att, "{}", "PENDING",
            nextRetryAtMs = System.currentTimeMillis()))
        DropSyncWorker.enqueue(context) // this node sends it on once it has a network
    } catch (e: Exception) {
        Log.w(TAG, "unreadable drop: ${e.message}")
    }

    private fun verify(env: Envelope): Boolean = try {
        val pk = Base64.decode(env.pk, Base64.NO_WRAP)
        nodeIdOf(pk) == env.from && Signature.getInstance("SHA256withECDSA").run {
            initVerify(KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(pk)))
            update(env.signed())
            verify(Base64.decode(env.sig, Base64.NO_WRAP))
        }
    } catch (e: Exception) { false }

    private suspend fun touchContact(id: String, pk: String, discovery: String): DLTNContactEntity {
        val now = System.currentTimeMillis()
        val contact = contacts.getContact(id)?.copy(lastSeenMs = now, publicKeyB64 = pk)
            ?: DLTNContactEntity(id, "Node ${id.take(8)}", null, now, discovery, 0, pk, false)
        contacts.upsert(contact)
        return contact
    }

    // ── Relay: store and forward packets for other nodes ─────────────────────────────────────

    private fun MeshPacket.toEntity() = AlienSumpEntity(messageId, originId, targetId, payload, hopCount, maxHops, timestamp, signature)

    private fun AlienSumpEntity.toPacket() = MeshPacket(messageId, originId, targetId, payload, hopCount, maxHops, timestamp, signature)

    /** Stores an envelope for another node once (alien_sump) and hands it on. */
    private suspend fun keepForRelay(env: Envelope, json: String) {
        val packet = MeshPacket(env.id, env.from, env.to, json, JSONObject(json).optInt("hops", 0), timestamp = env.ts, signature = env.sig)
        if (sump.insertIfNew(packet.toEntity()) == -1L) return
        relayPending()
    }

    /**
     * Removes expired packets, then hands each one with hops left on to the neighbours it has not
     * been sent to yet (nor its origin), its hop count raised; a batch that went out is posted.
     */
    suspend fun relayPending() = relayLock.withLock {
        sump.deleteExpired(System.currentTimeMillis() - RELAY_TTL_MS)
        val near = neighbours() + listOfNotNull(linkPeerId())
        var relayed = false
        for (row in sump.getPendingRelays()) {
            val sent = row.forwardedTo.split(',').filter { it.isNotEmpty() }
            val targets = near - row.originId - sent.toSet()
            if (targets.isEmpty()) continue
            val packet = row.toPacket().apply { hopCount++ }
            val bytes = JSONObject(packet.payload).put("hops", packet.hopCount).toString().toByteArray()
            val reached = targets.filter { handOn(packet.messageId, it, bytes) }
            if (reached.isEmpty()) continue
            sump.update(row.copy(forwardedTo = (sent + reached).joinToString(",")))
            relayed = true
        }
        if (relayed) DLTNRelaySettlement.postRelayBatch(context)
    }

    // ── Contacts and reading ─────────────────────────────────────────────────────────────────

    suspend fun addManualContact(nodeId: String, displayName: String, walletAddress: String?) {
        val existing = contacts.getContact(nodeId)
        contacts.upsert(DLTNContactEntity(nodeId, displayName, walletAddress ?: existing?.walletAddress,
            existing?.lastSeenMs ?: 0L, existing?.discoveryType ?: "MANUAL", existing?.rssiLast ?: 0,
            existing?.publicKeyB64, trusted = true))
    }

    suspend fun getAllContacts(): List<DLTNContactEntity> = contacts.getAllContacts()

    suspend fun markConversationRead(nodeId: String) = messages.markConversationRead(nodeId)

    suspend fun getUnreadCount(): Int = messages.getUnreadCount()
}
