package com.talsano.myapplication

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Where a sensor job stands in its lifecycle; stored by name. */
enum class JobStatus {
    CREATED, CLAIMED, NAVIGATING, CAPTURING, PENDING, QUEUED_LOCAL, TRANSMITTING, AGGREGATING,
    PROVING, ON_CHAIN, DELIVERING, SETTLED, FAILED_NETWORK, FAILED_PROOF, EXPIRED, INTERRUPTED
}

@Entity(tableName = "job_state_table")
data class JobStateEntity(
    @PrimaryKey val jobIdHex: String,
    val jobType: String,
    val rewardMicroUsdc: Long,
    val status: JobStatus,
    val payloadPath: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
)
