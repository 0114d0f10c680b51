package com.talsano.myapplication.webrtc

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope

/** Suspends until [deferred] completes; meant to run under a timeout in the stats poller. */
internal fun timedOutWait(deferred: CompletableDeferred<Unit>): suspend CoroutineScope.() -> Unit = {
    deferred.await()
}
