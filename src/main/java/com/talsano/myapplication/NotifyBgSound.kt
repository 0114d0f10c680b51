/*
 * Forwards sid and vol to onBgSound if a callback is set; otherwise it does nothing.
 */
package com.talsano.myapplication

fun LiveKitCallManager.notifyBgSound(sid: String, vol: Float) {
    onBgSound?.invoke(sid, vol)
}
