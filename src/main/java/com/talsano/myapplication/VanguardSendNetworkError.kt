/*
 * Sends onVanguardError through callJs with the exception's message, or "network" when the message
 * is null.
 */
package com.talsano.myapplication

fun vanguardSendNetworkError(activity: MainActivity, e: Exception) {
    activity.callJs("onVanguardError", e.message ?: "network")
}
