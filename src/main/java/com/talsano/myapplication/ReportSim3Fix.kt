/*
 * Logs a cloud-derived position fix, then passes the same coordinates to two JavaScript callbacks
 * in order.
 */
package com.talsano.myapplication

fun reportSim3Fix(activity: MainActivity, rLat: Double, rLon: Double) {
    activity.sendToLog("[LNES-11] ✓ Fix: $rLat, $rLon (cloud, no GPS)")
    activity.callJs("_streetsUpdateUserPos", rLat, rLon)
    activity.callJs("onPositionSynced", rLat, rLon)
}
