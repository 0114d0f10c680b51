package com.talsano.myapplication

import android.app.NotificationManager
import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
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

    @Test fun reminderGoLiveHostsThroughTheEngineTheFailedJoinReachesThePageAndThePageFollowsTheSpace() = Relay().use { relay ->
        ConfigManager(app).setOutsideBase(relay.url)
        val service = Robolectric.buildService(DLTNForegroundService::class.java).create().get()
        val me = service.messenger.localNodeId()
        SpaceReminderReceiver().onReceive(app, Intent().putExtra("room_id", "SPACE_R1").putExtra("title", "Town hall")
            .putExtra("host_id", me).putExtra("role", "host"))
        val reminder = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val page = AppPage(shadowOf(reminder.actions.single().actionIntent).savedIntent).apply { pageLoaded() }

        assertEquals("host", page.await("onSpaceRoleChanged").getString(0))
        page.awaitLog { "livekit_error" in it }
        page.bridge.loadLiveSpaces()
        val live = JSONObject(page.await("window.onLiveSpacesLoaded").getString(0)).getJSONArray("spaces").getJSONObject(0)
        assertEquals(listOf("SPACE_R1", me, "Town hall"), listOf(live.getString("room"), live.getString("host"), live.getString("title")))

        feed(service.callEngine.lkSpace!!, *texts("space.chat" to """{"sender":"bob","senderName":"Bob","text":"hi"}"""))
        idleUntil { page.calls.any { "onSpaceChatReceived('Bob','hi'," in it } }
        service.onDestroy()
    }

    @Test fun dataEventsReachTheEngineFlowsAndAProfileIsNoReaction() {
        val engine = DLTNCallEngine(app, "me") { null }
        engine._spaceActive.value = true
        val seen = CopyOnWriteArrayList<Any>()
        CoroutineScope(Dispatchers.Unconfined).launch { engine.incomingReaction.collect { seen += it } }
        CoroutineScope(Dispatchers.Unconfined).launch { engine.spaceChat.collect { seen += it.first + ":" + it.second } }
        feed(engine.lkSpace!!, *texts(
            "space.hand" to "bob", "space.chat" to """{"sender":"bob","senderName":"Bob","text":"hi"}""",
            "space.profile" to """{"node_id":"bob","avatar":"AAAA"}""", "reaction" to "🔥",
            "space.name" to """{"node_id":"bob","label":"Bobby"}""", "space.host_changed" to "carol", "space.ended" to "end"))
        assertEquals(listOf("Bob:hi", "🔥"), seen)
        assertEquals(listOf(setOf("bob"), mapOf("bob" to "Bobby"), "carol", false),
            listOf(engine.spaceRaised.value, engine.spaceNames.value, engine.spaceHost.value, engine.spaceActive.value))
    }
}
