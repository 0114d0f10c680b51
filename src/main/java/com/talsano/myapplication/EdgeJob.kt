package com.talsano.myapplication

import org.json.JSONObject

/**
 * One sensor job as the orchestrator runs it: its id, vector, parameters (e.g. a storage ping's
 * shard_id and challenge_nonce), reward, and whether its payload is signed with the witness key.
 */
class EdgeJob(
    val jobIdBytes: ByteArray,
    val jobType: JobType,
    val params: JSONObject,
    val rewardMicroUsdc: Long,
    val witnessSigned: Boolean,
)
