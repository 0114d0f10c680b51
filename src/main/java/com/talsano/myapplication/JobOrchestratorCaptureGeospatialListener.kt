package com.talsano.myapplication

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import java.nio.charset.StandardCharsets
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import java.util.Locale

internal class JobOrchestratorCaptureGeospatialListener(
    private val locationManager: LocationManager,
    private val continuation: CancellableContinuation<ByteArray>
) : LocationListener {
    /**
     * Takes one fix, then stops updates. Resuming is guarded because the continuation may already
     * be cancelled or resumed.
     */
    override fun onLocationChanged(location: Location) {
        locationManager.removeUpdates(this)
        val payload = "LAT:${String.format(Locale.US, "%.6f", location.latitude)},LON:${String.format(Locale.US, "%.6f", location.longitude)},ALT:${String.format(Locale.US, "%.2f", location.altitude)},ACC:${String.format(Locale.US, "%.2f", location.accuracy)},TIME:${location.time}"
        if (continuation.isActive) continuation.resume(payload.toByteArray(StandardCharsets.UTF_8))
    }

    /**
     * Only a disabled GPS provider ends the wait, with an error payload instead of coordinates.
     */
    override fun onProviderDisabled(provider: String) {
        if (provider == LocationManager.GPS_PROVIDER) {
            locationManager.removeUpdates(this)
            if (continuation.isActive) continuation.resume("GEO_ERROR:GPS_RADIO_OFF".toByteArray(StandardCharsets.UTF_8))
        }
    }
}
