/*
 * Delegates straight to attachLocal on the call manager, with no further checks.
 */
package com.talsano.myapplication

fun LiveKitCallManager.attachLocalFromVideoEnabled() {
    attachLocal()
}
