package com.talsano.myapplication

import android.util.Base64
import java.io.File
import org.json.JSONArray

/** The profile gallery for the page: each `profile_pic_<slot>.jpg` as base64, in slot order. */
fun MainActivity.buildProfileGalleryJson(): String =
    JSONArray((0 until configManager.getProfileGallerySize()).map { slot ->
        Base64.encodeToString(File(filesDir, "profile_pic_$slot.jpg").readBytes(), Base64.NO_WRAP)
    }).toString()

/** Adds [base64Jpeg] to the gallery as its next slot, which becomes the profile picture. */
internal fun MainActivity.addProfileGalleryImage(base64Jpeg: String) {
    val slot = configManager.getProfileGallerySize()
    val bytes = Base64.decode(base64Jpeg, Base64.DEFAULT)
    File(filesDir, "profile_pic_$slot.jpg").writeBytes(bytes)
    val picture = File(filesDir, "profile_picture.jpg").apply { writeBytes(bytes) }
    configManager.setProfileGallerySize(slot + 1)
    configManager.setProfileActiveIndex(slot)
    configManager.setProfilePicturePath(picture.absolutePath)
    profileIdentityUpdate(base64Jpeg, buildProfileGalleryJson(), slot)
}
