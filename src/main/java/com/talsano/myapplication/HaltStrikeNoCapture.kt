package com.talsano.myapplication

/** Aborts when no optical capture exists in memory */
fun MainActivity.haltStrikeNoCapture() {
    sendToLog(">>> [HALT] No optical capture in memory. Capture an image before relaying.")
    // Returns the radiate button to idle so relaying can be retried.
    webView.evaluateJavascript("setRadiateButtonState('idle');", null)
}
