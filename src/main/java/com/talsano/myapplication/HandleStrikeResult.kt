package com.talsano.myapplication

import kotlinx.coroutines.delay

/**
 * Moves a job through its local lifecycle:
 *   QUEUED_LOCAL → TRANSMITTING → AGGREGATING
 */
suspend fun handleStrikeResult(
    activity: MainActivity,
    jobIdHex: String,
    jobType: String,
    reward: Long
) {
    val db = ExergyDatabase.getDatabase(activity)

    // 1. Start at QUEUED_LOCAL
    db.jobStateDao().insertJob(
        JobStateEntity(jobIdHex, jobType, reward, JobStatus.QUEUED_LOCAL)
    )

    // 2. TRANSMITTING
    delay(2000)
    // This runs 2 s after insert and AGGREGATING follows 3 s later. Cancelling during a delay
    // leaves the last written status.
    db.jobStateDao().updateJobStatus(jobIdHex, JobStatus.TRANSMITTING)

    // 3. AGGREGATING
    delay(3000)
    db.jobStateDao().updateJobStatus(jobIdHex, JobStatus.AGGREGATING)
}
