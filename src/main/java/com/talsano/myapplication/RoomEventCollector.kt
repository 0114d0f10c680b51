/*
 * Turns the LiveKit room's event stream into updates to the call manager's shared state and into
 * its callbacks. emit receives one RoomEvent at a time and branches on its type. Connection,
 * participant and track events maintain rosterIds, speakerIds, speakingIds and the per-identity
 * track maps. DataReceived branches again on the message topic, and role-changing topics count
 * only when the sender's role is "host". State is changed on the collecting coroutine, while each
 * UI callback runs inside withContext(Dispatchers.Main), so emit does not return until that
 * callback has finished.
 */
package com.talsano.myapplication

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.track.RemoteVideoTrack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Observes Room events during LiveKitCallManager.joinCall and updates the
 * manager's roster, speaker and permission state, forwarding UI work to the
 * main thread.
 */
class RoomEventCollector(
    private val mgr: LiveKitCallManager,
    private val lkRoom: Room,
) : FlowCollector<RoomEvent> {

    /**
     * Each branch either changes manager state or logs and calls a callback, and event types not
     * listed fall into the empty else. A branch that suspends, through withContext or delay, holds
     * back the next event until it resumes.
     */
    override suspend fun emit(event: RoomEvent) {
        when (event) {

            is RoomEvent.Connected -> {
                // The count is used only in the log line; the roster sets are filled from the same
                // map below.
                val remoteCount = lkRoom.remoteParticipants.size
                mgr.emitLog("[LIVEKIT] Connected — peers=$remoteCount")
                // Entries are only added here, never cleared. return@forEach skips a participant
                // with no identity and ends just that iteration.
                lkRoom.remoteParticipants.values.forEach { p ->
                    val id = p.identity?.value ?: return@forEach
                    mgr.rosterIds.add(id)
                    // Any role value other than "listener", including host, counts as a speaker.
                    if (mgr.roleOf(p) != "listener") mgr.speakerIds.add(id)
                }
                // This node is in its own Space too, as a speaker when it may publish.
                mgr.spaceIdentity?.let { me -> mgr.rosterIds.add(me); if (mgr.canPublishNow) mgr.speakerIds.add(me) }
                // The roster is emitted only after remote peers and this node are in the sets, so
                // the first published roster already includes self.
                mgr.emitRoster()
                withContext(Dispatchers.Main) { mgr.callbacks.onLiveKitConnected() }
            }

            is RoomEvent.Disconnected -> {
                // A disconnect with no error is logged as "normal". This branch leaves the roster
                // sets and track maps as they are.
                val reason = event.error?.message ?: "normal"
                mgr.emitLog("[LIVEKIT] Disconnected: $reason")
                withContext(Dispatchers.Main) { mgr.callbacks.onLiveKitDisconnected() }
            }

            is RoomEvent.ParticipantConnected -> {
                // A missing identity becomes "", which skips the whole branch, so anonymous
                // participants never enter the roster.
                val id = event.participant.identity?.value ?: ""
                if (id.isNotEmpty()) {
                    mgr.rosterIds.add(id)
                    if (mgr.roleOf(event.participant) != "listener") mgr.speakerIds.add(id)
                    mgr.emitLog("[SPACE] participant joined id=${id.take(8)} role=${mgr.roleOf(event.participant)}")
                    mgr.emitRoster()
                }
            }

            is RoomEvent.ParticipantDisconnected -> {
                val id = event.participant.identity?.value ?: ""
                if (id.isNotEmpty()) {
                    // All per-identity entries are dropped before the UI callback, so the
                    // left-callback sees the manager without this participant. The roster is
                    // emitted after it.
                    mgr.participantTracks.remove(id)
                    mgr.participantRenderers.remove(id)
                    mgr.participantAttached.remove(id)
                    mgr.rosterIds.remove(id)
                    mgr.speakerIds.remove(id)
                    mgr.speakingIds.remove(id)
                    mgr.emitLog("[LIVEKIT] participant left id=${id.take(8)}")
                    withContext(Dispatchers.Main) {
                        mgr.callbacks.onLiveKitParticipantLeft(id)
                    }
                    mgr.emitRoster()
                }
            }

            is RoomEvent.TrackSubscribed -> {
                val track = event.track
                // Only video tracks are handled; audio subscriptions change no state.
                if (track is RemoteVideoTrack) {
                    val identity = event.participant.identity?.value ?: ""
                    // remoteVideoTrack is overwritten by every subscribed video track, from
                    // whichever participant. The per-identity map is filled only for a non-empty
                    // identity, but the callback still runs with "" as identity.
                    mgr.remoteVideoTrack = track
                    if (identity.isNotEmpty()) mgr.participantTracks[identity] = track
                    mgr.emitLog("[LIVEKIT] Remote video track subscribed id=${identity.take(8)}")
                    withContext(Dispatchers.Main) {
                        mgr.callbacks.onLiveKitRemoteVideoSubscribed(track, identity)
                    }
                }
            }

            is RoomEvent.TrackUnsubscribed -> {
                val identity = event.participant.identity?.value ?: ""
                // Unsubscribing only clears the map entries. remoteVideoTrack keeps its value and
                // no callback runs.
                if (event.track is RemoteVideoTrack && identity.isNotEmpty()) {
                    mgr.participantTracks.remove(identity)
                    mgr.participantAttached.remove(identity)
                }
            }

            is RoomEvent.DataReceived -> {
                val topic = event.topic
                // Speaker rights, mutes, the hand-off and the end come from the host alone (read only
                // for those topics, not for every Rho delta).
                fun fromHost() = event.participant?.let { mgr.roleOf(it) } == "host"

                // With no sender participant, fromHost() compares null with "host" and yields
                // false. Topics that never call fromHost() accept any sender.
                when (topic) {

                    "space.chat" -> {
                        try {
                            // Missing fields default to "", and a message with empty text is
                            // dropped. Malformed JSON is caught and the message is dropped without
                            // a log line.
                            val json = JSONObject(String(event.data, Charsets.UTF_8))
                            val from = json.optString("sender", "")
                            val name = json.optString("senderName", "")
                            val text = json.optString("text", "")
                            if (text.isNotEmpty()) {
                                withContext(Dispatchers.Main) {
                                    mgr.callbacks.onSpaceChatReceived(from, name, text)
                                }
                            }
                        } catch (_: Exception) { }
                    }

                    "space.hand" -> {
                        // The payload is the raw identity string, and raising a hand is not
                        // limited to the host.
                        val identity = try {
                            String(event.data, Charsets.UTF_8)
                        } catch (_: Exception) { "" }
                        if (identity.isNotEmpty()) {
                            withContext(Dispatchers.Main) {
                                mgr.callbacks.onSpaceHandRaised(identity)
                            }
                        }
                    }

                    "space.lowerhand" -> {
                        val identity = try {
                            String(event.data, Charsets.UTF_8)
                        } catch (_: Exception) { "" }
                        if (identity.isNotEmpty()) {
                            withContext(Dispatchers.Main) {
                                mgr.callbacks.onSpaceHandLowered(identity)
                            }
                        }
                    }

                    "space.cohost" -> {
                        try {
                            val json     = JSONObject(String(event.data, Charsets.UTF_8))
                            val identity = json.optString("identity", "")
                            // Both a non-empty identity and a host sender are required. This
                            // branch only grants rights, so canPublishNow is set to true for this
                            // node and never back to false.
                            if (identity.isNotEmpty() && fromHost()) {
                                mgr.speakerIds.add(identity)
                                if (identity == mgr.spaceIdentity) {
                                    mgr.canPublishNow = true
                                }
                                withContext(Dispatchers.Main) {
                                    mgr.callbacks.onSpaceCoHostChanged(identity)
                                }
                                mgr.emitRoster()
                            }
                        } catch (_: Exception) { }
                    }

                    "space.forcemute" -> {
                        val mutedId = try {
                            String(event.data, Charsets.UTF_8)
                        } catch (_: Exception) { "" }
                        // Only a host message naming this node is acted on, and other nodes ignore
                        // it. canPublishNow is left unchanged and only the UI is told.
                        if (fromHost() && mutedId.isNotEmpty() && mutedId == mgr.spaceIdentity) {
                            mgr.emitLog("[SPACE] force-muted by host")
                            withContext(Dispatchers.Main) {
                                mgr.callbacks.onSpaceForceMuted()
                            }
                        }
                    }

                    "space.mute" -> {
                        try {
                            val raw   = String(event.data, Charsets.UTF_8)
                            // The payload is "id:flag", split at the last colon so an identity
                            // that contains colons survives. For example, "a:b:1" gives id "a:b"
                            // and muted true, and "node7:0" gives muted false. With no colon, both
                            // parts are the whole string.
                            val id    = raw.substringBeforeLast(':')
                            val muted = raw.substringAfterLast(':') == "1"
                            if (id.isNotEmpty()) {
                                withContext(Dispatchers.Main) {
                                    mgr.callbacks.onSpaceRemoteMuted(id, muted)
                                }
                            }
                        } catch (_: Exception) { }
                    }

                    "space.host_changed" -> {
                        val raw = try {
                            String(event.data, Charsets.UTF_8)
                        } catch (_: Exception) { "" }
                        // The payload is the new host's identity. Only the callback runs, and no
                        // roster set changes here.
                        if (raw.isNotEmpty() && fromHost()) {
                            mgr.emitLog("[SPACE] host handed off → ${raw.take(8)}")
                            withContext(Dispatchers.Main) {
                                mgr.callbacks.onSpaceHostChanged(raw)
                            }
                        }
                    }

                    "space.promote", "space.demote" -> {
                        val targetIdentity = try {
                            String(event.data, Charsets.UTF_8)
                        } catch (_: Exception) { "" }
                        // A speaker may also step down by itself.
                        val ownStepDown = event.topic == "space.demote" && targetIdentity == event.participant?.identity?.value
                        if (targetIdentity.isNotEmpty() && (fromHost() || ownStepDown)) {
                            // speakerIds is updated for any target, and the local-only steps below
                            // run just when the target is this node.
                            val promoted = event.topic == "space.promote"
                            if (promoted) {
                                mgr.speakerIds.add(targetIdentity)
                            } else {
                                mgr.speakerIds.remove(targetIdentity)
                            }
                            if (targetIdentity == mgr.spaceIdentity) {
                                mgr.canPublishNow = promoted
                                if (promoted) {
                                    // The 900 ms pause comes only on promotion, before the UI
                                    // callback. It suspends the collector, so later events wait
                                    // behind it.
                                    kotlinx.coroutines.delay(900L)
                                }
                                withContext(Dispatchers.Main) {
                                    mgr.callbacks.onSpaceLocalRoleChanged(promoted)
                                }
                                mgr.emitLog("[SPACE] local role → ${if (promoted) "speaker" else "listener"}")
                            }
                            // The roster is emitted for every accepted promote or demote, local or
                            // remote.
                            mgr.emitRoster()
                        }
                    }

                    "space.ended" -> if (fromHost()) {
                        mgr.emitLog("[SPACE] host ended the Space")
                        withContext(Dispatchers.Main) {
                            mgr.callbacks.onSpaceEnded()
                        }
                    }

                    "space.bgsound" -> {
                        try {
                            val json  = JSONObject(String(event.data, Charsets.UTF_8))
                            // A missing sound name defaults to "stop", and a missing or
                            // non-numeric vol defaults to 0.35 before conversion to Float. Any
                            // sender may set it.
                            val name  = json.optString("sound", "stop")
                            val vol   = json.optDouble("vol", 0.35).toFloat()
                            withContext(Dispatchers.Main) {
                                mgr.callbacks.onBgSoundReceived(name, vol)
                            }
                        } catch (_: Exception) { }
                    }

                    "space.name" -> {
                        try {
                            val json    = JSONObject(String(event.data, Charsets.UTF_8))
                            val nodeId  = json.optString("node_id", "")
                            val newName = json.optString("label", "")
                            // Both node_id and label must be non-empty for a rename to be passed
                            // on.
                            if (nodeId.isNotEmpty() && newName.isNotEmpty()) {
                                withContext(Dispatchers.Main) {
                                    mgr.callbacks.onNodeNameChanged(nodeId, newName)
                                }
                            }
                        } catch (_: Exception) { }
                    }

                    "rho.delta" -> {
                        // Delta bytes are passed unparsed and without a host check.
                        withContext(Dispatchers.Main) {
                            mgr.callbacks.onRhoDeltaReceived(event.data)
                        }
                    }

                    "rho.seed" -> {
                        val url = try {
                            String(event.data, Charsets.UTF_8)
                        } catch (_: Exception) { "" }
                        // The payload is taken as a URL string, and an empty one is dropped.
                        if (url.isNotEmpty()) {
                            withContext(Dispatchers.Main) {
                                mgr.callbacks.onRhoSeedReceived(url)
                            }
                        }
                    }

                    // Transcript lines, profiles and plain data are no reactions.
                    "space.transcript", "space.profile", "space.data" -> { }

                    // Untopiced or unknown-topic payloads are treated as reactions
                    else -> {
                        // A null topic or any topic not matched above ends up here. The full text
                        // is logged before the callback runs.
                        val msg = try { String(event.data, Charsets.UTF_8) } catch (_: Exception) { "" }
                        if (msg.isNotEmpty()) {
                            mgr.emitLog("[LIVEKIT] reaction received: $msg")
                            withContext(Dispatchers.Main) { mgr.callbacks.onLiveKitReaction(msg) }
                        }
                    }
                }
            }

            is RoomEvent.ActiveSpeakersChanged -> {
                // Participants without an identity are left out of the speaking set.
                val speakerIds = event.speakers.mapNotNull { it.identity?.value }.toSet()
                // Clearing and refilling under the set's own lock means any code that synchronizes
                // on it never sees the set half replaced.
                synchronized(mgr.speakingIds) {
                    mgr.speakingIds.clear()
                    mgr.speakingIds.addAll(speakerIds)
                }
                withContext(Dispatchers.Main) {
                    mgr.callbacks.onActiveSpeakersChanged(speakerIds)
                }
            }

            is RoomEvent.ParticipantMetadataChanged -> {
                val id = event.participant.identity?.value ?: ""
                // This node is skipped, because its own speaker status follows canPublishNow in
                // the permission and promote branches.
                if (id.isNotEmpty() && id != mgr.spaceIdentity) {
                    if (mgr.roleOf(event.participant) == "listener") {
                        mgr.speakerIds.remove(id)
                    } else {
                        mgr.speakerIds.add(id)
                    }
                    mgr.emitLog("[SPACE] metadata updated id=${id.take(8)} role=${mgr.roleOf(event.participant)}")
                    mgr.emitRoster()
                }
            }
            is RoomEvent.ConnectionQualityChanged -> {
                val identity = event.participant.identity?.value ?: ""
                // An empty identity counts as self, so events without an identity never start LOST
                // handling.
                val isSelf = identity.isEmpty() ||
                             identity == lkRoom.localParticipant.identity?.value

                // confirmLost is launched in mgr.scope, so the collector does not wait for it, and
                // each LOST event launches its own job. Any quality other than LOST removes the
                // identity from lostConfirmedIds, which lets a later track failure report again.
                if (!isSelf && event.quality == ConnectionQuality.LOST) {
                    mgr.emitLog(">>> [LIVEKIT] connection LOST id=${identity.take(8)} — confirming in 12s")
                    mgr.scope.launch { confirmLost(lkRoom, mgr, identity) }
                } else if (!isSelf && event.quality != ConnectionQuality.LOST) {
                    mgr.lostConfirmedIds.remove(identity)
                }
            }

            is RoomEvent.ParticipantPermissionsChanged -> {
                val p      = event.participant
                // Self is decided by spaceIdentity here, not by the room's local participant as in
                // the quality branch.
                val isSelf = p.identity?.value == mgr.spaceIdentity

                if (isSelf && mgr.spaceRoom != null) {
                    // Missing permissions count as no publish right.
                    val canPublish: Boolean = p.permissions?.canPublish == true

                    // Both blocks run only when the right differs from canPublishNow, so repeated
                    // events with the same permission do nothing. The order on grant is state,
                    // then UI callback, then transcription start, then roster.
                    if (canPublish && !mgr.canPublishNow) {
                        mgr.canPublishNow           = true
                        mgr.micEnabledByPermissions = true
                        mgr.speakerIds.add(mgr.spaceIdentity!!)
                        withContext(Dispatchers.Main) {
                            mgr.callbacks.onPermissionsGranted()
                        }
                        mgr.startTranscription()
                        mgr.emitRoster()
                        mgr.emitLog("[SPACE] permissions granted → mic on")
                    }

                    // On revoke, canPublishNow is cleared, but micEnabledByPermissions keeps the
                    // value it had.
                    if (!canPublish && mgr.canPublishNow) {
                        mgr.canPublishNow = false
                        mgr.spaceIdentity?.let { mgr.speakerIds.remove(it) }
                        withContext(Dispatchers.Main) {
                            mgr.callbacks.onPermissionsRevoked()
                        }
                        mgr.stopTranscription()
                        mgr.emitRoster()
                        mgr.emitLog("[SPACE] permissions revoked → mic off")
                    }
                }
            }
            is RoomEvent.TrackSubscriptionFailed -> {
                val failedIdentity = event.participant.identity?.value ?: ""
                mgr.emitLog(">>> [LIVEKIT] track subscription FAILED id=${failedIdentity.take(8)}: ${event.exception.message}")
                // The failure is always logged, but the callback runs only when add reports the
                // identity as newly added. That means one report per identity until a non-LOST
                // quality event removes it again.
                if (failedIdentity.isNotEmpty() && mgr.lostConfirmedIds.add(failedIdentity)) {
                    withContext(Dispatchers.Main) {
                        mgr.callbacks.onLiveKitTrackFailed(failedIdentity)
                    }
                }
            }

            else -> { }
        }
    }
}
