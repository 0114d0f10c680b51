/*
 * Sends the screen name to the "go" call through callJs.
 */
package com.talsano.myapplication

internal fun MainActivity.goToScreen(screen: String) {
        callJs("go", screen)
    }
