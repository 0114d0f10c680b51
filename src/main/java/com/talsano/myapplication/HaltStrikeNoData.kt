package com.talsano.myapplication

/** Aborts when sensor capture returned no data */
fun MainActivity.haltStrikeNoData() {
    sendToLog(">>> [HALT] Sensor capture returned no data — proof aborted.")
    // Returns the radiate button to idle after the abort.
    webView.evaluateJavascript("setRadiateButtonState('idle');", null)
}
