package com.talsano.myapplication

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import java.nio.charset.StandardCharsets
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONArray

/**
 * Collects one [x, y, z] sample per event until recordingDurationMs has passed since startTime.
 */
internal class JobOrchestratorCaptureKinematicListener(
    private val startTime: Long,
    private val recordingDurationMs: Long,
    private val motionData: JSONArray,
    private val sensorManager: SensorManager,
    private val continuation: CancellableContinuation<ByteArray>
) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        // Collect samples until the recording window has elapsed, then deliver the whole series
        if (System.currentTimeMillis() - startTime < recordingDurationMs) {
            val reading = JSONArray().apply {
                put(event.values[0]); put(event.values[1]); put(event.values[2])
            }
            motionData.put(reading)
        } else {
            // The event that ends the window is not stored. With no samples in time, the payload
            // is LINEAR_ACCEL_SERIES:[].
            sensorManager.unregisterListener(this)
            if (continuation.isActive) continuation.resume("LINEAR_ACCEL_SERIES:$motionData".toByteArray(StandardCharsets.UTF_8))
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
