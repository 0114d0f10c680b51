package com.talsano.myapplication

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * JobPollWorker — runs every 15 min via WorkManager while the network is connected.
 * Polls the aggregator for nearby open jobs and fires a notification if there are
 * jobs the user hasn't seen yet.
 *
 * Uses a lightweight SharedPreferences record of "seen" job IDs to avoid re-notifying
 * the same job on every poll cycle.
 */
class JobPollWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    companion object {
        private const val WORK_NAME    = "job_poll_worker"
        private const val PREFS_NAME   = "job_poll_seen"
        private const val KEY_SEEN     = "seen_ids"

        /**
         * With KEEP, repeated calls leave an existing schedule untouched. 15 minutes is
         * WorkManager's minimum periodic interval.
         */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<JobPollWorker>(15, TimeUnit.MINUTES)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .build()

            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request
            )
        }
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val cfg      = ConfigManager(applicationContext)
        val aggrAddr = cfg.aggregatorIp.ifEmpty { "explorer-api.aggregator.example" }

        try {
            // http for a bare numeric IP (its port aside), https for a named host
            val url  = URL(cfg.hostUrl(aggrAddr, "/api/v1/jobs/nearby"))
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 8_000
            conn.readTimeout    = 10_000

            // Non-200 replies and unparsable bodies end as success, so only thrown exceptions such
            // as timeouts trigger a retry.
            if (conn.responseCode != 200) { conn.disconnect(); return@withContext Result.success() }

            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val arr  = runCatching { JSONArray(body) }.getOrNull() ?: return@withContext Result.success()

            val prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val stored = prefs.getString(KEY_SEEN, "") ?: ""
            // A blank value maps to an empty set, since splitting "" would give a set holding "".
            val seen  = if (stored.isBlank()) mutableSetOf() else stored
                .split(",")
                .toMutableSet()

            val newIds = mutableListOf<String>()

            for (i in 0 until arr.length()) {
                val job   = arr.getJSONObject(i)
                // Prefers job_id_hex, then id. Jobs with neither are never notified or recorded.
                val jobId = job.optString("job_id_hex").ifEmpty { job.optString("id") }
                val task  = job.optString("opcode", "New Job")
                val reward = job.optString("reward_usdc", job.optString("reward", "?"))
                val vec   = job.optString("vector", "OPTICAL")

                if (jobId.isNotBlank() && jobId !in seen) {
                    NotificationHelper.showNewJobNotification(
                        applicationContext, task, reward, jobId, vec
                    )
                    newIds.add(jobId)
                }
            }

            if (newIds.isNotEmpty()) {
                // The set keeps insertion order, so new IDs sit at the end and takeLast keeps the
                // newest.
                seen.addAll(newIds)
                // Once more than 200 IDs are stored, keep only the last 100 to prevent unbounded growth
                val trimmed = if (seen.size > 200) seen.toList().takeLast(100).toMutableSet() else seen
                prefs.edit().putString(KEY_SEEN, trimmed.joinToString(",")).apply()
            }

            Result.success()
        } catch (_: Exception) {
            Result.retry()
        }
    }
}
