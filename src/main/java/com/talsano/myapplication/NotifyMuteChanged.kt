/*
 * Reports who and its muted flag to onMuteChanged, doing nothing when no listener exists.
 */
package com.talsano.myapplication

fun LiveKitCallManager.notifyMuteChanged(who: String, muted: Boolean) {
    onMuteChanged?.invoke(who, muted)
}
