package com.talsano.myapplication

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app behind the calculator: its page (assets/index.html) in a WebView, with the
 * JavaScript bridge [ExergyKinesisBridge] added to it as `Android`.
 */
class MainActivity : ComponentActivity() {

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

    /** Whether the next picked image is for a group (onGroupImageReady) or a message. */
    @Volatile var isGroupImageCapture = false

    private val imagePicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) io {
            val bytes = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            groupImageReady(Base64.encodeToString(bytes, Base64.NO_WRAP))
        }
    }

    /** A file picked for a message: handed to the page as {name, mime, dataB64}. */
    private val attachmentPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) io {
            try {
                val bytes = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                processAttachmentPicked(JSONObject().put("name", uri.lastPathSegment ?: "attachment")
                    .put("mime", contentResolver.getType(uri) ?: "application/octet-stream")
                    .put("dataB64", Base64.encodeToString(bytes, Base64.NO_WRAP)))
            } catch (e: Exception) {
                processAttachmentError(e)
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configManager = ConfigManager(this)
        current = this
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.addJavascriptInterface(ExergyKinesisBridge(), "Android")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                webViewReady = true
                handOnIntent(intent)
            }
        }
        setContentView(webView)
        webView.loadUrl(PAGE_URL)
        if (Build.VERSION.SDK_INT >= 33) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.NEARBY_WIFI_DEVICES,
                Manifest.permission.ACCESS_FINE_LOCATION), 1)
        }
        startForegroundService(Intent(this, DLTNForegroundService::class.java))
        lifecycleScope.launch { ensureMeshWhenReady() }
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

        /** [memberIdsJson]: `[ids]` or `{name, members}`. */
        @JavascriptInterface fun createGroupChat(memberIdsJson: String) =
            withService { createGroupChat(memberIdsJson, it, it.mesh(), this, activity) }

        @JavascriptInterface fun addGroupMember(rid: String, nid: String) =
            withService { exergyKinesisBridgeAddGroupMember(this, rid, nid, it.mesh(), it, activity) }

        @JavascriptInterface fun removeGroupMember(rid: String, nid: String) =
            withService { activity.removeGroupMemberAction(this, rid, nid, it, activity) }

        @JavascriptInterface fun setGroupAdmin(rid: String, promote: Boolean, nid: String) =
            withService { exergyKinesisBridgeSetGroupAdmin1(rid, promote, nid, it, activity) }

        @JavascriptInterface fun setGroupPrivacy(rid: String, isPrivate: Boolean) =
            withService { exergyKinesisBridgeSetGroupPrivacy1(rid, isPrivate, it, activity) }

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
            enterSpace(svc, room, me, true)
            svc.callEngine.notifySpaceHosts(room, me, title, coHosts, coHosts, "")
        }

        @JavascriptInterface fun joinSpace(roomId: String, hostId: String) = withService { enterSpace(it, roomId, hostId, false) }

        private var spaceRoles: kotlinx.coroutines.Job? = null

        /** Joins the Space, registers its room with the relay, opens it and follows this node's role. */
        private suspend fun enterSpace(svc: DLTNForegroundService, room: String, host: String, asSpeaker: Boolean) {
            svc.callEngine.joinSpace(room, host, asSpeaker)
            svc.globalMesh?.let { joinSpaceAndReport(it, room, svc.messenger.localNodeId(), activity) }
            spaceRoles?.cancel()
            spaceRoles = lifecycleScope.launch { svc.callEngine.spaceRole.collect(SpaceRoleCollector(kotlin.jvm.internal.Ref.ObjectRef<DLTNForegroundService>().apply { element = svc }, activity)) }
            CallActivity.launch(activity)
        }
    }
}
