/*
 * Reports a failed position sync to JavaScript with a fixed reason string.
 */
package com.talsano.myapplication

fun reportLocalMeshNoReply(activity: MainActivity) {
    activity.callJs("onPositionSyncFailed", "local mesh: no reply on :8003")
}
