package com.talsano.myapplication

import org.json.JSONObject

suspend fun notifyDeviceIdentityReady(
    activity: MainActivity,
    capturedExnNumber: String,
    capturedFingerprint: String
) {
    // Both values are quoted as JS string literals. Nothing is called until the page defines the
    // handler.
    activity.webView.evaluateJavascript(
        "if(window.onDeviceIdentityReady)onDeviceIdentityReady(${JSONObject.quote(capturedExnNumber)},${JSONObject.quote(capturedFingerprint)});", null
    )
}
