package com.talsano.myapplication

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A dead drop sealed on this device. [dropId] is the local id (column localId); the id the
 * aggregator assigns is [serverDropId] (column dropId), blank until synced.
 */
@Entity(tableName = "ghost_drops")
data class GhostDropEntity(
    @PrimaryKey @ColumnInfo(name = "localId") val dropId: String,
    @ColumnInfo(name = "dropId") val serverDropId: String = "",
    val message: String,
    val type: String,
    val lat: Double,
    val lon: Double,
    val radiusM: Int,
    val ttlSecs: Int,
    @ColumnInfo(name = "groups") val audienceGroups: String,
    val category: String,
    val subCategory: String,
    @ColumnInfo(name = "timestamp") val timestampMs: Long,
    val nonceHex: String,
    @ColumnInfo(name = "signature") val signatureB64: String,
    val minerId: String,
    val accountId: String,
    val attachmentJson: String,
    @ColumnInfo(name = "extraJson") val formDataJson: String,
    @ColumnInfo(name = "syncStatus") val state: String,
    val syncAttempts: Int = 0,
    val l2TxHash: String? = null,
    @ColumnInfo(name = "createdMs") val nextRetryAtMs: Long,
)
