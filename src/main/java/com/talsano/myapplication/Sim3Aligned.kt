/*
 * Logs a successful fix, then sends the coordinates to the map-position callback and the sync
 * callback.
 */
package com.talsano.myapplication

suspend fun sim3Aligned(activity: MainActivity, lat: Double, lon: Double) {
    activity.sendToLog("[LNES-11] ✓ Fix: $lat, $lon (local DLTN mesh, fully off-grid)")
    activity.callJs("_streetsUpdateUserPos", lat, lon)
    activity.callJs("onPositionSynced", lat, lon)
}
