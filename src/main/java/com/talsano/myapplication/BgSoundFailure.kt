/*
 * Reports a background-sound failure through onSoftError; does nothing when no handler is set.
 */
package com.talsano.myapplication

fun LiveKitCallManager.reportBgSoundFailure() {
    onSoftError?.invoke("bgsound_failed")
}
