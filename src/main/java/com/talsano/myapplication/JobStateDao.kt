package com.talsano.myapplication

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface JobStateDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertJob(job: JobStateEntity)

    @Query("SELECT * FROM job_state_table WHERE jobIdHex = ?")
    suspend fun getJob(jobId: String): JobStateEntity?

    @Query("SELECT * FROM job_state_table WHERE status NOT IN ('SETTLED', 'FAILED_NETWORK', 'FAILED_PROOF', 'EXPIRED')")
    suspend fun getActiveJobs(): List<JobStateEntity>

    @Query("SELECT * FROM job_state_table ORDER BY updatedAt DESC")
    suspend fun getAllJobs(): List<JobStateEntity>

    @Query("SELECT payloadPath FROM job_state_table WHERE jobIdHex = ?")
    suspend fun getComputeCheckpoint(jobId: String): String?

    @Query("UPDATE job_state_table SET status = ?, updatedAt = ? WHERE jobIdHex = ?")
    suspend fun updateJobStatus(jobId: String, newStatus: JobStatus, timestamp: Long = System.currentTimeMillis())

    @Query("UPDATE job_state_table SET payloadPath = ? WHERE jobIdHex = ?")
    suspend fun updatePayloadPath(jobId: String, path: String)

    @Query("UPDATE job_state_table SET payloadPath = ? WHERE jobIdHex = ?")
    suspend fun saveComputeCheckpoint(jobId: String, checkpointHex: String)
}
