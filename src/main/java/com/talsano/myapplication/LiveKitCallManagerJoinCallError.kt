/*
 * Forwards a join failure to onError, using livekit_error when the exception has no message.
 */
package com.talsano.myapplication

suspend fun LiveKitCallManager.onJoinCallError(e: Exception) { onError(e.message ?: "livekit_error") }
