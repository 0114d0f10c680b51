/*
 * In-memory mesh packet whose hopCount is mutable and whose maxHops defaults to five.
 */
package com.talsano.myapplication.mesh

data class MeshPacket(
    val messageId: String,
    val originId: String,
    val targetId: String,
    val payload: String,
    var hopCount: Int,
    val maxHops: Int = 5,
    val timestamp: Long,
    val signature: String
)
