/*
 * Checks one location fix and reports the result to the page once, as onLocationVerified(ok,
 * meters). A settled flag that the caller also holds makes only the first fix after the flag is
 * cleared decide the result. That fix stops location updates and clears all pending messages on
 * the shared handler. Without a proximity check, any fix passes with distance 0. With one, the
 * straight-line distance to the target must be within the geofence.
 */
package com.talsano.myapplication

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import kotlin.jvm.internal.Ref

internal class LocationVerificationListener(
    private val settled: Ref.BooleanRef,
    private val locationManager: LocationManager,
    private val handler: Handler,
    private val requireProximity: Boolean,
    private val activity: MainActivity,
    private val targetLat: Double,
    private val targetLon: Double,
    private val geofenceMeters: Int,
) : LocationListener {
    override fun onLocationChanged(location: Location) {
            // The activity's current position is updated on every callback, even after the result
            // has been settled.
            activity.currentLat = location.latitude
            activity.currentLon = location.longitude
            // Whichever side sets the shared flag first wins, so a late fix cannot report a second
            // result.
            if (settled.element) return
            settled.element = true
            locationManager.removeUpdates(this)
            // Passing null removes every pending callback and message on this handler, including
            // ones posted by other code.
            handler.removeCallbacksAndMessages(null)

            if (!requireProximity) {
                activity.sendToLog("[GPS] Valid live fix acquired: ${location.latitude}, ${location.longitude}")
                activity.runOnUiThread {
                    // WebView calls must run on the UI thread, and location callbacks may arrive
                    // on another thread.
                    activity.webView.evaluateJavascript("onLocationVerified(true, 0);", null)
                }
            } else {
                val results = FloatArray(1)
                // distanceBetween writes the distance in meters into results[0].
                Location.distanceBetween(location.latitude, location.longitude, targetLat, targetLon, results)
                val dist = results[0]

                // The boundary is inclusive. For example, with a 50 m geofence a distance of 50.0
                // passes and 50.4 fails, while toInt truncates both to 50 in the report.
                if (dist <= geofenceMeters) {
                    activity.sendToLog("[GPS] Lock acquired. Variance: ${dist.toInt()}m")
                    activity.runOnUiThread {
                        activity.webView.evaluateJavascript("onLocationVerified(true, ${dist.toInt()});", null)
                    }
                } else {
                    activity.sendToLog(">>> [HALT] Geofence violation. You are ${dist.toInt()}m from target (Allowed: ${geofenceMeters}m).")
                    activity.runOnUiThread {
                        activity.webView.evaluateJavascript("onLocationVerified(false, ${dist.toInt()});", null)
                    }
                }
            }
        }

    override fun onProviderEnabled(provider: String) {}

    override fun onProviderDisabled(provider: String) {}

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
}
