package com.talsano.myapplication

import android.hardware.SensorManager

internal class JobOrchestratorCaptureKinematicCancelHandler(
    private val sensorManager: SensorManager,
    private val listener: JobOrchestratorCaptureKinematicListener
) : (Throwable?) -> Unit {
    /**
     * Runs when the wait is cancelled and detaches the motion listener.
     */
    override fun invoke(cause: Throwable?) {
        sensorManager.unregisterListener(listener)
    }
}
