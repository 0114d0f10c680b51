package com.talsano.myapplication

import kotlinx.coroutines.delay

/**
 * Moves a job through its local lifecycle:
 *   QUEUED_LOCAL → TRANSMITTING → AGGREGATING → PROVING → SETTLED (once the aggregator says so)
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

    // 4. PROVING while the aggregator's verdict is awaited; SETTLED when it says the job is settled
    db.jobStateDao().updateJobStatus(jobIdHex, JobStatus.PROVING)
    val verdict = JobOrchestrator.fetchVerdict(activity, jobIdHex)
    activity.sendToLog("[STRIKE] Verdict on $jobIdHex: $verdict")
    if (verdict == JobStatus.SETTLED.name) db.jobStateDao().updateJobStatus(jobIdHex, JobStatus.SETTLED)
}
