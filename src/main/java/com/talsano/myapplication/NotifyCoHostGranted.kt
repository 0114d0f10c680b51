/*
 * Relays who to onCoHostGranted; a null callback makes the call a no-op.
 */
package com.talsano.myapplication

fun LiveKitCallManager.notifyCoHostGranted(who: String) {
    onCoHostGranted?.invoke(who)
}
