/*
 * Passes latitude, longitude and label unchanged through callJs to _vanguardNavigate.
 */
package com.talsano.myapplication

internal fun MainActivity.vanguardNavigate(lat: Double, lon: Double, label: String) {
        callJs("_vanguardNavigate", lat, lon, label)
    }
