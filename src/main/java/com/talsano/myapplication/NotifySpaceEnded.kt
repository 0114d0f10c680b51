/*
 * Fires onSpaceEnded with no arguments, but only if a callback is registered.
 */
package com.talsano.myapplication

fun LiveKitCallManager.notifySpaceEnded() {
    onSpaceEnded?.invoke()
}
