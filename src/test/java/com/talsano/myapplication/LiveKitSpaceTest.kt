package com.talsano.myapplication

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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LiveKitSpaceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val seen = CopyOnWriteArrayList<String>()

    private fun manager() = LiveKitCallManager(app, onConnected = {}, onDisconnected = {}, onRemoteVideoTrack = {},
        onError = { seen += "error:$it" }, onReaction = { seen += "reaction:$it" }, emitLog = {},
        onHandRaised = { seen += "hand:$it" }, onHostChanged = { seen += "host:$it" }, onSpaceEnded = { seen += "ended" },
        onChatReceived = { from, name, text -> seen += "chat:$from/$name/$text" })

    private fun idleUntil(check: () -> Boolean) = eventually { shadowOf(Looper.getMainLooper()).idle(); check() }

    @Test fun hostJoinAsksForItsTokenOpensTheSpaceAndFailsAtTheMediaAsLivekitError() = Relay().use { relay ->
        ConfigManager(app).setOutsideBase(relay.url)
        val lk = manager().apply { spaceTitle = "Town hall" }
        lk.joinCall("SPACE_R1", "alice", withVideo = false, publish = true, asHost = true)
        idleUntil { seen.isNotEmpty() }
        assertEquals(listOf("error:livekit_error"), seen)

        val page = AppPage()
        page.bridge.loadLiveSpaces()
        val live = JSONObject(page.await("window.onLiveSpacesLoaded").getString(0)).getJSONArray("spaces").getJSONObject(0)
        assertEquals(listOf("SPACE_R1", "alice", "Town hall"), listOf(live.getString("room"), live.getString("host"), live.getString("title")))
    }

    @Test fun dataEventsReachTheirCallbacksAndAProfileIsNoReaction() {
        val lk = manager()
        // A Room without LiveKit's native engine: the collector reads only the events' data.
        val room = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
            .let { it.javaClass.getMethod("allocateInstance", Class::class.java).invoke(it, Room::class.java) as Room }
        val events = listOf(
            "space.hand" to "bob", "space.chat" to """{"sender":"bob","senderName":"Bob","text":"hi"}""",
            "space.profile" to """{"node_id":"bob","avatar":"AAAA"}""", "reaction" to "🔥",
            "space.host_changed" to "carol", "space.ended" to "end",
        ).map { (topic, text) -> RoomEvent.DataReceived(room, text.toByteArray(), null, topic) }
        val job = CoroutineScope(Dispatchers.IO).launch { events.forEach { RoomEventCollector(lk, room).emit(it) } }
        idleUntil { job.isCompleted }
        assertEquals(listOf("hand:bob", "chat:bob/Bob/hi", "reaction:🔥", "host:carol", "ended"), seen)
    }
}
