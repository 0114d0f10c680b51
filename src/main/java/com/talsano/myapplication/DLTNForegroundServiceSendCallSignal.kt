package com.talsano.myapplication

internal suspend fun DLTNForegroundService.sendCallSignal(type: String, to: String, payload: String) {
    // Unknown types are ignored silently; only an invite carries the payload.
    when (type) {
        "call_invite" -> messenger.sendCallInvite(to, payload)
        "call_accept" -> messenger.sendCallAccept(to)
        "call_reject" -> messenger.sendCallReject(to)
        "call_end" -> messenger.sendCallEnd(to)
    }
}
