package com.talsano.myapplication

import android.content.Intent
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The action of the Space reminder's Go Live / Join (SpaceReminderReceiver). */
internal const val SPACE_GOLIVE = "com.talsano.SPACE_GOLIVE"

private var spaceFollow: Job? = null

/**
 * Joins the Space through the engine, registers its room with the relay, opens it, and has the
 * page follow this node's role and the Space's chat.
 */
internal suspend fun MainActivity.enterSpace(svc: DLTNForegroundService, room: String, host: String, asSpeaker: Boolean) {
    svc.callEngine.joinSpace(room, host, asSpeaker)
    svc.globalMesh?.let { joinSpaceAndReport(it, room, svc.messenger.localNodeId(), this) }
    spaceFollow?.cancel()
    spaceFollow = lifecycleScope.launch {
        launch { svc.callEngine.spaceRole.collect(SpaceRoleCollector(svc, this@enterSpace)) }
        svc.callEngine.spaceChat.collect(SpaceChatCollector(this@enterSpace))
    }
    CallActivity.launch(this)
}

/** The reminder's Go Live (the host opens the room under its title, a co-host speaks) or Join (a listener). */
internal fun MainActivity.goLive(intent: Intent) {
    val room = intent.getStringExtra("room_id") ?: return
    val role = intent.getStringExtra("role") ?: "listener"
    lifecycleScope.launch(Dispatchers.IO) {
        val svc = DLTNForegroundService.instance ?: return@launch sendToLog(">>> [DLTN] mesh service not running")
        if (role == "host") svc.callEngine.lkSpace?.spaceTitle = intent.getStringExtra("title") ?: ""
        enterSpace(svc, room, intent.getStringExtra("host_id") ?: "", role == "cohost")
    }
}
