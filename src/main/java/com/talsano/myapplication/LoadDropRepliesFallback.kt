/*
 * Reports an empty JSON array as the drop's replies to the page.
 */
package com.talsano.myapplication

fun MainActivity.notifyDropRepliesEmpty(dropId: String) {
    callJs("onDropRepliesLoaded", dropId, "[]")
}
