package com.talsano.myapplication

/**
 * Not suspending, so it can run outside a coroutine.
 */
internal fun MainActivity.reportSwarmTimeout() {
    // Tells the page that the swarm position sync timed out
    callJs("onPositionSyncFailed", "swarm timeout")
}
