/*
 * Logs a failed group send with the exception's message.
 */
package com.talsano.myapplication

internal fun MainActivity.reportGroupSendError(e: Exception) {
    sendToLog(">>> [GROUP_CHAT] Send failed: ${e.message}")
}
