package com.talsano.myapplication

/**
 * Image rendered — route it to the correct JS sink based on `isGroupImageCapture`.
 */
suspend fun MainActivity.groupImageReady(base64: String) {
    if (isGroupImageCapture) {
        sendGroupImageReady(this, base64)
        // The flag is cleared after one group image, so later images go to messages.
        isGroupImageCapture = false
    } else {
        sendMessageImageReady(this, base64)
    }
}
