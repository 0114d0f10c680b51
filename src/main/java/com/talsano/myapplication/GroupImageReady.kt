package com.talsano.myapplication

/**
 * Image rendered — route it to the correct JS sink based on `isGroupImageCapture`.
 */
fun MainActivity.groupImageReady(base64: String) {
    if (isGroupImageCapture) {
        callJs("onGroupImageReady", base64)
        // The flag is cleared after one group image, so later images go to messages.
        isGroupImageCapture = false
    } else {
        callJs("onMessageImageReady", base64)
    }
}
