package com.talsano.myapplication

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.LocationManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.work.Configuration
import androidx.work.WorkManager
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.talsano.myapplication.lnes16.RhoAvatarGenerator
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app behind the calculator: its page (assets/index.html) in a WebView, with the
 * JavaScript bridge [ExergyKinesisBridge] added to it as `Android`.
 */
class MainActivity : FragmentActivity() {

    companion object {
        const val TAG = "MainActivity"
        const val PAGE_URL = "file:///android_asset/index.html"

        /** The activity showing the page, for the mesh service's page callbacks. */
        @Volatile var current: MainActivity? = null
            private set
    }

    lateinit var configManager: ConfigManager
    lateinit var webView: WebView
    @Volatile var webViewReady = false

    /** The last location fix the app received (NaN before the first), which a drop is read from. */
    @Volatile var currentLat = Double.NaN
    @Volatile var currentLon = Double.NaN

    /** Whether the next picked image is for a group (onGroupImageReady) or a message. */
    @Volatile var isGroupImageCapture = false

    /** The page's bridge, `Android`. */
    val bridge by lazy { ExergyKinesisBridge() }

    /** The last camera capture (JPEG), for an optical strike. */
    @Volatile var capturedOpticalBytes: ByteArray? = null

    /** A capture's hash that came before the page was ready; handed on when it loads. */
    @Volatile var pendingImageHash: String? = null

    /** The biometric gate's prompt while it shows. */
    var activeBiometricPrompt: BiometricPrompt? = null

    /** The balance in USD from the last balance check; -1 before any. */
    @Volatile var cachedBalanceUsd = -1.0

    /** A camera frame for an optical job: kept as JPEG, its SHA-256 reported to the page. */
    private val opticalCamera = registerForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        try {
            val jpeg = ByteArrayOutputStream().also { bitmap!!.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            capturedOpticalBytes = jpeg
            opticalHashReport(MessageDigest.getInstance("SHA-256").digest(jpeg).joinToString("") { "%02x".format(it) })
        } catch (e: Exception) {
            fatalCondensationReport(e)
        }
    }

    private val imagePicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) io {
            val bytes = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            groupImageReady(Base64.encodeToString(bytes, Base64.NO_WRAP))
        }
    }

    /** A file picked for a message: handed to the page as {name, mime, dataB64}. */
    private val attachmentPicker = filePicker({ processAttachmentPicked(it) }, { processAttachmentError(it) })

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configManager = ConfigManager(this)
        current = this
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.addJavascriptInterface(bridge, "Android")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                webViewReady = true
                handOnIntent(intent)
                lifecycleScope.launch { notifyDeviceIdentityReady(this@MainActivity, deviceFingerprint, deviceFingerprint) }

                pendingImageHash?.let { pendingImageHash = null; callJs("onImageCaptured", it) }
                io { hydrateLiveJobs() }
            }
        }
        setContentView(webView)
        webView.loadUrl(PAGE_URL)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.NEARBY_WIFI_DEVICES,
                Manifest.permission.ACCESS_FINE_LOCATION), 1)
        }
        startForegroundService(Intent(this, DLTNForegroundService::class.java))
        lifecycleScope.launch { ensureMeshWhenReady() }
        ScheduledSpaceStore.rescheduleAll(this)

        // The manifest's startup provider initialises WorkManager; where it has not run, it is done here.
        if (!WorkManager.isInitialized()) WorkManager.initialize(applicationContext, Configuration.Builder().build())
        JobPollWorker.schedule(this)
    }

    /** The page's live jobs (every job not yet ended) and the passive store's pending readings. */
    private suspend fun hydrateLiveJobs() {
        val db = ExergyDatabase.getDatabase(this)
        val jobs = db.jobStateDao().getActiveJobs()
        val json = JSONArray(jobs.map { it.toPageJson() })
        val pending = db.passiveSensorDao().countPending()
        runOnUiThread { liveJobsHydration(json.toString(), jobs, pending, "0.00") }
    }

    override fun onDestroy() {
        if (current === this) current = null
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (webViewReady) handOnIntent(intent, 0)
    }

    /**
     * Hands the calculator's `duress_mode` extra on to the page, and opens the conversation a
     * notification points at, after [delayMs] (the page's own start on a cold start).
     */
    private fun handOnIntent(intent: Intent?, delayMs: Long = 500) {
        callJs("setDuressMode", intent?.getBooleanExtra("duress_mode", false) ?: false)
        if (intent?.action == SPACE_GOLIVE) goLive(intent)
        val chatNodeId = intent?.getStringExtra(NotificationHelper.EXTRA_CHAT_NODE_ID) ?: return
        val isGroup = intent.getBooleanExtra(NotificationHelper.EXTRA_CHAT_IS_GROUP, false)
        lifecycleScope.launch { openNotificationDeepLink(this@MainActivity, delayMs, chatNodeId, isGroup, "", "") }
    }

    /**
     * Calls the page's function [fn] with [args]: strings JSON-quoted, numbers, booleans and
     * null written raw. Safe from any thread: the call is posted to the UI thread.
     */
    fun callJs(fn: String, vararg args: Any?) {
        val js = args.joinToString(",", "$fn(", ");") {
            when (it) {
                null, is Number, is Boolean -> it.toString()
                else -> JSONObject.quote(it.toString())
            }
        }
        runOnUiThread { webView.evaluateJavascript(js, null) }
    }

    /** Writes [msg] to the log and to the page's log view. Safe from any thread. */
    fun sendToLog(msg: String) {
        Log.i(TAG, msg)
        callJs("onLog", msg)
    }

    /** Runs a job of the bridge off the UI thread, for as long as the activity lives. */
    private fun io(job: suspend CoroutineScope.() -> Unit) {
        lifecycleScope.launch(Dispatchers.IO + CoroutineExceptionHandler { _, e -> sendToLog(">>> [ERROR] ${e.message}") }, block = job)
    }

    /** The JavaScript bridge: the page calls these methods as `Android.<name>(...)`. */
    inner class ExergyKinesisBridge {
        private val activity get() = this@MainActivity

        @JavascriptInterface fun saveToNodeBook(nodeId: String, alias: String) = io { saveToNodeBook(activity, nodeId, alias) }

        @JavascriptInterface fun loadNodeBook() = io { loadNodeBook(activity) }

        @JavascriptInterface fun deleteFromNodeBook(nodeId: String) = io { deleteFromNodeBook(activity, nodeId) }

        @JavascriptInterface fun loadJobHistory() = io { loadJobHistory(activity) }

        fun getDLTNService(): DLTNForegroundService? = DLTNForegroundService.instance

        fun readGroupMeta(rid: String): JSONObject = GroupRooms.read(activity, rid)

        fun writeGroupMeta(rid: String, meta: JSONObject) = GroupRooms.write(activity, rid, meta)

        fun metaMembers(meta: JSONObject): List<String> = GroupRooms.members(meta)

        /** 16 random bytes, hex. */
        fun newNonceHex(): String = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

        /** The service's global mesh, connecting it first when needed. */
        private fun DLTNForegroundService.mesh(): GlobalMeshService { ensureMeshStarted(); return globalMesh!! }

        /** Runs [job] with the mesh service, or logs that it is not running. */
        private fun withService(job: suspend (DLTNForegroundService) -> Unit) = io {
            getDLTNService()?.let { job(it) } ?: sendToLog(">>> [DLTN] mesh service not running")
        }

        @JavascriptInterface fun addDLTNContact(nodeId: String, displayName: String, walletAddress: String) =
            withService { exergyKinesisBridgeAddDLTNContact(it, nodeId, displayName, walletAddress, activity) }

        @JavascriptInterface fun getDLTNContacts() = withService { GetDltnContactsCoroutine(activity, it)() }

        @JavascriptInterface fun correctContactNodeId(oldNodeId: String, newNodeId: String, alias: String) =
            io { activity.correctContactNodeId(this@ExergyKinesisBridge, oldNodeId, newNodeId, alias) }

        @JavascriptInterface fun sendDLTNMessage(toNodeId: String, text: String) =
            withService { activity.sendDLTNMessage(it, toNodeId, text) }

        @JavascriptInterface fun replyDLTNMessage(toNodeId: String, text: String, replyToId: String) =
            withService { replyDltnMessage(it, toNodeId, text, replyToId, activity) }

        @JavascriptInterface fun sendDLTNImage(base64Jpeg: String, toNodeId: String) =
            withService { activity.sendDLTNImage(base64Jpeg, it, toNodeId) }

        @JavascriptInterface fun pickAttachment() = runOnUiThread { attachmentPicker.launch("*/*") }

        @JavascriptInterface fun forwardDLTNMessage(messageId: String, toNodeId: String) =
            withService { ForwardDltnMessageCoroutine(it, messageId, toNodeId, activity)() }

        @JavascriptInterface fun markConversationRead(nodeId: String) =
            withService { activity.markConversationRead(it, nodeId) }

        /** Looks for a Wi-Fi Direct peer, or hosts the off-grid link. */
        @JavascriptInterface fun startOffGrid() = runOnUiThread { getDLTNService()?.wifiDirect?.startPairing() }

        @JavascriptInterface fun setOutsideBase(base: String) = configManager.setOutsideBase(base)

        /** The node's settings from the page's form; a blank value clears that setting (a blank PIN: no gate). */
        @JavascriptInterface fun saveSettings(realPin: String, duressPin: String, minerId: String, tcpSecret: String, displayName: String, aggregatorIp: String) =
            configManager.run {
                sosRealPin = realPin
                sosDuressPin = duressPin
                this.minerId = minerId
                this.tcpSecret = tcpSecret
                setDisplayName(displayName)
                this.aggregatorIp = aggregatorIp
            }

        /** [memberIdsJson]: `[ids]` or `{name, members}`. */
        @JavascriptInterface fun createGroupChat(memberIdsJson: String) =
            withService { createGroupChat(memberIdsJson, it, it.mesh(), this, activity) }

        @JavascriptInterface fun addGroupMember(rid: String, nid: String) =
            withService { exergyKinesisBridgeAddGroupMember(this, rid, nid, it.mesh(), it, activity) }

        @JavascriptInterface fun removeGroupMember(rid: String, nid: String) =
            withService { activity.removeGroupMemberAction(this, rid, nid, it, activity) }

        @JavascriptInterface fun setGroupAdmin(rid: String, promote: Boolean, nid: String) =
            withService { exergyKinesisBridgeSetGroupAdmin(rid, promote, nid, it, activity) }

        @JavascriptInterface fun setGroupPrivacy(rid: String, isPrivate: Boolean) =
            withService { exergyKinesisBridgeSetGroupPrivacy(rid, isPrivate, it, activity) }

        @JavascriptInterface fun renameGroup(rid: String, name: String) = withService { renameGroup(this, rid, name, it, activity) }

        @JavascriptInterface fun leaveGroup(rid: String) = withService { leaveGroup(it, this, rid, activity) }

        @JavascriptInterface fun deleteGroup(rid: String) = withService { deleteGroup(it, this, rid, activity) }

        @JavascriptInterface fun sendGroupMessage(rid: String, content: String) =
            withService { sendGroupMessageToMembers(it, this, rid, activity, content) }

        @JavascriptInterface fun joinGroupMember(rid: String, nid: String) =
            withService { activity.joinGroupMember(it.mesh(), rid, nid) }

        /** Picks a picture for a group ([forGroup]) or a message; the page gets it as base64. */
        @JavascriptInterface fun pickImage(forGroup: Boolean) = runOnUiThread {
            isGroupImageCapture = forGroup
            imagePicker.launch("image/*")
        }

        /** The newest call log rows, as a JSON array. */
        @JavascriptInterface fun getCallLogEntries(): String = runBlocking(Dispatchers.IO) {
            JSONArray(GetCallLogEntriesCoroutine(activity)().map {
                JSONObject().put("id", it.id).put("peerNodeId", it.peerNodeId).put("peerAlias", it.peerAlias)
                    .put("direction", it.direction).put("startMs", it.startMs).put("durationMs", it.durationMs)
                    .put("hadVideo", it.hadVideo).put("wasDropped", it.wasDropped)
            }).toString()
        }

        /** Listens for data over sound; without the microphone allowed, asks for it first. */
        @JavascriptInterface fun startAcousticListening() = runOnUiThread {
            if (!askFor(Manifest.permission.RECORD_AUDIO)) sendToLog(">>> [ACOUSTIC] allow the microphone, then listen again")
            else withService { it.startAcoustic(); sendToLog(">>> [ACOUSTIC] listening") }
        }

        @JavascriptInterface fun stopAcousticListening() =
            withService { it.stopAcoustic(); sendToLog(">>> [ACOUSTIC] stopped; bad frames: ${it.acousticFrameErrors.get()}") }

        // Profile gallery, portal account, onboarding, voice notes, app update, top-up
        @JavascriptInterface fun addProfileImage(base64Jpeg: String) = io { addProfileGalleryImage(base64Jpeg) }

        @JavascriptInterface fun setActiveProfileImage(index: Int) = io { copyActiveProfileImage(activity, index) }

        @JavascriptInterface fun removeProfileGalleryImage(index: Int) =
            io { removeProfileGalleryImageAction(activity, index, configManager.getProfileGallerySize()) }

        /** Stores the portal API key and links this device's fingerprint to the account. */
        @JavascriptInterface fun setPortalAccount(apiKey: String) = io {
            getSharedPreferences("talsano_portal", MODE_PRIVATE).edit().putString("api_key", apiKey).apply()
            exergyKinesisBridgeSetPortalAccount(apiKey, deviceFingerprint, activity)
        }

        @JavascriptInterface fun completeOnboarding() = io {
            UserPreferencesRepository(activity).setOnboardingComplete(true)
            callJs("syncOnboardingStatus", configManager.isOnboarded())
        }

        @Volatile var voiceRecorder: MediaRecorder? = null
        @Volatile var voiceRecordFile: File? = null

        @JavascriptInterface fun startVoiceNoteRecording() = io { runStartVoiceNoteRecording(activity) }

        @JavascriptInterface fun stopVoiceNoteRecording() = io { runStopVoiceNoteRecording(activity) }

        @JavascriptInterface fun playVoiceNote(base64: String) = io { activity.playVoiceNote(base64) }

        @JavascriptInterface fun downloadLatestApk(urlOverride: String) { lifecycleScope.launch { activity.downloadLatestApk(urlOverride) } }

        @JavascriptInterface fun openTopUp() = runOnUiThread { showTopUpView() }

        /** [spaceJson]: {title, startMs, coHosts: [ids], isPublic}, hosted by this node; returns its eventId. */
        @JavascriptInterface fun scheduleSpace(spaceJson: String): String {
            val svc = getDLTNService() ?: return "".also { sendToLog(">>> [DLTN] mesh service not running") }
            val o = JSONObject(spaceJson)
            val ev = ScheduledSpace("SPACE_" + newNonceHex().take(8).uppercase(), o.optString("title").ifBlank { "Space" },
                o.getLong("startMs"), svc.messenger.localNodeId(), GroupRooms.list(o, "coHosts"), "host", o.optBoolean("isPublic", true))
            ScheduledSpaceStore.save(activity, ev)
            io { svc.ensureMeshStarted(); svc.announceScheduledSpace(ev.coHosts, ScheduledSpaceStore.toJson(ev).toString()) }
            return ev.eventId
        }

        /** Drops the Space and its reminder; the host also tells its co-hosts. */
        @JavascriptInterface fun cancelScheduledSpace(eventId: String) {
            val ev = ScheduledSpaceStore.all(activity).firstOrNull { it.eventId == eventId }
            ScheduledSpaceStore.remove(activity, eventId)
            if (ev?.role == "host") withService { it.ensureMeshStarted(); it.announceSpaceCancelled(ev.coHosts, JSONObject().put("eventId", eventId).toString()) }
        }

        /** The upcoming Spaces in start order, as a JSON array (each with its eventId). */
        @JavascriptInterface fun listScheduledSpaces(): String =
            JSONArray(ScheduledSpaceStore.all(activity).map { ScheduledSpaceStore.toJson(it).put("eventId", it.eventId) }).toString()

        @JavascriptInterface fun loadLiveSpaces() = io { loadLiveSpaces(activity) }

        // ── Vanguard voice navigator ─────────────────────────────────────────────────────────

        /** Listens for [wakeWord]; hearing it calls the page's _vanguardActivate(). */
        @JavascriptInterface fun startWakeListening(wakeWord: String) = runOnUiThread {
            askFor(Manifest.permission.RECORD_AUDIO)
            vanguardWakeWord = wakeWord.trim().lowercase()
            wakeListenerActive = true
            restartWakeListener(vanguardWakeWord, ++wakeGeneration)
        }

        /** The mic control, and the page's answer to _vanguardActivate(): one spoken query. */
        @JavascriptInterface fun startVanguardQuery() = runOnUiThread {
            askFor(Manifest.permission.RECORD_AUDIO)
            stopWakeListener()
            vanguardChainDepth = 0
            beginVanguardRecognitionSession()
        }

        /** A recognition session; its [VanguardRecognitionListener] delivers, chains or ducks the text. */
        fun beginVanguardRecognitionSession() {
            vanguardLastPartialText = ""
            vanguardRecognizer?.destroy()
            vanguardRecognizer = SpeechRecognizer.createSpeechRecognizer(activity).apply {
                setRecognitionListener(VanguardRecognitionListener(activity, this@ExergyKinesisBridge))
                startListening(speechIntent())
            }
        }

        /** A pause after a continuer ("and…") ends the session, so that a backchannel is spoken. */
        fun maybeInjectBackchannel() {
            val recognizer = vanguardRecognizer ?: return
            if (VANGUARD_CONTINUER_REGEX.containsMatchIn(vanguardLastPartialText)) {
                vanguardDucking = true
                recognizer.stopListening()
            }
        }

        fun speakBackchannelThenResume(text: String) {
            localTtsEngine.tts.setOnUtteranceProgressListener(SpeakBackchannelThenResumeListener(activity, this))
            localTtsEngine.tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "vanguard_backchannel")
        }

        /** Wake listening comes back at once when nothing was heard, else once the answer is spoken. */
        fun resumeWakeListenerOrDeferForResponse(text: String) {
            if (text.isBlank()) resumeWakeListener() else wakeResumePending = true
        }

        /** A spoken or typed query, with the page's navigation context: the answer goes to _vanguardResponse. */
        @JavascriptInterface fun vanguardQuery(query: String, navContext: String) = io { activity.vanguardNavQuery(query, navContext) }

        /** Speaks the answer in the cloud voice (offline voice as fallback), then resumes a deferred wake listener. */
        @JavascriptInterface fun vanguardSpeak(text: String) = cloudPiperEngine.speak(text) {
            if (wakeResumePending) resumeWakeListener()
        }

        @JavascriptInterface fun navRoute(originLon: Double, originLat: Double, destLon: Double, destLat: Double) =
            io { fetchOsrmRoute(activity, originLon, originLat, destLon, destLat) }

        @JavascriptInterface fun navReroute(originLon: Double, originLat: Double, destLon: Double, destLat: Double) =
            io { fetchOsrmReroute(activity, originLon, originLat, destLon, destLat) }

        /** Each location fix goes to the page's _navUpdateTelemetry. */
        @SuppressLint("MissingPermission")
        @JavascriptInterface fun startNavTelemetry() = runOnUiThread {
            LocationServices.getFusedLocationProviderClient(activity).requestLocationUpdates(
                LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000).build(), navTelemetryCallback, Looper.getMainLooper())
        }

        @JavascriptInterface fun navReport(type: String, label: String, lat: Double, lon: Double) =
            io { activity.submitNavReport(type, label, lat, lon) }

        @JavascriptInterface fun pickChatAttachment() = runOnUiThread { chatAttachmentPicker.launch("*/*") }

        /** The typed Vanguard chat: [attachmentJson] is the picked file's JSON or "". */
        @JavascriptInterface fun vanguardChat(text: String, attachmentJson: String, token: String) =
            io { activity.vanguardChat(text, attachmentJson, token) }

        /** Draws the face mesh over a picked photo ([base64Jpeg]) and makes it the profile picture. */
        @JavascriptInterface fun meshProfilePhoto(base64Jpeg: String) =
            RhoAvatarGenerator.fromPhoto(Base64.decode(base64Jpeg, Base64.DEFAULT)) { holo ->
                if (holo != null) io { profileMeshSave(holo) } else sendToLog(">>> [PROFILE] no face in the photo")
            }

        // Dead drops
        @JavascriptInterface fun sealDeadDrop(message: String, type: String, lat: Double, lon: Double, radiusM: Int, ttlSecs: Int,
                                              groups: String, category: String, subCategory: String, attachmentJson: String, extraJson: String) =
            io { sealDeadDrop(this@ExergyKinesisBridge, activity, message, type, lat, lon, radiusM, ttlSecs, groups, category, subCategory, attachmentJson, extraJson) }

        @JavascriptInterface fun interrogateDrop(dropId: String) = io { interrogateDrop(activity, dropId) }

        @JavascriptInterface fun loadDropReplies(dropId: String) = io { activity.loadDropReplies(dropId) }

        @JavascriptInterface fun postDropReply(dropId: String, message: String) = io { activity.postDropReply(dropId, message) }

        @JavascriptInterface fun flagDrop(dropId: String, reason: String) = io { FlagDropCoroutine(activity, this@ExergyKinesisBridge, dropId, reason)() }

        @JavascriptInterface fun pollDropAnchor(dropId: String, localId: String) = io { activity.pollDropAnchor(dropId, localId) }

        /** Calls [nodeId], with video or voice only; the call screen opens. */
        @JavascriptInterface fun startCall(nodeId: String, video: Boolean) = withService { it.callEngine.startCall(nodeId, video) }

        @JavascriptInterface fun acceptCall(nodeId: String) = withService { it.callEngine.acceptIncomingCall(nodeId) }

        @JavascriptInterface fun rejectCall() = withService { it.callEngine.rejectCall() }

        @JavascriptInterface fun endCall() = withService { it.callEngine.endCall() }

        /** The page gets the balance; an empty one ends a metered call. */
        @JavascriptInterface fun checkCallBalance() = io { checkCallBalance(activity) }

        /** Sends [json] as a position beacon over the call's data channel; the log tells whether it went. */
        @JavascriptInterface fun sendPositionBeacon(json: String) =
            withService { sendToLog("[BEACON] sent=" + it.callEngine.sendPositionBeacon(JSONObject(json))) }

        /** Hosts a live Space; the co-hosts ([coHostsJson], node ids) are told and join as speakers. */
        @JavascriptInterface fun hostSpace(title: String, coHostsJson: String) = withService { svc ->
            val me = svc.messenger.localNodeId()
            val room = "SPACE_" + java.util.UUID.randomUUID().toString().take(8).uppercase()
            val coHosts = JSONArray(coHostsJson).let { j -> (0 until j.length()).map { j.getString(it) } }
            svc.callEngine.lkSpace?.spaceTitle = title
            enterSpace(svc, room, me, true)
            svc.callEngine.notifySpaceHosts(room, me, title, coHosts, coHosts, "")
        }

        @JavascriptInterface fun joinSpace(roomId: String, hostId: String) = withService { enterSpace(it, roomId, hostId, false) }

        /** Sends [text] to the Space's chat under this node's display name. */
        @JavascriptInterface fun sendSpaceChat(text: String) =
            withService { it.callEngine.lkSpace?.sendSpaceChat(configManager.bestDisplayName(), text) }

        @JavascriptInterface fun loadMarketplace() = io { fetchLiveMarketplace(activity) }

        /** A strike on job [jobIdHex] (hex) of [vector] (a JobType name), sent to [targetIp]; [paramsJson] its parameters. */
        @JavascriptInterface fun radiateJob(jobIdHex: String, vector: String, rewardMicroUsdc: Long, targetIp: String, paramsJson: String) = io {
            val idBytes = jobIdHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            triggerDynamicStrike(idBytes, JobType.valueOf(vector), rewardMicroUsdc, activity, targetIp, this@ExergyKinesisBridge, jobIdHex,
                JSONObject(paramsJson.ifBlank { "{}" }))
        }

        /**
         * A strike's outcome: with [vectorName] (the relay accepted it) the job runs its local
         * lifecycle; a receipt alone is only logged.
         */
        fun handleStrikeResult(receipt: String, jobIdHex: String, rewardMicroUsdc: Long, vectorName: String = "", proofHash: String = "") {
            sendToLog("[STRIKE] $receipt ($jobIdHex${if (proofHash.isEmpty()) "" else ", proof $proofHash"})")
            if (vectorName.isNotEmpty()) io { handleStrikeResult(activity, jobIdHex, vectorName, rewardMicroUsdc) }
        }

        @JavascriptInterface fun abandonActiveJob(jobIdHex: String) = io { activity.abandonActiveJob(jobIdHex) }

        /** A camera frame for an optical job (asks for the camera first when it isn't granted). */
        @JavascriptInterface fun captureImage() = runOnUiThread {
            if (askFor(Manifest.permission.CAMERA)) opticalCamera.launch(null)
        }

        @JavascriptInterface fun authenticateBiometric() = runOnUiThread {
            activeBiometricPrompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), PromptAuthenticationCallback(activity)).also {
                it.authenticate(BiometricPrompt.PromptInfo.Builder().setTitle("Verify identity").setNegativeButtonText("Cancel").build())
            }
        }

        /** One live fix, checked against the geofence when [requireProximity]; no fix in 30 s fails with -1 m. */
        @JavascriptInterface fun verifyLocation(requireProximity: Boolean, lat: Double, lon: Double, geofenceMeters: Int) = runOnUiThread {
            val locationManager = getSystemService(LocationManager::class.java)
            val settled = Ref.BooleanRef()
            val handler = Handler(mainLooper)
            val listener = LocationVerificationListener(settled, locationManager, handler, requireProximity, activity, lat, lon, geofenceMeters)
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, mainLooper)
            } catch (e: SecurityException) {
                settled.element = true
                sendToLog(">>> [GPS] No location permission")
                callJs("onLocationVerified", false, -1)
                return@runOnUiThread
            }
            handler.postDelayed({
                if (!settled.element) {
                    settled.element = true
                    locationManager.removeUpdates(listener)
                    sendToLog(">>> [GPS] No fix in 30 s")
                    callJs("onLocationVerified", false, -1)
                }
            }, 30_000)
        }

        @JavascriptInterface fun syncPosition() = io { Sim3AlignmentSync(this@ExergyKinesisBridge, activity).run() }

        /** A position as {lat, lon} (or lng), else the text "lat,lon"; NaN for none. */
        fun parseCoords(json: JSONObject, raw: String): Pair<Double, Double> {
            if (json.has("lat")) return json.optDouble("lat") to json.optDouble("lon", json.optDouble("lng"))
            val parts = raw.trim().split(",")
            return (parts.getOrNull(0)?.toDoubleOrNull() ?: Double.NaN) to (parts.getOrNull(1)?.toDoubleOrNull() ?: Double.NaN)
        }

        /** Polls the swarm's fix for [jobIdHex] every 2 s, 15 times at most. */
        suspend fun pollSwarmPosition(host: String, jobIdHex: String) {
            repeat(15) {
                try {
                    val conn = URL(configManager.hostUrl(host, "/api/v1/position/swarm?job_id_hex=$jobIdHex")).openConnection() as HttpURLConnection
                    conn.connectTimeout = 8_000
                    conn.readTimeout = 8_000
                    if (conn.responseCode == 200) {
                        val (lat, lon) = parseCoords(JSONObject(conn.inputStream.bufferedReader().readText()), "")
                        if (!lat.isNaN() && !lon.isNaN()) return activity.syncSwarmPosition(lat, lon)
                    }
                } catch (e: Exception) {
                    sendToLog("[LNES-11] Swarm poll: ${e.message}")
                }
                delay(2_000)
            }
            activity.reportSwarmTimeout()
        }

        @JavascriptInterface fun testAggregatorConnection(ip: String) = io { activity.testAggregatorConnection(ip) }

        @JavascriptInterface fun scanForProver() = io { scanForProver(activity) }
    }

    // ── Vanguard voice navigator: wake listener, recognition session, voices ─────────────────

    val VANGUARD_BACKCHANNELS = listOf("Mm-hm.", "Go on.", "I'm listening.")
    /** An utterance that ends on one of these words is not finished. */
    val VANGUARD_CONTINUER_REGEX = Regex("\\b(and|but|so|or|then|also|um+|uh+)\\W*$", RegexOption.IGNORE_CASE)
    val VANGUARD_MAX_CHAIN_DEPTH = 3
    val VANGUARD_PAUSE_CHECK_DELAY_MS = 1500L

    @Volatile var wakeListenerActive = false
    @Volatile var wakeGeneration = 0
    val wakeHandler = Handler(Looper.getMainLooper())
    private var wakeRecognizer: SpeechRecognizer? = null
    private var vanguardWakeWord = ""
    private var wakeResumePending = false

    var vanguardRecognizer: SpeechRecognizer? = null
    val vanguardHandler = Handler(Looper.getMainLooper())
    var vanguardPauseCheckRunnable: Runnable? = null
    var vanguardUtteranceBuffer = ""
    var vanguardLastPartialText = ""
    var vanguardChainDepth = 0
    var vanguardDucking = false

    val vocalFP by lazy { VocalFingerprint(this) }
    val localTtsEngine by lazy { LocalTtsEngine(this) }
    val cloudPiperEngine = CloudPiperEngine()
    val navTelemetryCallback = NavTelemetryLocationCallback(this)

    /** The node's own identity: its mesh node id, the hash of its public key (made on first use). */
    val deviceFingerprint: String by lazy { DLTNMessenger(this).localNodeId() }

    /** A file picked for the typed Vanguard chat, handed to the page as {name, mime, dataB64}. */
    private val chatAttachmentPicker = filePicker({ processChatAttachmentPicked(it) }, { processChatAttachmentError(it) })

    /** A file picker: the picked file as {name, mime, dataB64} to [picked], or what failed to [failed]. */
    private fun filePicker(picked: (JSONObject) -> Unit, failed: (Exception) -> Unit) =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) io {
                try {
                    val bytes = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                    picked(JSONObject().put("name", uri.lastPathSegment ?: "attachment")
                        .put("mime", contentResolver.getType(uri) ?: "application/octet-stream")
                        .put("dataB64", Base64.encodeToString(bytes, Base64.NO_WRAP)))
                } catch (e: Exception) {
                    failed(e)
                }
            }
        }

    /** One wake listening round of [generation]: [WakeRecognitionListener] activates the page or comes back here. */
    fun restartWakeListener(wakeWord: String, generation: Int) {
        wakeRecognizer?.destroy()
        wakeRecognizer = SpeechRecognizer.createSpeechRecognizer(this).apply {
            setRecognitionListener(WakeRecognitionListener(this@MainActivity, generation, wakeWord))
            startListening(speechIntent())
        }
    }

    /** Stops wake listening; the new generation drops the old listener's late callbacks. */
    private fun stopWakeListener() {
        wakeListenerActive = false
        wakeGeneration++
        wakeRecognizer?.destroy()
        wakeRecognizer = null
    }

    private fun resumeWakeListener() {
        wakeResumePending = false
        if (vanguardWakeWord.isEmpty()) return
        wakeListenerActive = true
        restartWakeListener(vanguardWakeWord, ++wakeGeneration)
    }

    /** Whether [permission] is granted; asks for it when it is not (the start asks for neither mic nor camera). */
    private fun askFor(permission: String): Boolean =
        (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED).also { if (!it) requestPermissions(arrayOf(permission), 2) }

    private fun speechIntent() = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)

    /** The cloud voice: the portal speaks in the user's voice ([cloudPiperSpeak]); the offline voice when it can't. */
    inner class CloudPiperEngine {
        @Volatile var player: MediaPlayer? = null
        @Volatile var speaking = false

        /** The page's portal token, "" when it holds none. */
        suspend fun fetchPortalToken(): String =
            suspendCancellableCoroutine { runOnUiThread(FetchPortalTokenRunnable(this@MainActivity, it)) }

        fun speak(text: String, onComplete: () -> Unit) {
            speaking = true
            io { cloudPiperSpeak(this@CloudPiperEngine, this@MainActivity, text, onComplete) }
        }
    }

    // Profile, identity and voice notes
    /** Tells the page that a voice note is being recorded. */
    suspend fun onVoiceRecordingStarted() = bridge.notifyVoiceNoteRecordingStarted(this)
}
