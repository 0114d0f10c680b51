package com.talsano.myapplication

// Delivers an empty response to the WebView.
internal fun MainActivity.vanguardNavError() {
    // Same callback as deliverVanguardResponse, so the page receives an empty reply.
    callJs("_vanguardResponse", "")
}
