/*
 * Hands bytes received from peer address addr to the messenger's raw-payload receiver.
 */
package com.talsano.myapplication

internal suspend fun DLTNForegroundService.receivePeerPayload(addr: String, bytes: ByteArray) =
    messenger.receiveRawPayload(addr, bytes)
