/*
 * Hands the delta string to the activity's callJs under the name onVanguardDelta.
 */
package com.talsano.myapplication

fun vanguardSendDelta(activity: MainActivity, delta: String) {
    activity.callJs("onVanguardDelta", delta)
}
