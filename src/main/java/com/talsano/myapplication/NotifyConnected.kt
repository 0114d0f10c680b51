/*
 * Calls the manager's onConnected directly, with no null check as done for the optional callbacks.
 */
package com.talsano.myapplication

fun LiveKitCallManager.notifyConnected() {
    onConnected()
}
