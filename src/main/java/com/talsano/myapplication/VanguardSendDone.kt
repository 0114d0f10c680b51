/*
 * Calls the activity's callJs with only the name onVanguardDone, passing no data.
 */
package com.talsano.myapplication

fun vanguardSendDone(activity: MainActivity) {
    activity.callJs("onVanguardDone")
}
