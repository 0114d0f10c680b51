/*
 * Draws a live audio Space from the call engine's state flows. The roster splits into speakers
 * (the listed speakers plus the host), listeners, and listeners with raised hands, each shown as a
 * section of a four-column grid. Taps go back to the engine either directly (leave, mute, hand,
 * demote) or through promoteTarget, which opens a confirm panel before PromoteClick runs.
 * Reactions and errors are collected in launched effects, and onEnd runs once spaceActive is
 * false. Only the host also gets a volume slider and background-sound presets.
 */
package com.talsano.myapplication

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** A reaction floating over the Space, removed by [ReactionCollector] after its time. */
data class FloatingEmoji(val id: Long, val emoji: String)

/** The text shown for a Space error key; any other text is shown as it is. */
fun spaceErrorMessage(key: String): String = when {
    key == "raise_hand_failed" -> "Hand raise not sent"
    key == "chat_send_failed" -> "Chat message not sent"
    key == "force_mute_failed" -> "Force-mute not sent"
    key == "bgsound_failed" -> "Background sound not sent"
    key == "livekit_error" -> "Could not join the Space"
    /**
     * Fixed keys are matched exactly, while the two prefixed families show their suffix in the
     * text. For example, media_lost_abc gives "Lost the connection to abc".
     */
    key.startsWith("media_lost_") -> "Lost the connection to ${key.removePrefix("media_lost_")}"
    key.startsWith("track_subscribe_failed_") -> "Could not receive ${key.removePrefix("track_subscribe_failed_")}"
    else -> key
}

/** One person of a Space: initials in a circle (ringed while speaking), the name and badges. */
@Composable
fun PersonAvatar(
    participantId: String, selfId: String, hostId: String?, isHost: Boolean, isSpeaking: Boolean, isMuted: Boolean,
    audienceDimmed: Boolean, isSpeakerCell: Boolean, accentColor: Color, textColor: Color, cardColor: Color,
    names: Map<String, String>, onClick: () -> Unit, onMuteClick: (() -> Unit)? = null,
) {
    // Self is always labelled You. Others use their entry in names, else the first 8 characters of
    // the id; a 5-character id stays whole.
    val name = if (participantId == selfId) "You" else names[participantId] ?: participantId.take(8)
    Column(
        Modifier.padding(6.dp).alpha(if (audienceDimmed) 0.6f else 1f).clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Speaker cells are 64 dp and other cells 48 dp. The ring is always drawn but is
        // transparent while not speaking. The initials come from the names entry even for self.
        Box(
            Modifier.size(if (isSpeakerCell) 64.dp else 48.dp).background(cardColor, CircleShape)
                .border(2.dp, if (isSpeaking) accentColor else Color.Transparent, CircleShape),
            contentAlignment = Alignment.Center,
        ) { Text(initials(names[participantId] ?: participantId), color = textColor, fontSize = 18.sp) }
        Text(name, color = textColor, fontSize = 12.sp, maxLines = 1)
        Row {
            // Either the caller's host flag or a match with hostId is enough to show the badge.
            if (isHost || participantId == hostId) Text("host", color = accentColor, fontSize = 10.sp)
            if (isMuted) Text(" 🔇", fontSize = 10.sp)
            // The mute action appears only when a handler is passed. The speaker cell passes one
            // only when the host views another speaker who is not yet muted.
            if (onMuteClick != null) Text(" mute", color = RED, fontSize = 10.sp, modifier = Modifier.clickable(onClick = onMuteClick))
        }
    }
}

/** The live Space: speakers, raised hands, listeners, the host's promote and background sound. */
@Composable
fun SpacesScreen(engine: DLTNCallEngine, onShareLink: () -> Unit, onEnd: () -> Unit) {
    val ctx = LocalContext.current
    // Flows read with by are plain values here. host, names, talking, mutedSet and raised stay
    // State objects because the grid cell classes take State and read it during their own
    // composition.
    val active by engine.spaceActive.collectAsState()
    val roster by engine.spaceRoster.collectAsState()
    val speakerIds by engine.spaceSpeakers.collectAsState()
    val role by engine.spaceRole.collectAsState()
    val bgSound by engine.spaceBgSound.collectAsState()
    val host = engine.spaceHost.collectAsState()
    val names = engine.spaceNames.collectAsState()
    val talking = engine.spaceTalking.collectAsState()
    val mutedSet = engine.spaceMuted.collectAsState()
    val raised = engine.spaceRaised.collectAsState()
    // Seeded once from engine.muted. remember keeps it across recompositions, so later changes
    // inside the engine are not read back here.
    val muted = remember { mutableStateOf(engine.muted) }
    val promoteTarget = remember { mutableStateOf<String?>(null) }
    val reactions = remember { mutableStateOf(listOf<FloatingEmoji>()) }
    // Local volume for background sound, starting at 0.35. It is handed to the preset items
    // together with the send callback.
    val volume = remember { mutableStateOf(0.35f) }
    // Keyed on Unit, these collectors start when the screen enters composition and are cancelled
    // when it leaves.
    LaunchedEffect(Unit) { engine.incomingReaction.collect(ReactionCollector(reactions)) }
    LaunchedEffect(Unit) { engine.spaceErrors.collect(SpaceErrorToaster(ctx)) }
    // Keyed on active, this reruns on each change. onEnd fires whenever active is false, including
    // when it is already false at the first composition.
    LaunchedEffect(active) { if (!active) onEnd() }
    // The host taps a listener to invite them to speak.
    LaunchedEffect(Unit) { engine.spaceFocus.collect { PromoteTargetClick(engine, it, promoteTarget)() } }

    val self = engine.myNodeId
    val isHost = engine.isSpaceHost()
    // The host counts as a speaker even when missing from speakerIds, but only while present in
    // the roster.
    val speakers = roster.filter { it in speakerIds || it == host.value }
    // Listeners keep roster order. For example, roster [a,b,c,d] with speakers {b} and host a
    // gives speakers [a,b] and listeners [c,d].
    val listeners = roster - speakers.toSet()
    // hands is a subset of listeners, so a person with a raised hand is drawn twice: once in this
    // section and again among listeners.
    val hands = listeners.filter { it in raised.value }
    val presets = BgSoundPlayer.PRESETS
    // One span covering all 4 columns, used for the slider row.
    val whole = SpanAt({ _, _ -> GridItemSpan(4) }, listOf(""))
    // A raised hand is also a listener, so the listeners' keys are told apart from the speakers'.
    val listenerKey = SpacesGridKeyProvider({ "listener:$it" }, listeners)
    val presetKey = PresetItemKey({ "preset:" + it.id }, presets)
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        LazyVerticalGrid(GridCells.Fixed(4), Modifier.fillMaxSize().padding(12.dp)) {
            item(span = { GridItemSpan(4) }) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Live Space", color = Color.White, fontSize = 18.sp)
                    Text("Share", color = ACCENT, modifier = Modifier.clickable(onClick = onShareLink))
                    Text("Leave", color = RED, modifier = Modifier.clickable { engine.leaveSpace() })
                }
            }
            // Speaker ids serve as their own keys. The role check is true for any role other than
            // LISTENER and decides whether self's mute flag is shown.
            items(speakers.size, KeyAt({ it }, speakers), SpanAt({ _, _ -> GridItemSpan(1) }, speakers), ContentTypeAt(NoContentType, speakers)) {
                SpacesGridSpeakerItemContent(speakers, self, role != DLTNCallEngine.SpaceRole.LISTENER, ACCENT, Color.White, PANEL, engine,
                    host, isHost, talking, muted, mutedSet, names)(this, it)
            }
            // Hand items get a null key, so they are keyed by position. promoteTarget is passed in
            // so a tap can open the confirm panel.
            items(hands.size, null, SpanAt({ _, _ -> GridItemSpan(1) }, hands), ContentTypeAt(NoContentType, hands)) {
                SpacesGridRaisedItemContent(hands, self, isHost, ACCENT, Color.White, PANEL, engine, host, raised, names, promoteTarget)(this, it)
            }
            items(listeners.size, { listenerKey(it)!! }, SpacesGridSpanProvider({ _, _ -> GridItemSpan(1) }, listeners),
                SpacesGridContentTypeProvider(SpacesGridNoContentType, listeners)) {
                SpacesGridItemContent(listeners, self, ACCENT, Color.White, PANEL, engine, host, names)(this, it)
            }
            if (isHost) {
                // Moving the slider only changes local state. The volume reaches others only
                // through the preset callback, which sends a preset id with a volume.
                items(1, null, whole) { Slider(volume.value, { volume.value = it }) }
                items(presets.size, { presetKey(it)!! }, PresetItemSpan({ GridItemSpan(2) }, presets), PresetItemContentType(PresetItemNoContentType, presets)) {
                    // The send runs on the engine's scope rather than a composition scope, so it
                    // continues after this screen leaves. Nothing is sent while lkSpace is null.
                    with(PresetGridItem(presets, bgSound, ACCENT, { id, vol -> engine.scope.launch { engine.lkSpace?.sendBgSound(id, vol) } }, volume, Color.White)) { Item(it) }
                }
            }
        }
        promoteTarget.value?.let { id ->
            Column(Modifier.align(Alignment.Center).background(PANEL).padding(16.dp)) {
                Text("Invite ${names.value[id] ?: id.take(8)} to speak?", color = Color.White)
                Row {
                    // The panel closes after the promote call runs; Cancel only closes it.
                    Text("Promote", color = ACCENT, modifier = Modifier.padding(8.dp).clickable { PromoteClick(engine, id)(); promoteTarget.value = null })
                    Text("Cancel", color = MUTED, modifier = Modifier.padding(8.dp).clickable { promoteTarget.value = null })
                }
            }
        }
        // This node's own control: a speaker mutes, a listener raises or lowers a hand.
        Row(Modifier.align(Alignment.BottomStart).padding(24.dp)) {
            // The local muted state is toggled first, so sendMuteState sends the new value.
            if (role != DLTNCallEngine.SpaceRole.LISTENER) Text(if (muted.value) "Unmute" else "Mute", color = ACCENT,
                modifier = Modifier.clickable { toggleMute(engine, muted); engine.lkSpace?.sendMuteState(muted.value) })
            else if (self in raised.value) Text("Lower hand", color = ACCENT,
                modifier = Modifier.clickable { engine.spaceRaised.value -= self; engine.lkSpace?.lowerHand() })
            else Text("Raise hand", color = ACCENT, modifier = Modifier.clickable { engine.spaceRaised.value += self; engine.lkSpace?.raiseHand() })
        }
        Column(Modifier.align(Alignment.BottomEnd).padding(24.dp)) {
            // Reactions stack in list order in the bottom-right corner.
            reactions.value.forEach { Text(it.emoji, fontSize = 32.sp) }
        }
    }
}
