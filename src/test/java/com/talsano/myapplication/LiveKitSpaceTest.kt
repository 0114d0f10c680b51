package com.talsano.myapplication

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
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

    private fun idleUntil(check: () -> Boolean) = eventually { shadowOf(Looper.getMainLooper()).idle(); check() }

    /** Feeds data events to the manager's collector, as LiveKit would, over a Room without LiveKit's native engine. */
    private fun feed(lk: LiveKitCallManager, vararg events: Pair<String, String>) {
        val room = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
            .let { it.javaClass.getMethod("allocateInstance", Class::class.java).invoke(it, Room::class.java) as Room }
        val job = CoroutineScope(Dispatchers.IO).launch {
            events.forEach { (topic, text) -> RoomEventCollector(lk, room).emit(RoomEvent.DataReceived(room, text.toByteArray(), null, topic)) }
        }
        idleUntil { job.isCompleted }
    }

    @Test fun reminderGoLiveHostsThroughTheEngineTheFailedJoinReachesThePageAndThePageFollowsTheSpace() = Relay().use { relay ->
        ConfigManager(app).setOutsideBase(relay.url)
        val service = Robolectric.buildService(DLTNForegroundService::class.java).create().get()
        val me = service.messenger.localNodeId()
        SpaceReminderReceiver().onReceive(app, Intent().putExtra("room_id", "SPACE_R1").putExtra("title", "Town hall")
            .putExtra("host_id", me).putExtra("role", "host"))
        val reminder = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val page = AppPage(shadowOf(reminder.actions.single().actionIntent).savedIntent).apply { pageLoaded() }

        assertEquals("host", page.await("onSpaceRoleChanged").getString(0))
        while ("livekit_error" !in page.await("onLog").getString(0)) Unit
        page.bridge.loadLiveSpaces()
        val live = JSONObject(page.await("window.onLiveSpacesLoaded").getString(0)).getJSONArray("spaces").getJSONObject(0)
        assertEquals(listOf("SPACE_R1", me, "Town hall"), listOf(live.getString("room"), live.getString("host"), live.getString("title")))

        feed(service.callEngine.lkSpace!!, "space.chat" to """{"sender":"bob","senderName":"Bob","text":"hi"}""")
        idleUntil { page.calls.any { "onSpaceChatReceived('Bob','hi'," in it } }
        service.onDestroy()
    }

    @Test fun dataEventsReachTheEngineFlowsAndAProfileIsNoReaction() {
        val engine = DLTNCallEngine(app, "me") { null }
        engine._spaceActive.value = true
        val seen = CopyOnWriteArrayList<Any>()
        CoroutineScope(Dispatchers.Unconfined).launch { engine.incomingReaction.collect { seen += it } }
        CoroutineScope(Dispatchers.Unconfined).launch { engine.spaceChat.collect { seen += it.first + ":" + it.second } }
        feed(engine.lkSpace!!,
            "space.hand" to "bob", "space.chat" to """{"sender":"bob","senderName":"Bob","text":"hi"}""",
            "space.profile" to """{"node_id":"bob","avatar":"AAAA"}""", "reaction" to "🔥",
            "space.name" to """{"node_id":"bob","label":"Bobby"}""", "space.host_changed" to "carol", "space.ended" to "end")
        assertEquals(listOf("Bob:hi", "🔥"), seen)
        assertEquals(listOf(setOf("bob"), mapOf("bob" to "Bobby"), "carol", false),
            listOf(engine.spaceRaised.value, engine.spaceNames.value, engine.spaceHost.value, engine.spaceActive.value))
    }
}
