/*
 * Passes the url to onRhoSeed, and does nothing when no callback is set.
 */
package com.talsano.myapplication

suspend fun LiveKitCallManager.rhoSeedHandler(url: String) { onRhoSeed?.invoke(url) }
