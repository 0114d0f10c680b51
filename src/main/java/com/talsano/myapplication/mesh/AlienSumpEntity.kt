/*
 * Room row for a relayed mesh packet, keyed by messageId; receivedAtMs defaults to creation time
 * in milliseconds, and forwardedTo defaults to empty.
 */
package com.talsano.myapplication.mesh

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "alien_sump")
data class AlienSumpEntity(
    @PrimaryKey val messageId: String,
    val originId: String,
    val targetId: String,
    val payload: String,
    val hopCount: Int,
    val maxHops: Int,
    val timestamp: Long,
    val signature: String,
    val receivedAtMs: Long = System.currentTimeMillis(),
    val forwardedTo: String = "",
)
