/*
 * Reports a failed chat send through onSoftError; does nothing when no handler is set.
 */
package com.talsano.myapplication

fun LiveKitCallManager.reportSpaceChatFailure() {
    onSoftError?.invoke("chat_send_failed")
}
