/*
 * Shows the current call or live space over the lock screen, using the call engine held by the
 * running DLTNForegroundService instance, and closes at once if there is none. The engine picks
 * the screen: SpacesScreen while a space is active, otherwise CallScreen. Back and onDestroy both
 * detach the engine's video renderers. Back also brings MainActivity forward, and the activity
 * stays alive only while a space is active. Adding a person builds a candidate list on
 * Dispatchers.IO from the NodeBook and live mesh peers, then shows a picker on the main thread
 * that upgrades the call to a group call.
 */
package com.talsano.myapplication

import android.app.AlertDialog
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CallActivity : ComponentActivity() {

    companion object {
        fun launch(context: Context) {
            val intent = Intent(context, CallActivity::class.java).apply {
                // NEW_TASK lets a non-activity context such as the service start this activity.
                // SINGLE_TOP and REORDER_TO_FRONT bring an existing instance forward instead of
                // stacking a second one.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Show above lock screen
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        // The callback is null, so the result of the keyguard dismissal is not observed.
        getSystemService(KeyguardManager::class.java)?.requestDismissKeyguard(this, null)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val svc = DLTNForegroundService.instance
        val engine = svc?.callEngine

        // Without an engine there is nothing to show, so the activity finishes before any content
        // is set.
        if (engine == null) { finish(); return }

        // If launched with the auto-answer extra, accept the call now.
        if (intent?.getBooleanExtra("com.talsano.extra.AUTO_ANSWER", false) == true) {
            // Falls back to the engine's current remotePeer when the extra is missing. Any
            // exception from accepting is swallowed, so the screen still opens.
            val callPeer = intent.getStringExtra("com.talsano.extra.CALL_PEER") ?: engine.remotePeer
            try { engine.acceptIncomingCall(callPeer) } catch (_: Exception) {}
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Detaches the renderers before leaving, so the engine is not left drawing into
                // this activity's views.
                engine.setRenderers(null, null)
                // Bring the main screen to the front
                val intent = Intent(this@CallActivity, MainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                }
                startActivity(intent)
                
                // Keep this activity alive only while a space is active
                if (!engine.isSpaceActive) finish()
            }
        })

        setContent {
            if (engine.isSpaceActive) {
                SpacesScreen(
                    engine = engine,
                    onShareLink = { shareSpace(engine) },
                    onEnd = { finish() }
                )
            } else {
                CallScreen(
                    callEngine = engine,
                    onFinished = { finish() },
                    onAddPerson = {
                        showAddPersonPicker(svc)
                    }
                )
            }
        }
    }

    private data class Candidate(val nodeId: String, val label: String)

    private fun shareSpace(engine: DLTNCallEngine) {
        /**
         * An empty room id means there is no space to share, so the method returns without sharing
         * anything. The host id is URL-encoded into the link as well.
         */
        val room = engine.spaceRoomId(); val host = engine.spaceHostId()
        if (room.isEmpty()) return
        val link = "https://meshspace.example/space/?room=" + Uri.encode(room) + "&h=" + Uri.encode(host)
        val text = "🎙️ Join my live Space on MeshSpace\n$link\n\nGet the app (Android/iOS) to listen in."
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"; putExtra(Intent.EXTRA_SUBJECT, "Live Space on MeshSpace")
            putExtra(Intent.EXTRA_TEXT, text)
        }
        /**
         * If the chooser cannot be started, the failure is ignored.
         */
        try { startActivity(Intent.createChooser(send, "Share Space")) } catch (_: Exception) {}
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detach the video renderers from the engine
        DLTNForegroundService.instance?.callEngine?.setRenderers(null, null)
    }
    private fun showAddPersonPicker(svc: DLTNForegroundService) {
        lifecycleScope.launch(Dispatchers.IO) {
            val db = ExergyDatabase.getDatabase(this@CallActivity)
            val nodes = db.nodeBookDao().getAll()
            val live = svc.globalMesh?.connectedPeerIds() ?: emptySet()
            val myId = svc.messenger.localNodeId()
            // Excludes the current remote peer, every existing group participant and the local
            // node from the candidates.
            val alreadyIn = (setOf(svc.callEngine.remotePeer) + svc.callEngine.groupParticipants.value + myId).toSet()

            // Merge NodeBook (named) and live DLTN peers (unknown but reachable)
            val candidates = mutableListOf<Candidate>()
            val byId = nodes.associateBy { it.nodeId }
            for (node in nodes) {
                if (node.nodeId in alreadyIn) continue
                // The label is the alias plus the first 8 characters of the id. For example, id
                // "abcdef1234567890" with alias "Ann" gives "Ann (abcdef12)".
                candidates.add(Candidate(node.nodeId, "${node.alias} (${node.nodeId.take(8)})"))
            }
            // Live peers are appended after NodeBook entries, so named contacts are listed first.
            for (id in live) {
                if (id in alreadyIn) continue
                if (byId.containsKey(id)) continue // Already covered by the NodeBook
                candidates.add(Candidate(id, "Live peer ${id.take(8)}"))
            }
            val finalCandidates = candidates.toList()
            if (finalCandidates.isEmpty()) {
                withContext(Dispatchers.Main) {
                    AlertDialog.Builder(this@CallActivity)
                        .setTitle("No contacts available")
                        .setMessage("No other nodes found. Contacts appear here once they appear in your NodeBook or come online.")
                        .setPositiveButton("OK", null)
                        .show()
                }
                return@launch
            }
            val names = finalCandidates.map { it.label }.toTypedArray()
            withContext(Dispatchers.Main) {
                AlertDialog.Builder(this@CallActivity)
                    .setTitle("Add to Group Call")
                    .setItems(names) { _, idx ->
                        val selected = finalCandidates[idx]
                        // The mesh is read again when an item is picked. If it has gone away since
                        // the list was built, the selection does nothing.
                        val mesh = svc.globalMesh ?: return@setItems
                        svc.callEngine.upgradeToGroupCall(selected.nodeId, myId, mesh, null)
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            }
        }
    }
}
