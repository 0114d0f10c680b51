/*
 * Hands a base64 image to the page through its onGroupImageReady handler.
 */
package com.talsano.myapplication

suspend fun sendGroupImageReady(
    activity: MainActivity,
    base64: String
) {
    activity.callJs("onGroupImageReady", base64)
}
