/*
 * Starts one edge job: it wraps the job fields in an EdgeJob, takes the witness key's public key
 * from the Android Keystore and hands both to JobOrchestrator, whose receipt callback goes to the
 * bridge with the hex id and reward. Any exception ends as a log line.
 */
package com.talsano.myapplication

import java.security.KeyStore

import org.json.JSONObject

suspend fun triggerDynamicStrike(
    jobIdBytes: ByteArray,
    jobType: JobType,
    rewardMicroUsdc: Long,
    activity: MainActivity,
    targetIp: String,
    bridge: MainActivity.ExergyKinesisBridge,
    jobIdHex: String,
    jobParams: JSONObject = JSONObject()
) {
    try {
        val job = EdgeJob(jobIdBytes, jobType, jobParams, rewardMicroUsdc, true)

        // Public key of the hardware identity key, passed on to JobOrchestrator
        ExergyStrongBox.ensureWitnessKey() // made on first use
        // The Keystore must be loaded before lookup, and load(null) takes no stream or password
        // for this provider.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // A missing alias gives a null certificate, so the next line throws and the catch below
        // logs it.
        val certificate = keyStore.getCertificate("talsano_edge_witness_key")
        val myPublicKeyBytes = certificate.publicKey.encoded

        // Optical jobs run on the image already held in MainActivity.capturedOpticalBytes;
        // all other job types go through executeJob().
        if (jobType == JobType.OPTICAL) {
            val capturedBytes = activity.capturedOpticalBytes
            if (capturedBytes == null) {
                activity.sendToLog(">>> [HALT] No optical data in memory. Capture image first.")
                // Returning here means no job reaches JobOrchestrator and the bridge gets no
                // result.
                return
            }

            JobOrchestrator.executeJobWithData(
                activity    = activity,
                job         = job,
                myPublicKey = myPublicKeyBytes,
                targetIp    = targetIp,
                opticalData = capturedBytes
            ) { receipt ->
                bridge.handleStrikeResult(receipt, jobIdHex, rewardMicroUsdc)
            }

        } else {
            JobOrchestrator.executeJob(
                activity    = activity,
                job         = job,
                myPublicKey = myPublicKeyBytes,
                targetIp    = targetIp
            ) { receipt ->
                bridge.handleStrikeResult(receipt, jobIdHex, rewardMicroUsdc)
            }
        }

    } catch (e: Exception) {
        // A null message is logged as the text null.
        activity.sendToLog(">>> [FATAL ERROR]: ${e.message}")
    }
}
