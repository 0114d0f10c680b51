/*
 * Wraps the manager's disconnect handler in a suspendable run step.
 */
package com.talsano.myapplication

internal class DisconnectedDispatch(
    private val manager: LiveKitCallManager
) {
    suspend fun run() {
        manager.onDisconnected()
    }
}
