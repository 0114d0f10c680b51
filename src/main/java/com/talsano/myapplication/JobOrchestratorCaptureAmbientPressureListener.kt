package com.talsano.myapplication

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.jvm.internal.Ref
import java.util.Locale

internal class JobOrchestratorCaptureAmbientPressureListener(
    private val sensorManager: SensorManager,
    private val pressureHpa: Ref.ObjectRef<String>
) : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        // Unregisters on the first event, so only a single reading is taken. The pressure is
        // stored with two decimals.
        sensorManager.unregisterListener(this)
        pressureHpa.element = String.format(Locale.US, "%.2f", event.values[0])
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
