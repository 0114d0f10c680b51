package com.talsano.myapplication

/**
 * Notifies the exergy-exhausted listener, if any, and then ends the call.
 */
internal suspend fun DLTNCallEngine.endSiphonCall() {
    // The listener runs before endCall; a null listener is skipped.
    onExergyExhausted?.invoke()
    endCall()
}
