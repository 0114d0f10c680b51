/*
 * Hands a call acceptance for the given peer to the service messenger.
 */
package com.talsano.myapplication

suspend fun exergyKinesisBridgeAcceptCall(svc: DLTNForegroundService, peer: String) {
    svc.messenger.sendCallAccept(peer)
}
