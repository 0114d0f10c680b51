/*
 * Reports a raise-hand failure through onSoftError; does nothing when no handler is set.
 */
package com.talsano.myapplication

fun LiveKitCallManager.reportRaiseHandFailure() {
    onSoftError?.invoke("raise_hand_failed")
}
