package com.talsano.myapplication

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One mesh message, incoming or outgoing (direction "IN" / "OUT"). */
@Entity(tableName = "dltn_messages")
data class DLTNMessageEntity(
    @PrimaryKey val id: String,
    val fromNodeId: String,
    val toNodeId: String,
    val type: String,
    val content: String,
    val imageHash: String? = null,
    val l0TxHash: String? = null,
    val timestampMs: Long,
    val signature: String,
    val delivered: Boolean = false,
    val read: Boolean = false,
    val direction: String,
    val outboxPending: Boolean = false,
    val replyToId: String? = null,
)

/** A mesh peer the node knows. */
@Entity(tableName = "dltn_contacts")
data class DLTNContactEntity(
    @PrimaryKey val nodeId: String,
    val displayName: String,
    val walletAddress: String? = null,
    val lastSeenMs: Long,
    val discoveryType: String,
    val rssiLast: Int = 0,
    val publicKeyB64: String? = null,
    val trusted: Boolean = false,
)

/** A saved node with the alias the user gave it. */
@Entity(tableName = "node_book")
data class NodeBookEntity(
    @PrimaryKey val nodeId: String,
    val alias: String,
    val lastSeen: Long,
)
