/*
 * Logs a failed group registration, then reports it through callJs as onGroupSendFailed with a
 * retry message.
 */
package com.talsano.myapplication

internal fun MainActivity.reportGroupRegistrationFailed(roomId: String) {
    sendToLog(">>> [GROUP_CHAT] Apex registration failed for $roomId — not creating locally")
    callJs("onGroupSendFailed", roomId, "Could not create group — check your connection and try again")
}
