/*
 * Handles the results of the biometric prompt and reports them to the web page. Success and
 * terminal errors clear the activity's active prompt reference, log the outcome and call
 * onBiometricResult. Success passes true. Every error passes false with the error text. A single
 * failed attempt is only logged.
 */
package com.talsano.myapplication

import androidx.biometric.BiometricPrompt

class PromptAuthenticationCallback(private val activity: MainActivity) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        super.onAuthenticationSucceeded(result)
        // Clearing the reference on success and on error means the activity no longer holds a
        // finished prompt.
        activity.activeBiometricPrompt = null
        activity.sendToLog("[SECURITY] Biometric identity verified.")
        // Success is reported with a literal script call, unlike the error paths, which go through
        // callJs.
        activity.webView.evaluateJavascript("onBiometricResult(true);", null)
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        super.onAuthenticationError(errorCode, errString)
        activity.activeBiometricPrompt = null
        // Missing biometric/credential capability verifies no one, so it fails like a cancellation.
        val noCredential = errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS ||
                           errorCode == BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL ||
                           errorCode == BiometricPrompt.ERROR_HW_NOT_PRESENT ||
                           errorCode == BiometricPrompt.ERROR_HW_UNAVAILABLE
        // Both branches send the same false result and message to the page; only the log text
        // differs.
        if (noCredential) {
            activity.sendToLog("[SECURITY] No biometric/credential capability — identity not verified")
            activity.callJs("onBiometricResult", false, errString.toString())
        } else {
            activity.sendToLog(">>> [SECURITY] Auth Error: $errString")
            activity.callJs("onBiometricResult", false, errString.toString())
        }
    }

    /**
     * A failed match ends nothing, so the prompt reference is kept and the page is not notified.
     */
    override fun onAuthenticationFailed() {
        super.onAuthenticationFailed()
        activity.sendToLog(">>> [SECURITY] Auth Failed.")
    }
}
