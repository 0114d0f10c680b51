package com.talsano.myapplication

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Publishes the dead drops that are still PENDING in ghost_drops (sealed while the aggregator
 * could not be reached) as SealDeadDrop does, once the network is back; retried while any is left.
 */
class DropSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    companion object {
        const val WORK_NAME = "ghost_drop_sync"

        /** Queues one sync of every pending drop; a sync already queued is kept. */
        fun enqueue(context: Context) {
            val request = OneTimeWorkRequestBuilder<DropSyncWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, request)
        }
    }

    override suspend fun doWork(): Result {
        val dao = ExergyDatabase.getDatabase(applicationContext).ghostDropDao()
        val config = ConfigManager(applicationContext)
        val host = config.aggregatorIp.ifEmpty { "explorer-api.drops.example" }
        var failed = 0
        for (drop in dao.getByState("PENDING")) {
            try {
                val connection = URL(config.outsideUrl("https://$host/api/v1/drops/create")).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.setRequestProperty("Content-Type", "application/json")
                connection.doOutput = true
                connection.connectTimeout = 10_000
                connection.readTimeout = 15_000
                connection.outputStream.use { it.write(createBody(drop).toString().toByteArray(Charsets.UTF_8)) }
                val json = runCatching { JSONObject(connection.inputStream.bufferedReader().readText()) }.getOrDefault(JSONObject())
                dao.markSynced(drop.dropId, json.optString("drop_id", "DROP-${drop.timestampMs}"))
                json.optString("l2_tx_hash").takeIf { it.isNotBlank() }?.let { dao.setL2TxHash(drop.dropId, it) }
            } catch (e: Exception) {
                failed++
            }
        }
        return if (failed == 0) Result.success() else Result.retry()
    }

    /** The drops/create body of [drop], the fields SealDeadDrop sends. */
    private fun createBody(drop: GhostDropEntity) = JSONObject().apply {
        put("message", drop.message)
        put("type", drop.type)
        put("lat", drop.lat)
        put("lon", drop.lon)
        put("radius_m", drop.radiusM)
        put("ttl_secs", drop.ttlSecs)
        put("timestamp", drop.timestampMs)
        put("nonce", drop.nonceHex)
        put("signature", drop.signatureB64)
        put("miner_id", drop.minerId)
        if (drop.accountId.isNotBlank()) put("account_id", drop.accountId)
        put("category", drop.category)
        if (drop.subCategory.isNotBlank()) put("sub_category", drop.subCategory)
        if (drop.audienceGroups.isNotBlank()) put("groups", drop.audienceGroups)
        runCatching {
            val att = JSONObject(drop.attachmentJson.ifBlank { "{}" })
            if (att.optString("dataB64").isNotEmpty()) {
                put("attachment_b64", att.optString("dataB64"))
                put("attachment_mime", att.optString("mime", "image/jpeg"))
                put("attachment_name", att.optString("name", "attachment"))
            }
        }
        runCatching { JSONObject(drop.formDataJson).let { form -> form.keys().forEach { put(it, form.get(it)) } } }
    }
}
