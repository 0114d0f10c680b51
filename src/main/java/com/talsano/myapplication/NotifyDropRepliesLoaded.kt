/*
 * Passes a drop ID and the raw replies body to the JavaScript side.
 */
package com.talsano.myapplication

suspend fun notifyDropRepliesLoaded(activity: MainActivity, dropId: String, body: String) {
    activity.callJs("onDropRepliesLoaded", dropId, body)
}
