/*
 * Tells the JavaScript side that the group rid was left.
 */
package com.talsano.myapplication

suspend fun notifyGroupLeft(activity: MainActivity, rid: String) {
    activity.callJs("onGroupLeft", rid)
}
