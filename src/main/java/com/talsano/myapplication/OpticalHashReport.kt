package com.talsano.myapplication

/** Receive the hash of a captured camera frame. */
fun MainActivity.opticalHashReport(hashString: String) {
    // Throws if hashString is shorter than 10 characters.
    sendToLog("[OPTICAL] Physical truth hashed: ${hashString.substring(0, 10)}...")
    if (webViewReady) {
        callJs("onImageCaptured", hashString)
    } else {
        // Only the latest hash is kept until the WebView is ready.
        pendingImageHash = hashString
    }
}
