/*
 * Writes a log line saying the given job is queued for the swarm and awaits a proof.
 */
package com.talsano.myapplication

fun sendQueuedToSwarm(activity: MainActivity, jobId: String) {
    activity.sendToLog("[LNES-11] Queued to swarm: $jobId — awaiting ZK proof…")
}
