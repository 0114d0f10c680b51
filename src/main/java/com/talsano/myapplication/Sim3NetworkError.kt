/*
 * Reports a position sync failure to the page, using "network" when the exception has no message.
 */
package com.talsano.myapplication

suspend fun sim3NetworkError(activity: MainActivity, e: Exception) {
    activity.callJs("onPositionSyncFailed", e.message ?: "network")
}
