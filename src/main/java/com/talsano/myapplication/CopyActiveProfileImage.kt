/*
 * Makes gallery image number index the active profile picture: it overwrites the fixed profile
 * file with that image, stores its path and the index, then sends JavaScript the image and the
 * rebuilt gallery.
 */
package com.talsano.myapplication

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun copyActiveProfileImage(activity: MainActivity, index: Int) {
    // A missing source file makes copyTo throw, so nothing is stored or sent.
    try {
        val src = java.io.File(activity.filesDir, "profile_pic_${index}.jpg"); val dst = java.io.File(activity.filesDir, "profile_picture.jpg")
        src.copyTo(dst, overwrite = true); activity.configManager.setProfilePicturePath(dst.absolutePath)
        // Removal reads the stored choice.
        activity.configManager.setProfileActiveIndex(index)
        val b64 = android.util.Base64.encodeToString(src.readBytes(), android.util.Base64.NO_WRAP)
        withContext(Dispatchers.Main) { activity.callJs("onProfilePictureUpdated", b64); activity.callJs("onProfileGalleryUpdated", activity.buildProfileGalleryJson(), index.toString()) }
    } catch (e: Exception) { activity.sendToLog(">>> [ERROR] setActiveProfileImage failed: ${e.message}") }
}
