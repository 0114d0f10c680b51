/*
 * Tells the web UI, through onGroupMessageSent, which room's group message was sent.
 */
package com.talsano.myapplication

internal fun MainActivity.reportGroupMessageSent(roomId: String) {
    callJs("onGroupMessageSent", roomId)
}
