/*
 * Drives group chat end to end, with the app as node A and two relay-connected nodes B and C set
 * up by AppAndTwoNodes. Each test calls the page's bridge and waits for the page callback with
 * page.await. It then polls each node's stored group meta with eventually until the change has
 * crossed the relay. Meta is JSON read from GroupRooms for a given context, so A reads through app
 * while B and C read their own name-prefixed preference files. Some tests write meta directly with
 * GroupRooms.write to set up states the bridge would not produce.
 */
package com.talsano.myapplication

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GroupChatTest : AppAndTwoNodes() {

    /**
     * Reads A's own copy of a room's meta; B and C use MeshNode.meta, which reads their separate
     * preference files.
     */
    private fun meta(rid: String) = GroupRooms.read(app, rid)
    /**
     * Pulls a string list such as members or admins out of a meta object; assertions compare it
     * either as an ordered list or by membership.
     */
    private fun list(meta: JSONObject, key: String) = GroupRooms.list(meta, key)

    /** A creates group "Crew" with [members]; returns its room id once every member holds it. */
    private fun group(vararg members: MeshNode): String {
        page.bridge.createGroupChat(JSONObject().put("name", "Crew").put("members", JSONArray(members.map { it.id })).toString())
        val rid = page.await("onGroupChatCreated").getString(0)
        // Waiting until every member holds the meta keeps later steps from racing the create
        // notice across the relay.
        members.forEach { m -> eventually { m.meta(rid).has("members") } }
        return rid
    }

    @Test fun createPromoteAndLeaveFollowOnEveryNode() {
        page.bridge.createGroupChat(JSONObject().put("name", "Crew").put("members", JSONArray(listOf(b.id, c.id))).toString())
        val created = page.await("onGroupChatCreated")
        val rid = created.getString(0)
        // Room ids are GRP_CHAT_ followed by exactly eight uppercase hex digits.
        assertTrue(rid.matches(Regex("GRP_CHAT_[0-9A-F]{8}")))
        // The second callback argument is a JSON array of members. Comparing it as a set allows
        // any order, but it must include creator A alongside B and C.
        assertEquals(setOf(a, b.id, c.id), JSONArray(created.getString(1)).let { j -> (0 until j.length()).map { j.getString(it) }.toSet() })
        // Only the creator is admin at first, and A's meta already holds this when the callback
        // arrives.
        assertEquals(listOf(a), list(meta(rid), "admins"))
        // B must have the name and C any meta before B's admin list is compared.
        eventually { b.meta(rid).optString("name") == "Crew" && c.meta(rid).has("members") }
        assertEquals(listOf(a), list(b.meta(rid), "admins"))

        // The callback reports the room, the node and the flag, with the flag as the string true.
        page.bridge.setGroupAdmin(rid, true, b.id)
        assertEquals(listOf(rid, b.id, "true"), page.await("onGroupAdminSet").let { listOf(it.getString(0), it.getString(1), it.getString(2)) })
        // The promotion must reach C as well as B, the node it names.
        eventually { b.id in list(b.meta(rid), "admins") && b.id in list(c.meta(rid), "admins") }

        // B leaves, as leaveGroup does on B: a member_left notice to the others.
        runBlocking { b.messenger.sendGroupMessage(rid, JSONObject().put("type", "sys").put("action", "member_left").put("nodeId", b.id).toString(), listOf(a, c.id)) }
        // A handles the notice by removing B, and the removed node id is the callback's second
        // argument.
        assertEquals(b.id, page.await("onGroupMemberRemoved").getString(1))
        // Leaving clears B from admins as well as members, so no admin right outlives membership.
        eventually { b.id !in list(meta(rid), "members") && b.id !in list(meta(rid), "admins") }
        // C also drops B, because the notice went to both A and C.
        eventually { b.id !in list(c.meta(rid), "members") }
    }

    @Test fun createFailsWhenTheRelayIsUnreachable() {
        // Closing the relay and pointing A's mesh at a loopback URL where the test expects no
        // answer makes the create request fail.
        relay.close()
        service.globalMesh!!.stop()
        service.globalMesh = GlobalMeshService("http://127.0.0.1:9", a, {})
        page.bridge.createGroupChat(JSONArray(listOf(b.id)).toString())
        val failed = page.await("onGroupSendFailed")
        // The failure text starts with this prefix; the first argument is not checked.
        assertTrue(failed.getString(1).startsWith("Could not create group"))
        // The stored rooms map stays at its empty default, so a failed create leaves no local
        // group behind.
        assertEquals("{}", app.getSharedPreferences("group_rooms", 0).getString("rooms", "{}"))
    }

    @Test fun addedMemberGetsTheGroupAndTheOthersAreTold() {
        // The group holds A and B only; C is added afterwards.
        val rid = group(b)
        page.bridge.addGroupMember(rid, c.id)
        assertEquals(c.id, page.await("onGroupMemberAdded").getString(1))
        // C receives the full meta, including the name, not just a membership notice.
        eventually { c.meta(rid).optString("name") == "Crew" }
        // B, an existing member, is told about the addition.
        eventually { c.id in list(b.meta(rid), "members") }
        // A's own meta is already updated when the callback fires, so no polling is needed here.
        assertTrue(c.id in list(meta(rid), "members"))
    }

    @Test fun removedMemberLeavesMembersAndAdmins() {
        val rid = group(b, c)
        // C is made admin first so the removal can be shown to clear the admin list too.
        page.bridge.setGroupAdmin(rid, true, c.id)
        page.await("onGroupAdminSet")
        page.bridge.removeGroupMember(rid, c.id)
        assertEquals(c.id, page.await("onGroupMemberRemoved").getString(1))
        // This is checked straight after the callback, because A updates its own meta before
        // reporting.
        assertFalse(c.id in list(meta(rid), "members") || c.id in list(meta(rid), "admins"))
        eventually { c.id !in list(b.meta(rid), "members") }
    }

    @Test fun privacyAndRenameReachTheMembers() {
        val rid = group(b)
        page.bridge.setGroupPrivacy(rid, true)
        assertEquals("true", page.await("onGroupPrivacySet").getString(1))
        page.bridge.renameGroup(rid, "Night shift")
        assertEquals("Night shift", page.await("onGroupRenamed").getString(1))
        // B's copy must show both the privacy flag and the new name; one poll covers them arriving
        // in either order.
        eventually { b.meta(rid).optBoolean("isPrivate") && b.meta(rid).optString("name") == "Night shift" }
    }

    @Test fun leavingAndDeletingRemoveTheGroupHere() {
        val left = group(b)
        page.bridge.leaveGroup(left)
        assertEquals(left, page.await("onGroupLeft").getString(0))
        // Leaving drops A's own meta, so it no longer has a members key.
        assertFalse(meta(left).has("members"))
        // B removes A from its member list when it gets the leave notice.
        eventually { a !in list(b.meta(left), "members") }

        val deleted = group(b)
        page.bridge.deleteGroup(deleted)
        assertEquals(deleted, page.await("onGroupDeleted").getString(0))
        assertFalse(meta(deleted).has("members"))
        // Deleting removes the group from B's storage too, whereas leaving only takes A out of B's
        // member list.
        eventually { !b.meta(deleted).has("members") }
    }

    @Test fun groupMessageReachesTheOthersButNotTheSender() {
        val rid = group(b, c)
        // A is appended to its own stored member list so the send meets A among the recipients it
        // must skip.
        meta(rid).let { it.put("members", JSONArray(list(it, "members") + a)); GroupRooms.write(app, rid, it) }
        page.bridge.sendGroupMessage(rid, "all hands")
        assertEquals(rid, page.await("onGroupMessageSent").getString(0))
        // B and C each get exactly one unread message.
        eventually { runBlocking { b.messenger.getUnreadCount() == 1 && c.messenger.getUnreadCount() == 1 } }
        // The sender stores nothing unread for its own message.
        assertEquals(0, runBlocking { service.messenger.getUnreadCount() })

        val alone = group(b)
        // With A as the only member there is no one to send to, so the send fails and the failure
        // callback names the room.
        GroupRooms.write(app, alone, meta(alone).put("members", JSONArray(listOf(a))))
        page.bridge.sendGroupMessage(alone, "anyone?")
        assertEquals(alone, page.await("onGroupSendFailed").getString(0))
    }

    @Test fun memberIsRegisteredWithTheRelay() {
        // Registers node-x in a room on the relay without creating the group first.
        page.bridge.joinGroupMember("GRP_CHAT_0000BEEF", "node-x")
        eventually {
            (java.net.URL("${relay.url}/v1/groups/join").openConnection() as java.net.HttpURLConnection).run {
                requestMethod = "POST"; doOutput = true
                outputStream.use { it.write("""{"room_id":"GRP_CHAT_0000BEEF","node_id":"node-y"}""".toByteArray()) }
                "node-x" in inputStream.reader().readText()
            }
        }
    }

    @Test fun pickedGroupImageGoesToTheGroupThenToMessages() {
        // A two-byte file is the image that the picker returns.
        val file = File(app.cacheDir, "g.jpg").apply { writeBytes(byteArrayOf(9, 9)) }
        // Asks the bridge to pick an image and runs the main looper so the picker activity starts.
        // It then answers that request with the file's URI as a successful result.
        fun pick(forGroup: Boolean) {
            page.bridge.pickImage(forGroup)
            shadowOf(Looper.getMainLooper()).idle()
            val request = shadowOf(page.activity).nextStartedActivityForResult
            shadowOf(page.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        pick(true)
        // The group flag sends the result to the group image callback, and the file's bytes arrive
        // encoded as this string.
        assertEquals("CQk=", page.await("onGroupImageReady").getString(0))
        // Passing the encoded image to groupImageReady makes the activity forward it as a message
        // image, which the next callback checks.
        runBlocking { page.activity.groupImageReady("CQk=") }
        assertEquals("CQk=", page.await("onMessageImageReady").getString(0))
    }

    @Test fun adminRulesAndFailedSendsKeepTheMeta() {
        val rid = group(b)
        // Promoting B twice must still list B only once.
        repeat(2) { page.bridge.setGroupAdmin(rid, true, b.id); page.await("onGroupAdminSet") }
        assertEquals(listOf(a, b.id), list(meta(rid), "admins"))
        // A duplicate B entry is written directly to check that demotion removes every copy.
        GroupRooms.write(app, rid, meta(rid).put("admins", JSONArray(listOf(a, b.id, b.id))))
        page.bridge.setGroupAdmin(rid, false, b.id)
        page.await("onGroupAdminSet")
        // Demotion leaves only the creator.
        assertEquals(listOf(a), list(meta(rid), "admins"))

        b.close()  // B is gone: the rename is not delivered, the meta keeps it
        // The rename still produces its callback and is kept in A's meta even though no member
        // receives it.
        page.bridge.renameGroup(rid, "Solo")
        page.await("onGroupRenamed")
        assertEquals("Solo", meta(rid).getString("name"))
    }
}
