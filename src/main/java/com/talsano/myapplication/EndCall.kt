/*
 * Sends a call-end message to peer through the service's messenger.
 */
package com.talsano.myapplication

suspend fun endCall(svc: DLTNForegroundService, peer: String) {
    svc.messenger.sendCallEnd(peer)
}
