package com.talsano.myapplication

/**
 * Notifies the JS layer of an authentication error in the Vanguard
 * pipeline by calling onVanguardError with the code "auth".
 */
fun MainActivity.vanguardSendAuthError() {
    // Only the fixed code "auth" reaches JS, with no further detail.
    callJs("onVanguardError", "auth")
}
