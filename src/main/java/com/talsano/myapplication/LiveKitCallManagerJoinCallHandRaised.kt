/*
 * Passes the given identifier to onHandRaised, and does nothing when no callback is set.
 */
package com.talsano.myapplication

suspend fun LiveKitCallManager.handRaisedHandler(who: String) { onHandRaised?.invoke(who) }
