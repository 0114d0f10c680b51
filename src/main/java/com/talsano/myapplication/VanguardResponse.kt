package com.talsano.myapplication

/**
 * Delivers the spoken response text back to the WebView.
 */
internal fun MainActivity.deliverVanguardResponse(spokenText: String) {
    // Same _vanguardResponse callback that vanguardNavError uses with an empty string.
    callJs("_vanguardResponse", spokenText)
}
