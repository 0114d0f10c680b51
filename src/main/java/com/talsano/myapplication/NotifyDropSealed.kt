/*
 * Reports a sealed drop to JavaScript with the local id prefixed, e.g. "42" becomes "LOCAL-42".
 */
package com.talsano.myapplication

fun notifyDropSealed(activity: MainActivity, localId: String) {
    activity.callJs("onDropSealed", "LOCAL-$localId")
}
