package com.talsano.myapplication

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters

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
        var failed = 0
        for (drop in dao.getByState("PENDING")) {
            try {
                publishDrop(config, dao, drop, drop.createBody())
            } catch (e: Exception) {
                failed++
            }
        }
        return if (failed == 0) Result.success() else Result.retry()
    }
}
