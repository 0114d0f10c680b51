/*
 * Calls ProverDiscovery.findProver in the caller's coroutine context, then passes its result, null
 * included, to applyProverDiscovery on the main dispatcher.
 */
package com.talsano.myapplication

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun scanForProver(activity: MainActivity) {
    val prover = ProverDiscovery.findProver()
    withContext(Dispatchers.Main) {
        applyProverDiscovery(activity, prover)
    }
}
