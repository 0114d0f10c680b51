/*
 * Reports the fixed code "force_mute_failed" through onSoftError, when that callback exists.
 */
package com.talsano.myapplication

suspend fun LiveKitCallManager.reportForceMuteFailed() {
    onSoftError?.invoke("force_mute_failed")
}
