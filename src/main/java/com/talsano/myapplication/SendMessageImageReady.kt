/*
 * Hands a base64 image to the page through its onMessageImageReady handler.
 */
package com.talsano.myapplication

suspend fun sendMessageImageReady(
    activity: MainActivity,
    base64: String
) {
    activity.callJs("onMessageImageReady", base64)
}
