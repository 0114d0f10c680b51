/*
 * Runs the app's job flow against the Relay stub as aggregator. A job is taken from
 * /api/v1/jobs/nearby and started with radiateJob. Fake sensors, location, Wi-Fi or NFC are fed on
 * every looper round, and /api/v1/jobs/accepted is polled until the submission shows up. The tests
 * then check the payload text, its keystore signature and the job states in Room. The database is
 * the app's shared instance, cleared in setUp, and ConfigManager settings persist, so each test
 * sets the outside base it needs. Other tests cover the marketplace, JobPollWorker notifications,
 * position-sync fallbacks, and the biometric, geofence and prover bridges.
 */
package com.talsano.myapplication

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.util.Base64
import androidx.biometric.BiometricPrompt
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.util.UUID
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Signature
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowSensor
import android.nfc.NfcAdapter

@RunWith(RobolectricTestRunner::class)
class SensorJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val relay = Relay()
    /**
     * Each use goes through getDatabase, so the test and the app share one instance.
     */
    private val db get() = ExergyDatabase.getDatabase(app)
    private lateinit var page: AppPage

    @Before fun setUp() {
        // Runs on the IO dispatcher because Room refuses main-thread queries.
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
        ConfigManager(app).setOutsideBase(relay.url)
        // The miner id and permissions are set before the page exists, so the job code finds them.
        ConfigManager(app).minerId = "miner-1"
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        page = AppPage()
    }

    @After fun tearDown() = relay.close()

    private fun get(path: String) = URL(relay.url + path).readText()

    /** Runs the main looper, doing [poke] each round, until [done] holds (10 s at most). */
    private fun until(poke: () -> Unit = {}, done: () -> Boolean) {
        // Each round runs the poke, gives the main looper 100 ms, then sleeps 20 ms so background
        // threads can progress. After 10 s it fails and prints the page calls received so far.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("not done in 10 s; calls: ${page.calls}")
            poke()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * Throws NoSuchElementException if the stub offers no job for the vector.
     */
    private fun jobOf(vector: String) = JSONArray(get("/api/v1/jobs/nearby")).let { jobs ->
        (0 until jobs.length()).map { jobs.getJSONObject(it) }.first { it.getString("vector") == vector }
    }

    /** Strikes the stub's [vector] job and returns the submission the aggregator accepted. */
    private fun strike(vector: String, params: String = "{}", poke: () -> Unit = {}): JSONObject {
        val job = jobOf(vector)
        // The empty string is passed through unchanged; params is the job's JSON parameters.
        page.bridge.radiateJob(job.getString("job_id_hex"), vector, job.getLong("reward_micro_usdc"), "", params)
        var got: JSONObject? = null
        until(poke) {
            val acc = JSONArray(get("/api/v1/jobs/accepted"))
            // Waits for the accepted submission with this vector, not the first one.
            got = (0 until acc.length()).map { acc.getJSONObject(it) }.firstOrNull { it.getString("vector") == vector }
            got != null
        }
        return got!!
    }

    private fun payload(sub: JSONObject) = String(Base64.decode(sub.getString("payload_b64"), Base64.NO_WRAP))

    private fun fix(lat: Double, lon: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        // Fixed time and accuracy keep the payload's TIME and ACC fields predictable.
        latitude = lat; longitude = lon; time = 1_000; accuracy = 3f
    }

    @Test fun geospatialStrikeIsSignedAcceptedAndRunsItsLifecycle() {
        Locale.setDefault(Locale.GERMANY) // a decimal comma must not reach the payload
        val lm = app.getSystemService(LocationManager::class.java)
        val sub = try {
            strike("GEOSPATIAL") { shadowOf(lm).simulateLocation(fix(52.52, 13.405)) }
        } finally {
            // Resets to US rather than the earlier default, even when the strike fails.
            Locale.setDefault(Locale.US)
        }
        // Six decimals for latitude and longitude and two for ALT and ACC, all with dots. The
        // payload is the failure message.
        assertTrue(payload(sub), payload(sub).startsWith("LAT:52.520000,LON:13.405000,ALT:0.00,ACC:3.00,TIME:1000"))
        val cert = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getCertificate("talsano_edge_witness_key")
        // The submission carries the public key of the "talsano_edge_witness_key" keystore entry.
        assertEquals(Base64.encodeToString(cert.publicKey.encoded, Base64.NO_WRAP), sub.getString("public_key_b64"))
        val id = sub.getString("job_id_hex")
        // Job id, vector, proof hash and public key, joined by pipes, are what the signature
        // covers.
        val signed = "$id|GEOSPATIAL|${sub.getString("proof_hash")}|${sub.getString("public_key_b64")}"
        assertTrue(Signature.getInstance("SHA256withECDSA").run {
            initVerify(cert.publicKey); update(signed.toByteArray()); verify(Base64.decode(sub.getString("signature"), Base64.NO_WRAP))
        })

        val unknown = "0badc0de0badc0de" // a job the aggregator never accepted
        // Reports a queued result for a job the aggregator never accepted, so its verdict request
        // gets a 404.
        page.bridge.handleStrikeResult("JOB_QUEUED via relay", unknown, 5_000, "AMBIENT")
        val seen = mutableListOf<JobStatus>()
        until {
            // Records each new status of the geospatial job, skipping repeats, until it settles
            // and the 404 for the unknown job is logged.
            runBlocking { db.jobStateDao().getJob(id) }?.status?.let { if (seen.lastOrNull() != it) seen += it }
            seen.lastOrNull() == JobStatus.SETTLED && ShadowLog.getLogs().any { it.msg == "[STRIKE] Verdict on $unknown: HTTP 404" }
        }
        // AGGREGATING and PROVING last only as long as the verdict's request: seen in order, if seen at all
        val lifecycle = listOf(JobStatus.QUEUED_LOCAL, JobStatus.TRANSMITTING, JobStatus.AGGREGATING, JobStatus.PROVING, JobStatus.SETTLED)
        assertEquals(lifecycle.take(2), seen.take(2))
        // Whatever was seen keeps lifecycle order, with nothing out of order or repeated.
        assertEquals(lifecycle.filter { it in seen }, seen)
        // After the 404 the unknown job stays in PROVING.
        assertEquals(JobStatus.PROVING, runBlocking { db.jobStateDao().getJob(unknown) }!!.status)

        page.bridge.loadJobHistory()
        val history = JSONArray(page.await("onJobHistoryLoaded").getString(0))
        assertEquals(listOf(id, "GEOSPATIAL", "200000"), history.getJSONObject(0).let { listOf(it.getString("jobIdHex"), it.getString("vector"), it.getString("rewardMicroUsdc")) })
        // Only the settled job is in the history; the unknown one does not count.
        assertEquals(1, history.length())
        page.bridge.checkCallBalance()
        assertEquals(200_000L, page.await("onCallBalanceChecked").getLong(0)) // the GEOSPATIAL job's reward
        page.bridge.abandonActiveJob(unknown)
        // Abandoning moves the unknown job to INTERRUPTED.
        until { runBlocking { db.jobStateDao().getJob(unknown) }?.status == JobStatus.INTERRUPTED }
    }

    @Test fun eachCaptureReachesTheAggregator() {
        val sm = shadowOf(app.getSystemService(SensorManager::class.java))
        fun sensor(type: Int) = ShadowSensor.newInstance(type).also { sm.addSensor(it) }
        // Returns a poke that sends one event with these values to every listener of the sensor.
        fun event(s: Sensor, vararg v: Float) = { sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(v).build()) }
        // Each axis is written with two decimals: 12.5 becomes 12.50.
        assertEquals("MAG_X:12.50,MAG_Y:-5.25,MAG_Z:40.00", payload(strike("MAGNETOMETER", poke = event(sensor(Sensor.TYPE_MAGNETIC_FIELD), 12.5f, -5.25f, 40f))))
        assertEquals("PRESSURE_HPA:1013.25", payload(strike("AMBIENT", poke = event(sensor(Sensor.TYPE_PRESSURE), 1013.25f))))
        // The 300 ms capture window yields a series whose first sample is [1,2,3].
        assertTrue(payload(strike("KINEMATIC", """{"duration_ms": 300}""", event(sensor(Sensor.TYPE_LINEAR_ACCELERATION), 1f, 2f, 3f))).startsWith("LINEAR_ACCEL_SERIES:[[1,2,3]"))

        val lm = app.getSystemService(LocationManager::class.java)
        val locate = { shadowOf(lm).simulateLocation(fix(1.5, 2.5)) }
        shadowOf(app.getSystemService(android.net.wifi.WifiManager::class.java)).setScanResults(listOf(-40, -80).map { l ->
            android.net.wifi.ScanResult().apply { BSSID = "aa:bb:cc:00:00:0$l"; level = l }
        })
        // Two scan results at −40 and −80 dBm give two BSSIDs, of which only one counts as close.
        // The location fix is added as GEO_ANCHOR.
        assertTrue(payload(strike("NETWORK_DENSITY", poke = locate)).startsWith("BSSID_TOTAL:2,BSSID_CLOSE:1|GEO_ANCHOR:LAT:1.500000,LON:2.500000"))
        shadowOf(app.packageManager).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        val nfc = shadowOf(NfcAdapter.getDefaultAdapter(app))
        val tag = ShadowNfcAdapter.createMockTag()
        val uid = tag.id.joinToString(":") { "%02X".format(it) }
        // The tag is dispatched only once the app has turned on reader mode. Its UID appears as
        // uppercase hex pairs joined by colons.
        assertTrue(payload(strike("NFC_RFID") { if (nfc.isInReaderMode) nfc.dispatchTagDiscovered(tag); locate() })
            .startsWith("NFC_UID:$uid|GEO_ANCHOR:LAT:1.500000"))

        File(app.filesDir, "exergy_shards").apply { mkdirs() }.resolve("s1").writeText("shard")
        val hash = MessageDigest.getInstance("SHA-256").digest("n1shard".toByteArray()).joinToString("") { "%02X".format(it) }
        // Proof of storage is the uppercase SHA-256 hex of the nonce followed by the shard's
        // content, "n1shard".
        assertEquals("SHARD_VERIFIED:$hash", payload(strike("STORAGE_PING", """{"shard_id": "s1", "challenge_nonce": "n1"}""")))

        page.bridge.captureImage()
        val camera = shadowOf(page.activity).nextStartedActivityForResult
        val frame = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        // Answers the camera request with a 4×4 bitmap in the "data" extra, as a thumbnail capture
        // returns it.
        shadowOf(page.activity).receiveResult(camera.intent, Activity.RESULT_OK, Intent().putExtra("data", frame))
        page.pageLoaded() // the hash waits for the page
        val imageHash = page.await("onImageCaptured").getString(0)
        val optical = strike("OPTICAL")
        // The OPTICAL submission's proof hash is the hash the page was given for that image.
        assertEquals(imageHash, optical.getString("proof_hash"))
    }

    @Test fun strikeHaltsWithNoDataAndOnARefusedRelay() {
        val kinematic = jobOf("KINEMATIC") // no motion sensor here: no data
        page.bridge.radiateJob(kinematic.getString("job_id_hex"), "KINEMATIC", 1, "", "{}")
        // With no data to send, the button goes back to idle.
        assertEquals("idle", page.await("setRadiateButtonState").getString(0))
        page.bridge.radiateJob("00ff", "STORAGE_PING", 1, "", "{}") // unknown to the aggregator: refused
        assertEquals("idle", page.await("setRadiateButtonState").getString(0))
        // The relay's 404 for an unknown job is logged to the page, and the button is reset.
        assertTrue(page.calls.any { it.contains("[RELAY] Server returned HTTP 404") })
    }

    @Test fun marketplaceNotificationsHydrationAndConnectionTest() {
        page.bridge.loadMarketplace()
        // The stub offers eight jobs.
        assertEquals(8, JSONArray(page.await("onMarketplaceDataReceived").getString(0)).length())

        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        repeat(2) { // each job id is notified once
            val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
                Runnable::run, Dispatchers.IO, WorkManagerTaskExecutor(Runnable::run), object : WorkerFactory() { override fun createWorker(c: Context, n: String, p: WorkerParameters) = null },
                { _, _, _ -> TODO() }, { _, _, _ -> TODO() })
            // The worker runs twice, and the count stays at eight, so the second run notifies
            // nothing new.
            assertEquals(ListenableWorker.Result.success(), runBlocking { JobPollWorker(app, params).doWork() })
            assertEquals(8, nm.allNotifications.size)
        }

        runBlocking {
            // p1 is still proving, last updated 4.5 s ago; s1 is settled.
            db.jobStateDao().insertJob(JobStateEntity("p1", "OPTICAL", 5, JobStatus.PROVING, updatedAt = System.currentTimeMillis() - 4_500))
            db.jobStateDao().insertJob(JobStateEntity("s1", "OPTICAL", 5, JobStatus.SETTLED))
        }
        page.pageLoaded()
        // Only the unsettled job is hydrated on page load.
        assertEquals(listOf("p1"), JSONArray(page.await("hydrateLiveJobs").getString(0)).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("jobIdHex") } })
        assertEquals(false, page.await("syncOnboardingStatus").getBoolean(0))
        assertTrue(page.await("updateComputeProgress").getInt(0) in 15..20)
        assertEquals("[0,\"0.00\"]", page.await("updateEnvPassiveStats").toString())

        page.bridge.testAggregatorConnection("127.0.0.1:1")
        // Index 2 of the result is the HTTP status returned by the current outside base, which is
        // the relay.
        assertEquals(200, page.await("onConnectionTestResult").getInt(2))
        ConfigManager(app).setOutsideBase("http://127.0.0.1:1")
        page.bridge.testAggregatorConnection("127.0.0.1:1")
        assertEquals(false, page.await("onConnectionTestResult").getBoolean(0))
        page.bridge.loadMarketplace()
        // With the outside base unreachable, the connection test fails and the marketplace reports
        // an error string.
        assertTrue(page.await("onMarketplaceDataReceived").getString(0).startsWith("ERROR:"))
    }

    @Test fun positionSyncFromTheWifiFingerprint() {
        val sm = shadowOf(app.getSystemService(SensorManager::class.java))
        val magnet = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD).also { sm.addSensor(it) }
        // The magnetometer is registered before the service is created. Its getAssa is used later
        // for the swarm fix.
        val service = org.robolectric.Robolectric.buildService(DLTNForegroundService::class.java).create().get()
        val wifi = shadowOf(app.getSystemService(android.net.wifi.WifiManager::class.java))
        wifi.setScanResults(listOf("aa:bb:cc:00:00:01" to -50, "aa:bb:cc:00:00:02" to -70).map { (b, l) ->
            android.net.wifi.ScanResult().apply { BSSID = b; level = l }
        })
        page.bridge.syncPosition()
        val pos = page.await("_streetsUpdateUserPos")
        // The map and the sync callback get the same coordinates.
        assertEquals(pos.toString(), page.await("onPositionSynced").toString())
        assertTrue(pos.getDouble(0) in 52.5..52.6 && pos.getDouble(1) in 13.4..13.5)

        wifi.setScanResults(emptyList()) // no fingerprint: the cloud refuses; no mesh node answers on :8003
        ConfigManager(app).setAggregatorIp("127.0.0.1")
        page.bridge.syncPosition()
        // Empty scans plus the aggregator address give the mesh fallback, which finds nothing
        // listening.
        assertEquals("local mesh: no reply on :8003", page.await("onPositionSyncFailed").getString(0))

        val bare = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { // a swarm answer without its job id
            createContext("/") { ex -> """{"status":"pending_swarm"}""".toByteArray().let { ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.use { o -> o.write(it) } } }
            start()
        }
        ConfigManager(app).setOutsideBase("http://127.0.0.1:${bare.address.port}")
        page.bridge.syncPosition()
        // A 200 reply without a job id is reported as a failure.
        assertEquals("no job_id_hex", page.await("onPositionSyncFailed").getString(0))
        bare.stop(0)

        Relay("--tcp-port", "8003").use { node -> // the mesh node's TCP leg; the cloud is unreachable
            ConfigManager(app).setOutsideBase("http://127.0.0.1:1")
            page.bridge.syncPosition()
            // The mesh node answers on TCP, but the app cannot parse the reply to an empty scan.
            assertEquals("local mesh: unparseable reply", page.await("onPositionSyncFailed").getString(0))
            wifi.setScanResults(listOf(android.net.wifi.ScanResult().apply { BSSID = "aa:bb:cc:00:00:01"; level = -50 }))
            page.bridge.syncPosition()
            val tcpFix = page.await("onPositionSynced")
            // With one access point, the fix comes from the local mesh node.
            assertTrue(page.calls.any { it.contains("local DLTN mesh") })

            ConfigManager(app).setOutsideBase(node.url) // a magnetic field alone: the swarm works the fix out
            wifi.setScanResults(emptyList())
            val assa = service.getAssa()
            sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnet).setValues(floatArrayOf(20f, 5f, 40f)).build())
            // A magnetic field alone leaves spatial confidence LOW.
            assertEquals("LOW", assa.spatialConfidence())
            page.bridge.syncPosition()
            val swarmFix = page.await("onPositionSynced")
            // The swarm produces a fix that differs from the TCP one.
            assertTrue(page.calls.any { it.contains("Swarm fix") } && swarmFix.toString() != tcpFix.toString())
        }
        service.onDestroy()
    }

    @Test fun biometricGeofenceAndProver() {
        page.bridge.authenticateBiometric()
        val prompt = page.activity.activeBiometricPrompt!!
        val gate = PromptAuthenticationCallback(page.activity) // the prompt's results, as the device gives them
        gate.onAuthenticationError(BiometricPrompt.ERROR_HW_NOT_PRESENT, "no hardware")
        assertEquals("[false,\"no hardware\"]", page.await("onBiometricResult").toString()) // no hardware verifies no one
        // Missing hardware fails the check and clears the active prompt.
        assertEquals(null, page.activity.activeBiometricPrompt)
        // The prompt is put back so the cancel case also has one to clear.
        page.activity.activeBiometricPrompt = prompt
        gate.onAuthenticationError(BiometricPrompt.ERROR_USER_CANCELED, "Cancelled")
        assertEquals("[false,\"Cancelled\"]", page.await("onBiometricResult").toString())

        val lm = app.getSystemService(LocationManager::class.java)
        page.bridge.verifyLocation(true, 52.52, 13.405, 50)
        shadowOf(lm).simulateLocation(fix(52.521, 13.405))
        val verdict = page.await("onLocationVerified")
        assertEquals(false, verdict.getBoolean(0))
        // The fix lies 0.001° of latitude north, about 111 m, so it is outside the 50 m fence. The
        // reported distance falls between 100 and 120.
        assertTrue(verdict.getInt(1) in 100..120)

        page.bridge.scanForProver()
        val prover = page.await("onProverDiscovered")
        assertEquals(listOf("explorer-api.prover-relay.example", "RELAY"), listOf(prover.getString(0), prover.getString(2)))
        // The discovered relay prover becomes the aggregator address.
        assertEquals("explorer-api.prover-relay.example", ConfigManager(app).aggregatorIp)
    }
}
