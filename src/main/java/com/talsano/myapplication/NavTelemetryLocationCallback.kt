/*
 * Receives location updates, keeps the latest coordinates on the activity and pushes latitude,
 * longitude, speed and bearing into the page's navigation telemetry hook on the UI thread.
 */
package com.talsano.myapplication

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

class NavTelemetryLocationCallback(
    private val activity: MainActivity,
) : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
        // Results without a location are dropped.
        val loc = result.lastLocation ?: return
        val lat     = loc.latitude
        val lng     = loc.longitude
        activity.currentLat = lat
        activity.currentLon = lng
        // A missing speed or bearing is sent as 0, the same value as a stopped or north-facing
        // device.
        val speed   = if (loc.hasSpeed())   loc.speed   else 0f
        val bearing = if (loc.hasBearing()) loc.bearing else 0f
        activity.runOnUiThread {
                // The guard makes the script do nothing when the page has not defined
                // _navUpdateTelemetry.
                activity.webView.evaluateJavascript(
                    "if(window._navUpdateTelemetry){window._navUpdateTelemetry($lat,$lng,$speed,$bearing);}",
                    null,
                )
        }
    }
}
