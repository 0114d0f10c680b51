package com.talsano.myapplication

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.nfc.NfcAdapter
import android.os.Looper
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs a sensor job: captures its vector's reading, then seals, signs and sends it to the
 * strike's target (`/api/v1/jobs/submit`), whose answer reaches [sendStrikeResult].
 */
object JobOrchestrator {
    /** Where the running strike sends its payload (host[:port]); blank = the configured aggregator. */
    @Volatile private var target = ""

    private fun ByteArray.hex() = joinToString("") { "%02x".format(it) }

    private fun host(activity: MainActivity) = target.ifEmpty { activity.configManager.aggregatorIp.ifEmpty { "explorer-api.aggregator.example" } }

    /** The job endpoint [path] (under /api/v1/jobs/) on the strike's target; http for a raw IP. */
    private fun jobUrl(activity: MainActivity, path: String) = URL(activity.configManager.hostUrl(host(activity), "/api/v1/jobs/$path"))

    /**
     * The aggregator's verdict on a job it was sent (`/api/v1/jobs/<id>/status`): the job status
     * it answers ("SETTLED" once settled), else why there is none ("HTTP 404" for an unknown job).
     */
    suspend fun fetchVerdict(activity: MainActivity, jobIdHex: String): String = withContext(Dispatchers.IO) {
        try {
            val conn = jobUrl(activity, "$jobIdHex/status").openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            if (conn.responseCode != 200) "HTTP ${conn.responseCode}"
            else JSONObject(conn.inputStream.bufferedReader().use { it.readText() }).optString("status")
        } catch (e: Exception) {
            e.toString()
        }
    }

    suspend fun captureGeospatial(context: Context, params: JSONObject): ByteArray = withContext(Dispatchers.Main) {
        val locationManager = context.getSystemService(LocationManager::class.java)
        suspendCancellableCoroutine { cont ->
            val listener = JobOrchestratorCaptureGeospatialListener(locationManager, cont)
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper())
            cont.invokeOnCancellation(JobOrchestratorCaptureGeospatialCancelHandler(locationManager, listener))
        }
    }

    /** Registers the listener [make] builds on the sensor [type]; no such sensor gives no data. */
    private suspend fun <L : SensorEventListener> captureSensor(
        context: Context, type: Int,
        make: (SensorManager, CancellableContinuation<ByteArray>) -> L,
        cancel: (SensorManager, L) -> (Throwable?) -> Unit,
    ): ByteArray = withContext(Dispatchers.Main) {
        val sensorManager = context.getSystemService(SensorManager::class.java)
        val sensor = sensorManager.getDefaultSensor(type) ?: return@withContext ByteArray(0)
        suspendCancellableCoroutine { cont ->
            val listener = make(sensorManager, cont)
            sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME)
            cont.invokeOnCancellation(cancel(sensorManager, listener))
        }
    }

    /** Linear acceleration samples over params.duration_ms (3 s unless given). */
    suspend fun captureKinematic(context: Context, params: JSONObject): ByteArray =
        captureSensor(context, Sensor.TYPE_LINEAR_ACCELERATION,
            { sm, cont -> JobOrchestratorCaptureKinematicListener(System.currentTimeMillis(), params.optLong("duration_ms", 3_000), JSONArray(), sm, cont) },
            ::JobOrchestratorCaptureKinematicCancelHandler)

    suspend fun captureMagnetometer(context: Context): ByteArray =
        captureSensor(context, Sensor.TYPE_MAGNETIC_FIELD, ::JobOrchestratorCaptureMagnetometerListener,
            ::JobOrchestratorCaptureMagnetometerCancelHandler)

    /** One barometer reading, as PRESSURE_HPA:1013.25. */
    suspend fun captureAmbientPressure(context: Context): ByteArray = withContext(Dispatchers.Main) {
        val sensorManager = context.getSystemService(SensorManager::class.java)
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) ?: return@withContext ByteArray(0)
        val hpa = Ref.ObjectRef<String>().apply { element = "" }
        val listener = JobOrchestratorCaptureAmbientPressureListener(sensorManager, hpa)
        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        try {
            while (hpa.element.isEmpty()) delay(50)
        } finally {
            sensorManager.unregisterListener(listener)
        }
        "PRESSURE_HPA:${hpa.element}".toByteArray()
    }

    /** The first tag's UID in reader mode, bound to a location fix; no NFC gives no data. */
    suspend fun captureNfcRfid(activity: Activity, log: (String) -> Unit): ByteArray = withContext(Dispatchers.Main) {
        val nfcAdapter = NfcAdapter.getDefaultAdapter(activity) ?: return@withContext ByteArray(0)
        suspendCancellableCoroutine { cont ->
            nfcAdapter.enableReaderMode(activity,
                JobOrchestratorCaptureNfcRfidReaderCallback(nfcAdapter, activity, log, activity.applicationContext, cont),
                NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_NFC_F or NfcAdapter.FLAG_READER_NFC_V, null)
            cont.invokeOnCancellation(JobOrchestratorCaptureNfcRfidCancelHandler(nfcAdapter, activity))
        }
    }

    /** Counts the Wi-Fi networks of the last scan (close: RSSI of -60 dBm or more), bound to a location fix. */
    suspend fun captureNetworkDensity(context: Context): ByteArray {
        val scans = context.applicationContext.getSystemService(WifiManager::class.java).scanResults
        return suspendCancellableCoroutine { cont ->
            CoroutineScope(Dispatchers.IO).launch {
                JobOrchestratorCaptureNetworkDensityWork(context, scans.size, scans.count { it.level >= -60 }, cont).run()
            }
        }
    }

    /** The job's reading; empty when its vector has no capture here or none came in time (params.timeout_ms, 30 s). */
    private suspend fun capture(activity: MainActivity, job: EdgeJob): ByteArray =
        withTimeoutOrNull(job.params.optLong("timeout_ms", 30_000)) {
            when (job.jobType) {
                JobType.GEOSPATIAL -> captureGeospatial(activity, job.params)
                JobType.KINEMATIC -> captureKinematic(activity, job.params)
                JobType.MAGNETOMETER -> captureMagnetometer(activity)
                JobType.AMBIENT -> captureAmbientPressure(activity)
                JobType.NFC_RFID -> captureNfcRfid(activity, activity::sendToLog)
                JobType.NETWORK_DENSITY -> captureNetworkDensity(activity)
                JobType.STORAGE_PING -> executeStoragePing(job.params, activity)
                else -> ByteArray(0)
            }
        } ?: ByteArray(0)

    /** Captures the job's reading and sends it as [executeJobWithData] does; no reading halts the strike. */
    suspend fun executeJob(activity: MainActivity, job: EdgeJob, myPublicKey: ByteArray, targetIp: String, onReceipt: (String) -> Unit) {
        val data = capture(activity, job)
        if (data.isEmpty()) return withContext(Dispatchers.Main) { activity.haltStrikeNoData() }
        executeJobWithData(activity, job, myPublicKey, targetIp, data, onReceipt)
    }

    /** Seals and sends [opticalData] to [targetIp]; [onReceipt] gets the seal's receipt (its proof hash). */
    suspend fun executeJobWithData(activity: MainActivity, job: EdgeJob, myPublicKey: ByteArray, targetIp: String,
                                   opticalData: ByteArray, onReceipt: (String) -> Unit) {
        if (opticalData.isEmpty()) return withContext(Dispatchers.Main) { activity.haltStrikeNoCapture() }
        target = targetIp
        executeJobWithData(activity::sendToLog, job, opticalData, activity, myPublicKey)
        onReceipt("SEALED:" + MessageDigest.getInstance("SHA-256").digest(opticalData).hex())
    }

    /**
     * Seals [data] (its SHA-256 proof hash), signs the sealed record with the witness key and POSTs
     * it to the strike's target: {job_id_hex, vector, opcode, reward_micro_usdc, miner_id,
     * payload_b64, proof_hash, public_key_b64, signature}. The signature covers
     * "job_id_hex|vector|proof_hash|public_key_b64". The HTTP status goes to [sendStrikeResult],
     * a failure to [reportStrikeRelayFailure].
     */
    suspend fun sealAndRadiate(context: Context, job: EdgeJob, data: ByteArray, myPublicKey: ByteArray, log: (String) -> Unit) {
        val activity = context as MainActivity
        val jobIdHex = job.jobIdBytes.hex()
        val proofHash = MessageDigest.getInstance("SHA-256").digest(data).hex()
        val keyB64 = Base64.encodeToString(myPublicKey, Base64.NO_WRAP)
        try {
            val signed = "$jobIdHex|${job.jobType.name}|$proofHash|$keyB64".toByteArray()
            val body = JSONObject().put("job_id_hex", jobIdHex).put("vector", job.jobType.name)
                .put("opcode", job.jobType.opcode.toInt()).put("reward_micro_usdc", job.rewardMicroUsdc)
                .put("miner_id", activity.configManager.minerId).put("payload_b64", Base64.encodeToString(data, Base64.NO_WRAP))
                .put("proof_hash", proofHash).put("public_key_b64", keyB64)
                .put("signature", Base64.encodeToString(ExergyStrongBox.signThermodynamicPayload(signed, ByteArray(0)), Base64.NO_WRAP))
            log("[ORCHESTRATOR] Sealed $proofHash — radiating to ${host(activity)}")
            val conn = jobUrl(activity, "submit").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = conn.responseCode
            withContext(Dispatchers.Main) {
                activity.sendStrikeResult(code, activity.bridge, jobIdHex, job.rewardMicroUsdc, job.jobType.name, proofHash)
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { activity.reportStrikeRelayFailure(e) }
        }
    }
}
