/*
 * Passes the exn number and fingerprint to the page's onDeviceIdentityReady handler, doing nothing
 * if the page defines none.
 */
package com.talsano.myapplication

import org.json.JSONObject

suspend fun notifyDeviceIdentityReady(
    activity: MainActivity,
    exnNumber: String,
    fingerprint: String
) {
    activity.webView.evaluateJavascript(
        "if(window.onDeviceIdentityReady)onDeviceIdentityReady(${JSONObject.quote(exnNumber)},${JSONObject.quote(fingerprint)});", null
    )
}
