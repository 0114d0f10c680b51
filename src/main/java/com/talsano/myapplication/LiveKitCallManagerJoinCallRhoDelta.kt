/*
 * Hands the delta bytes to onRhoDelta, and does nothing when no callback is set.
 */
package com.talsano.myapplication

suspend fun LiveKitCallManager.rhoDeltaHandler(d: ByteArray) { onRhoDelta?.invoke(d) }
