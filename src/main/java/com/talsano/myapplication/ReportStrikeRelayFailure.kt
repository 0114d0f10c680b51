package com.talsano.myapplication

/** Surfaces an HTTPS relay error */
fun MainActivity.reportStrikeRelayFailure(e: Exception) {
    // A null message is logged as "null".
    sendToLog(">>>[RELAY] Failed: ${e.message}")
    // Returns the radiate button to idle after the failure.
    webView.evaluateJavascript("setRadiateButtonState('idle');", null)
}
