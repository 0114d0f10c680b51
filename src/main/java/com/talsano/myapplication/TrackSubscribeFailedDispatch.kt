/*
 * Reports a subscribe failure as an error code carrying the id's first eight characters.
 */
package com.talsano.myapplication

internal class TrackSubscribeFailedDispatch(
    private val manager: LiveKitCallManager,
    private val id: String
) {
    suspend fun run() {
        manager.onError("track_subscribe_failed_${id.take(8)}")
    }
}
