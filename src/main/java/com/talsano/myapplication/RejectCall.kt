/*
 * Sends a call rejection to the peer through the service's messenger.
 */
package com.talsano.myapplication

suspend fun rejectCall(svc: DLTNForegroundService, peer: String) {
    svc.messenger.sendCallReject(peer)
}
