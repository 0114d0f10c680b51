/*
 * Passes drop text and attachment data to the JavaScript onDropContentsReceived handler.
 */
package com.talsano.myapplication

suspend fun notifyDropContentsReceived(activity: MainActivity, dropId: String, contents: String, attB64: String, attMime: String) {
    activity.callJs("onDropContentsReceived", dropId, contents, attB64, attMime)
}
