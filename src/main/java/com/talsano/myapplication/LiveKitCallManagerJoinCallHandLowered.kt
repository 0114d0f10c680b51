/*
 * Passes the given identifier to onHandLowered, and does nothing when no callback is set.
 */
package com.talsano.myapplication

suspend fun LiveKitCallManager.handLoweredHandler(who: String) { onHandLowered?.invoke(who) }
