/*
 * One call_log row keyed by a text id. The two Boolean flags are stored as integers 1 or 0.
 */
package com.talsano.myapplication

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "call_log")
data class CallLogEntity(
    @PrimaryKey val id: String,
    val peerNodeId: String,
    val peerAlias: String,
    val direction: String,
    val startMs: Long,
    val durationMs: Long,
    val hadVideo: Boolean,
    val wasDropped: Boolean,
)
