/*
 * Relays who to onHostChanged when set, and is skipped silently if that callback is null.
 */
package com.talsano.myapplication

fun LiveKitCallManager.notifyHostChanged(who: String) {
    onHostChanged?.invoke(who)
}
