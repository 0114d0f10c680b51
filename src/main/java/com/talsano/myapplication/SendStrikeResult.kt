/*
 * Routes the relay's HTTP status: a success hands the job details to the bridge, and any other
 * code is logged and the radiate button returns to idle.
 */
package com.talsano.myapplication

/** Handles the HTTPS relay response and surfaces status on the UI */
fun MainActivity.sendStrikeResult(code: Int, bridge: MainActivity.ExergyKinesisBridge, jobIdHex: String, rewardMicroUsdc: Long, vectorName: String, proofHash: String) {
    // Only 2xx counts as success, so a redirect such as 302 takes the failure path.
    if (code in 200..299) {
        sendToLog("[RELAY] ✓ Job submitted via HTTPS. Code: $code")
        bridge.handleStrikeResult("JOB_QUEUED via relay", jobIdHex, rewardMicroUsdc, vectorName, proofHash)
    } else {
        sendToLog(">>>[RELAY] Server returned HTTP $code")
        webView.evaluateJavascript("setRadiateButtonState('idle');", null)
    }
}
