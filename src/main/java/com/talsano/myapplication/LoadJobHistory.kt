package com.talsano.myapplication

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** A job as the page takes it (job history and live jobs). */
internal fun JobStateEntity.toPageJson(): JSONObject = JSONObject().apply {
    put("jobIdHex",         jobIdHex)
    // The JS key is "vector", but its value is the job's jobType.
    put("vector",           jobType)
    put("status",           status.name)
    put("rewardMicroUsdc",  rewardMicroUsdc)
    put("updatedAt",        updatedAt)
}

/** Loads settled jobs from Room and passes them as JSON to the WebView. */
suspend fun loadJobHistory(activity: MainActivity) {
    val db = ExergyDatabase.getDatabase(activity)
    // Only SETTLED jobs reach the history view; queued, transmitting and aggregating jobs are left
    // out.
    val jobs = db.jobStateDao().getAllJobs()
        .filter { it.status == JobStatus.SETTLED }
    val json = JSONArray()
    jobs.forEach { job -> json.put(job.toPageJson()) }
    // The JSON is built off the main thread, so only the finished string crosses to Main.
    val result = json.toString()
    // WebView calls must run on the main thread.
    withContext(Dispatchers.Main) {
        activity.callJs("onJobHistoryLoaded", result)
    }
}
