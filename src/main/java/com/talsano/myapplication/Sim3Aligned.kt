package com.talsano.myapplication

suspend fun sim3Aligned(activity: MainActivity, la: Double, lo: Double) {
    activity.sendToLog("[LNES-11] ✓ Fix: $la, $lo (local DLTN mesh, fully off-grid)")
    // Moves the map marker before the page is told the sync succeeded.
    activity.callJs("_streetsUpdateUserPos", la, lo)
    activity.callJs("onPositionSynced", la, lo)
}
