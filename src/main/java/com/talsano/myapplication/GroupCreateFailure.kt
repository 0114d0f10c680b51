/*
 * Logs a group-creation exception's message; nothing is passed to callJs.
 */
package com.talsano.myapplication

internal fun MainActivity.reportGroupCreateFailure(e: Exception) {
    sendToLog(">>> [GROUP_CHAT] Create failed: ${e.message}")
}
