package com.talsano.myapplication

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import java.nio.charset.StandardCharsets
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import java.util.Locale

internal class JobOrchestratorCaptureMagnetometerListener(
    private val sensorManager: SensorManager,
    private val continuation: CancellableContinuation<ByteArray>
) : SensorEventListener {
    /**
     * One reading is enough, so the listener unregisters first. It then resumes with three axes,
     * e.g. MAG_X:12.34,MAG_Y:-5.60,MAG_Z:40.00.
     */
    override fun onSensorChanged(event: SensorEvent) {
        sensorManager.unregisterListener(this)
        val magneticFluxPayload = "MAG_X:${String.format(Locale.US, "%.2f", event.values[0])},MAG_Y:${String.format(Locale.US, "%.2f", event.values[1])},MAG_Z:${String.format(Locale.US, "%.2f", event.values[2])}"
        if (continuation.isActive) continuation.resume(magneticFluxPayload.toByteArray(StandardCharsets.UTF_8))
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
