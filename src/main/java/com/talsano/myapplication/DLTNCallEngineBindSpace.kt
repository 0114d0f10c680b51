package com.talsano.myapplication

import android.util.Base64
import java.io.File
import kotlinx.coroutines.delay
import org.json.JSONObject

/** Sends the local speaker's name, role and avatar to the space after a
 *  short delay. */
internal suspend fun bindSpaceProfile(engine: DLTNCallEngine, myNodeId: String, asHost: Boolean) {
        // Waits 1500 ms, then rechecks because the space may have ended during the delay.
        delay(1500)
        if (!engine._spaceActive.value) return   // space no longer active
        val cfg = ConfigManager(engine.context)
        val myName = cfg.bestDisplayName()
        engine.updateSpaceName(myNodeId, myName)
        engine.lkSpace?.myDisplayName = myName
        engine.lkSpace?.mySpaceRole = if (asHost) "host" else "speaker"
        // Name label.
        val label = JSONObject().put("node_id", myNodeId).put("label", myName).toString()
        engine.lkSpace?.sendDataMessage(label, "space.name")
        // Profile blob, with the avatar when the picture is small enough.
        val profile = try {
            val path = cfg.getProfilePicturePath()
            val file = if (!path.isNullOrBlank()) File(path) else null
            // A missing file or one of 200,000 bytes or more leaves the avatar out; the blob still
            // goes without profileImage.
            val avatar = if (file != null && file.exists() && file.length() < 200_000L)
                Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
            else null
            val blob = JSONObject()
                .put("identity", myNodeId)
                .put("displayName", myName)
                .put("role", if (asHost) "host" else if (engine.isCoHost) "co-host" else "speaker")
            if (avatar != null) blob.put("profileImage", "data:image/jpeg;base64,$avatar")
            blob.toString()
        } catch (_: Exception) { null }
        if (profile != null) engine.lkSpace?.sendDataMessage(profile, "space.profile")
    }
