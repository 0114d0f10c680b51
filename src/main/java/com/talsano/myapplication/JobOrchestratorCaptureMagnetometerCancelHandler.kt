package com.talsano.myapplication

import android.hardware.SensorManager

internal class JobOrchestratorCaptureMagnetometerCancelHandler(
    private val sensorManager: SensorManager,
    private val listener: JobOrchestratorCaptureMagnetometerListener
) : (Throwable?) -> Unit {
    /**
     * Runs when the wait is cancelled and detaches the magnetometer listener.
     */
    override fun invoke(cause: Throwable?) {
        sensorManager.unregisterListener(listener)
    }
}
