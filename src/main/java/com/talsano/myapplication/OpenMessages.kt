/*
 * Makes the same "go" call as goToScreen, always with "messages".
 */
package com.talsano.myapplication

internal fun MainActivity.openMessages() {
        callJs("go", "messages")
    }
