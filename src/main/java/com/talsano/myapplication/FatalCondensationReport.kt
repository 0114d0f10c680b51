package com.talsano.myapplication

/** Report a fatal error from the image-hashing pipeline. */
fun MainActivity.fatalCondensationReport(e: Throwable) {
    // A null message is logged as the text "null".
    sendToLog(">>> [FATAL] Cryptographic Condensation Crash: ${e.message}")
}
