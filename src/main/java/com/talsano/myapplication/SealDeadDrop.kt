package com.talsano.myapplication

import android.util.Base64
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * Seals a dead drop: signs it, persists it locally, publishes it to the aggregator and,
 * when the aggregator cannot be reached, relays it to the known mesh peers and queues a sync.
 */
internal suspend fun sealDeadDrop(
    bridge: MainActivity.ExergyKinesisBridge,
    activity: MainActivity,
    message: String,
    type: String,
    lat: Double,
    lon: Double,
    radiusM: Int,
    ttlSecs: Int,
    groups: String,
    category: String,
    subCategory: String,
    attachmentJson: String,
    extraJson: String,
) {
    // One timestamp feeds the signature, the stored row, the retry time and the fallback server
    // id.
    val timestampMs = System.currentTimeMillis()
    val nonceHex = bridge.newNonceHex()

    // ── Sign over the canonical pipe-separated bytes ──
    val canonicalPayload =
        "$message|$type|$lat|$lon|$radiusM|$ttlSecs|$groups|$category|$timestampMs|$nonceHex"

    // If signing throws, the function returns before the row is inserted, so nothing is stored,
    // sent or queued.
    val sigBytes = try {
        ExergyStrongBox.signThermodynamicPayload(
            canonicalPayload.toByteArray(Charsets.UTF_8),
            ByteArray(0), // the signature covers the canonical pipe bytes only
        )
    } catch (e: Exception) {
        activity.sendToLog("[DROP] StrongBox sign failed: ${e.message}")
        withContext(Dispatchers.Main) {
            Toast.makeText(activity, "Drop signing failed", Toast.LENGTH_SHORT).show()
        }
        activity.reportDropSignError()
        return
    }
    val signatureB64 = Base64.encodeToString(sigBytes, Base64.NO_WRAP)

    val dropId = UUID.randomUUID().toString()
    val minerId = activity.configManager.minerId

    // If the preference is missing or unreadable, the value is blank, and `account_id` is then
    // omitted from the body.
    val founderAccountId = try {
        activity.applicationContext
            .getSharedPreferences("talsano_portal", android.content.Context.MODE_PRIVATE)
            .getString("account_id", "") ?: ""
    } catch (e: Exception) { "" }

    // ── Persist before the network attempt ───
    val db = ExergyDatabase.getDatabase(activity.applicationContext)
    val dao = db.ghostDropDao()
    val drop =
        GhostDropEntity(
            dropId = dropId,
            message = message,
            type = type,
            lat = lat,
            lon = lon,
            radiusM = radiusM,
            ttlSecs = ttlSecs,
            audienceGroups = groups,
            category = category.ifBlank { "INTEL" },
            subCategory = subCategory.ifBlank { "" },
            timestampMs = timestampMs,
            nonceHex = nonceHex,
            signatureB64 = signatureB64,
            minerId = minerId,
            accountId = founderAccountId,
            attachmentJson = attachmentJson.ifBlank { "" },
            formDataJson = extraJson.ifBlank { "{}" },
            state = "PENDING",
            nextRetryAtMs = timestampMs,
        )
    dao.insert(drop)

    // ── Publish to the aggregator ──
    val body = drop.createBody()

    try {
        val (serverDropId, l2Hash) = publishDrop(activity.configManager, dao, drop, body)
        withContext(Dispatchers.Main) {
            val suffix = if (l2Hash.isNotBlank()) " ($l2Hash)" else ""
            Toast.makeText(activity, "Drop sealed: $serverDropId$suffix", Toast.LENGTH_SHORT).show()
        }
        activity.sealDeadDropOnline(serverDropId, l2Hash, dropId)
    } catch (e: Exception) {

        // ── Aggregator unreachable → relay through the mesh ───────
        activity.sendToLog("[DROP] L0 unreachable (${e.message}) — activating offline survival membrane")

        val service = DLTNForegroundService.getInstance()
        if (service != null) {
            // Only the relayed copy carries `local_id`, because it is added after the aggregator
            // attempt.
            body.put("local_id", dropId)
            val relayJson = body.toString()

            val contacts = db.dltnContactDao().getAllContacts()

            // Send to every known mesh contact; a failure for one peer is ignored.
            var delivered = 0
            contacts.forEach { peer ->
                runCatching {
                    service.messenger.broadcastDrop(peer.nodeId, relayJson)
                    // The count includes only peers whose send did not throw.
                    delivered++
                }
            }

            activity.sendToLog("[DROP] Offline — relayed to $delivered mesh peer(s)")
        } else {
            activity.sendToLog("[DROP] Offline — no mesh service active, drop queued locally only")
        }

        // The row stays PENDING in both offline branches, so the worker can retry it.
        DropSyncWorker.enqueue(activity.applicationContext)
        withContext(Dispatchers.Main) {
            Toast.makeText(activity, "Drop queued offline: $dropId", Toast.LENGTH_SHORT).show()
        }
        notifyDropSealed(activity, dropId)
    }
}

/** The drops/create body of this drop; DropSyncWorker sends the same for a drop still pending. */
internal fun GhostDropEntity.createBody() = JSONObject().apply {
    put("message", message)
    put("type", type)
    put("lat", lat)
    put("lon", lon)
    put("radius_m", radiusM)
    put("ttl_secs", ttlSecs)
    put("timestamp", timestampMs)
    put("nonce", nonceHex)
    put("signature", signatureB64)
    put("miner_id", minerId)
    if (accountId.isNotBlank()) put("account_id", accountId)
    put("category", category) // stored as category.ifBlank { "INTEL" }
    if (subCategory.isNotBlank()) put("sub_category", subCategory)
    if (audienceGroups.isNotBlank()) put("groups", audienceGroups)
    try {
        // A blank or unparsable attachment, or one with no `dataB64`, is left out without
        // error.
        val att = JSONObject(attachmentJson.ifBlank { "{}" })
        val dataB64 = att.optString("dataB64")
        if (dataB64.isNotEmpty()) {
            put("attachment_b64", dataB64)
            put("attachment_mime", att.optString("mime", "image/jpeg"))
            put("attachment_name", att.optString("name", "attachment"))
        }
    } catch (e: Exception) {
    }
    // Extra fields are merged flat into the body.
    try {
        val form = JSONObject(formDataJson.ifBlank { "{}" })
        // `put` replaces a key of the same name, so a form key can override any field set
        // above.
        form.keys().forEach { k -> put(k, form.get(k)) }
    } catch (e: Exception) {
    }
}

/**
 * POSTs [body] of [drop] to the aggregator's drops/create, marks the drop synced under the
 * server's id (and its anchor, when one comes back) and returns both.
 */
internal suspend fun publishDrop(config: ConfigManager, dao: GhostDropDao, drop: GhostDropEntity, body: JSONObject): Pair<String, String> {
    val aggregatorIp = config.aggregatorIp
    val host = if (aggregatorIp.isEmpty()) "explorer-api.drops.example" else aggregatorIp
    val connection = URL(config.outsideUrl("https://$host/api/v1/drops/create")).openConnection() as HttpURLConnection
    connection.apply {
        requestMethod = "POST"
        setRequestProperty("Content-Type", "application/json")
        doOutput = true
        connectTimeout = 10_000
        readTimeout = 15_000
        outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
    }
    // For an error status, `inputStream` throws, the same as when there is no connection: the
    // drop stays PENDING (SealDeadDrop then takes the mesh-relay path).
    val responseText = connection.inputStream.bufferedReader(Charsets.UTF_8).readText()
    val json = runCatching { JSONObject(responseText) }.getOrDefault(JSONObject())
    // If `drop_id` is missing, or the reply is not JSON, the id is built from the timestamp.
    // For example, 1234 gives "DROP-1234".
    val serverDropId = json.optString("drop_id", "DROP-${drop.timestampMs}")

    // Record the server-assigned id for the local drop.
    dao.markSynced(drop.dropId, serverDropId)

    val l2Hash = json.optString("l2_tx_hash", "")
    if (l2Hash.isNotBlank()) dao.setL2TxHash(drop.dropId, l2Hash)
    return serverDropId to l2Hash
}
