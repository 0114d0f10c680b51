package com.talsano.myapplication

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun executeJobWithData(
    durableLog: (String) -> Unit, // Callback for UI logging
    job: EdgeJob,
    rawSensorData: ByteArray,
    appContext: Context,
    myPublicKey: ByteArray
) {
    // Runs on the IO dispatcher so sealing and sending stay off the caller's thread; durableLog is
    // therefore invoked from an IO thread.
    withContext(Dispatchers.IO) {
        // Hand the sensor data to the orchestrator for sealing and sending
        durableLog("[ORCHESTRATOR] Initializing Vector: ${job.jobType.name}")
        durableLog("[ORCHESTRATOR] Physical Reality Acquired (${rawSensorData.size} bytes).")

        JobOrchestrator.sealAndRadiate(
            appContext,
            job,
            rawSensorData,
            myPublicKey,
            durableLog
        )
    }
}
