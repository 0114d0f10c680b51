/*
 * MainActivity extension that suspends while the DAO sets one job's stored status, looked up by
 * its hex id.
 */
package com.talsano.myapplication

/**
     * abandonActiveJob
     * Marks the given job as interrupted in the local database.
     */
    suspend fun MainActivity.abandonActiveJob(jobIdHex: String) {
        val db = ExergyDatabase.getDatabase(this)
        db.jobStateDao().updateJobStatus(jobIdHex, JobStatus.INTERRUPTED)
    }
