/*
 * Hands bytes from the Global mesh to the messenger, with "GLOBAL" as the source.
 */
package com.talsano.myapplication

internal suspend fun DLTNForegroundService.receiveGlobalPayload(bytes: ByteArray) =
    messenger.receiveRawPayload("GLOBAL", bytes)
