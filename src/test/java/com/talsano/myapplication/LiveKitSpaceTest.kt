/*
 * Checks how the call engine and its LiveKit manager handle spaces without a real LiveKit
 * connection. Data events go through feed from MeshKit, which emits them over a Room built without
 * its constructor. The tests then read the engine's state flows and fields. The first test follows
 * a reminder notification's action to a page that hosts the space, with a relay running. The other
 * tests build a DLTNCallEngine directly and mark the space active by hand.
 */
package com.talsano.myapplication

import android.app.NotificationManager
import android.content.Intent
import io.livekit.android.room.SignalClient
import io.livekit.android.room.participant.RemoteParticipant
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import livekit.LivekitModels
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveKitSpaceTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Data events with text payloads, for [feed]. */
    private fun texts(vararg events: Pair<String, String>) = events.map { (topic, text) -> topic to text.toByteArray() }.toTypedArray()

    /**
     * The relay runs for the whole test and is closed by use after the service is destroyed.
     */
    @Test fun reminderGoLiveHostsThroughTheEngineTheFailedJoinReachesThePageAndThePageFollowsTheSpace() = Relay().use { relay ->
        ConfigManager(app).setOutsideBase(relay.url)
        val service = Robolectric.buildService(DLTNForegroundService::class.java).create().get()
        val me = service.messenger.localNodeId()
        // A reminder that names this node as host with the host role posts one notification whose
        // single action opens the page.
        SpaceReminderReceiver().onReceive(app, Intent().putExtra("room_id", "SPACE_R1").putExtra("title", "Town hall")
            .putExtra("host_id", me).putExtra("role", "host"))
        // single() fails if the reminder posted no notification or more than one.
        val reminder = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The action's pending intent is unwrapped to the intent it would start, and the page is
        // built from it as if opened from that notification.
        val page = AppPage(shadowOf(reminder.actions.single().actionIntent).savedIntent).apply { pageLoaded() }

        assertEquals("host", page.await("onSpaceRoleChanged").getString(0))
        // The LiveKit join fails here, and the test requires that failure to reach the page log as
        // a livekit_error line.
        page.awaitLog { "livekit_error" in it }
        page.bridge.loadLiveSpaces()
        val live = JSONObject(page.await("window.onLiveSpacesLoaded").getString(0)).getJSONArray("spaces").getJSONObject(0)
        // Even though the join failed, the space is listed as live, with this node as host and the
        // reminder's title.
        assertEquals(listOf("SPACE_R1", me, "Town hall"), listOf(live.getString("room"), live.getString("host"), live.getString("title")))

        // Feeds a chat event to the running service's LiveKit manager; the text contains a real
        // line break.
        feed(service.callEngine.lkSpace!!, *texts("space.chat" to """{"sender":"bob","senderName":"Bob","text":"hi\nthere"}"""))
        idleUntil { page.calls.any { "onSpaceChatReceived('Bob','hi\\nthere'," in it } } // the line break stays inside the JS string
        // The service is destroyed inside use, before the relay closes.
        service.onDestroy()
    }

    @Test fun dataEventsReachTheEngineFlowsAndAProfileIsNoReaction() {
        // The engine is given a lambda that returns no mesh.
        val engine = DLTNCallEngine(app, "me") { null }
        // The space is marked active directly instead of being joined.
        engine._spaceActive.value = true
        val seen = CopyOnWriteArrayList<Any>()
        // Both collectors start before feed, and because they are unconfined they run on the
        // emitting thread, so seen is filled in emission order.
        CoroutineScope(Dispatchers.Unconfined).launch { engine.incomingReaction.collect { seen += it } }
        CoroutineScope(Dispatchers.Unconfined).launch { engine.spaceChat.collect { seen += it.first + ":" + it.second } }
        feed(engine.lkSpace!!, *texts(
            "space.hand" to "bob", "space.chat" to """{"sender":"bob","senderName":"Bob","text":"hi"}""",
            "space.profile" to """{"node_id":"bob","avatar":"AAAA"}""", "reaction" to "🔥",
            "space.name" to """{"node_id":"bob","label":"Bobby"}"""))
        // Only the chat line, as sender name and text, and the reaction reach these collectors.
        // The hand, profile and name events do not, and the profile in particular produces no
        // reaction.
        assertEquals(listOf("Bob:hi", "🔥"), seen)
        // The raised hand and the name label end up in their state flows, keyed by node id.
        assertEquals(listOf(setOf("bob"), mapOf("bob" to "Bobby")), listOf(engine.spaceRaised.value, engine.spaceNames.value))
    }

    /** A participant whose token gave it [role]. */
    private fun participant(id: String, role: String) = RemoteParticipant(LivekitModels.ParticipantInfo.newBuilder().setSid("PA_$id")
        .setIdentity(id).setMetadata("""{"role":"$role"}""").build(), bare(SignalClient::class.java), Dispatchers.IO, Dispatchers.Default)

    @Test fun speakerRightsMutesHandOffAndEndComeFromTheHostAlone() {
        val engine = DLTNCallEngine(app, "me") { null }
        engine._spaceActive.value = true
        // Setting the local identity to me makes events that name me apply to this engine.
        val lk = engine.lkSpace!!.apply { spaceIdentity = "me" }
        val bob = participant("bob", "speaker")
        // These events may come only from the host: promote bob, make me cohost, force-mute me,
        // hand the host role to carol, and end the space.
        val hostOnly = texts("space.promote" to "bob", "space.cohost" to """{"identity":"me"}""", "space.forcemute" to "me",
            "space.host_changed" to "carol", "space.ended" to "end")
        // Sent by bob, a speaker, every event is ignored: there are no speakers, me is not muted,
        // there is no host and the space stays active.
        feed(lk, *hostOnly, from = bob)
        assertEquals(listOf(emptySet<String>(), false, null, true), listOf(lk.speakerIds.toSet(), engine.muted, engine.spaceHost.value, engine.spaceActive.value))
        // The same events from a host-role participant all apply, and me becomes a speaker as
        // cohost.
        feed(lk, *hostOnly, from = participant("host", "host"))
        assertEquals(listOf(setOf("bob", "me"), true, "carol", false), listOf(lk.speakerIds.toSet(), engine.muted, engine.spaceHost.value, engine.spaceActive.value))
        feed(lk, *texts("space.demote" to "bob"), from = bob) // a speaker steps down by itself
        // Only bob is removed, so me stays a speaker.
        assertEquals(setOf("me"), lk.speakerIds.toSet())
    }

    @Test fun aMutedSpeakerIsNotTranscribedUntilUnmuted() {
        val lk = DLTNCallEngine(app, "me") { null }.lkSpace!!
        // transcriptActive is private, so it is read through reflection.
        val transcribing = lk.field("transcriptActive")
        // Publishing is allowed so that transcription can start.
        lk.canPublishNow = true
        lk.startTranscription()
        // Muting pauses transcription, and unmuting resumes it without another startTranscription
        // call.
        lk.setMuted(true)
        assertEquals(false, transcribing.getBoolean(lk))
        lk.setMuted(false)
        assertEquals(true, transcribing.getBoolean(lk))
        lk.stopTranscription()
    }
}
