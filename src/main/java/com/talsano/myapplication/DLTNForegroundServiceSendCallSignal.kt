/*
 * Routes a call signal by its type to the matching send or call-handling function.
 */
package com.talsano.myapplication

internal suspend fun DLTNForegroundService.sendCallSignal(type: String, to: String, payload: String) {
    // Any other type matches no branch and is ignored.
    when (type) {
        "call_invite" -> messenger.sendCallInvite(to, payload)
        "call_accept" -> exergyKinesisBridgeAcceptCall(this, to)
        "call_reject" -> rejectCall(this, to)
        "call_end" -> endCall(this, to)
    }
}
