/*
 * Forwards nid and lbl to onNameReceived, skipped when no callback is registered.
 */
package com.talsano.myapplication

fun LiveKitCallManager.notifyNameReceived(nid: String, lbl: String) {
    onNameReceived?.invoke(nid, lbl)
}
