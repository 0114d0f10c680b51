/*
 * Passes the given emoji to the manager's reaction handler when run.
 */
package com.talsano.myapplication

internal class ReactionDispatch(
    private val manager: LiveKitCallManager,
    private val emoji: String
) {
    suspend fun run() {
        manager.onReaction(emoji)
    }
}
