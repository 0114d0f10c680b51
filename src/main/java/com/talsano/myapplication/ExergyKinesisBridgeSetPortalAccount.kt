/*
 * Posts the device fingerprint as JSON to the portal's identity-link endpoint, authenticated by
 * the given API key header. It records the outcome in the activity log, and no exception escapes
 * the function.
 */
package com.talsano.myapplication

import org.json.JSONObject

suspend fun MainActivity.ExergyKinesisBridge.exergyKinesisBridgeSetPortalAccount(apiKey: String, fp: String, activity: MainActivity) {
    try {
        val conn = (java.net.URL(activity.configManager.outsideUrl("https://portal.example/api/identity/link"))
            .openConnection() as java.net.HttpURLConnection).apply {
            requestMethod         = "POST"
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("X-API-Key", apiKey)
            // Connecting and reading each give up after six seconds.
            connectTimeout        = 6000
            readTimeout           = 6000
            doOutput              = true
        }
        conn.outputStream.use { it.write(JSONObject().put("fingerprint", fp).toString().toByteArray(Charsets.UTF_8)) }
        // Reading responseCode sends the request and waits for the status; only 200 counts as
        // success, so another 2xx code is logged as a failure.
        val code = conn.responseCode
        conn.disconnect()
        if (code == 200) {
            activity.sendToLog("[KYC] Device fingerprint linked to account")
        } else {
            activity.sendToLog("[KYC] Fingerprint link failed: HTTP $code")
        }
    } catch (e: Exception) {
        // Timeouts and I/O errors end here and are logged with their message.
        activity.sendToLog("[KYC] Fingerprint link error: ${e.message}")
    }
}
