package com.talsano.myapplication

import android.location.LocationManager

internal class JobOrchestratorCaptureGeospatialCancelHandler(
    private val locationManager: LocationManager,
    private val listener: JobOrchestratorCaptureGeospatialListener
) : (Throwable?) -> Unit {
    /**
     * Runs when the wait is cancelled and stops location updates to this listener.
     */
    override fun invoke(cause: Throwable?) {
        locationManager.removeUpdates(listener)
    }
}
