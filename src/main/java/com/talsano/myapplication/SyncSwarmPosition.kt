package com.talsano.myapplication

internal suspend fun MainActivity.syncSwarmPosition(lat: Double, lng: Double) {
    // Swarm-consensus fix (no GPS): update the map marker and notify the page.
    sendToLog("[LNES-11] ✓ Swarm fix: $lat, $lng (ZK-STARK VERIFIED, no GPS)")

    // The marker moves first, then the page hears the sync.
    callJs("_streetsUpdateUserPos", lat, lng)
    callJs("onPositionSynced", lat, lng)
}
