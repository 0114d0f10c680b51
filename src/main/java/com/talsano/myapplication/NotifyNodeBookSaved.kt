/*
 * Tells JavaScript, through onNodeBookSaved, which node book id was saved.
 */
package com.talsano.myapplication

fun notifyNodeBookSaved(activity: MainActivity, id: String) {
    activity.callJs("onNodeBookSaved", id)
}
