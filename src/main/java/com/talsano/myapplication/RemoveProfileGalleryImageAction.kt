/*
 * Deletes one profile gallery image and renames the later files down so the slots stay numbered
 * from zero. It then stores the new size and active index, refreshes the profile picture, and
 * pushes the new state to the JavaScript side on the main thread. Any exception is logged and
 * skips the remaining steps.
 */
package com.talsano.myapplication

import android.util.Base64

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.removeProfileGalleryImageAction(activity: MainActivity, index: Int, size: Int) {
    try {
        File(activity.filesDir, "profile_pic_$index.jpg").delete()
        // Each later file moves down one slot: removing index 1 from size 4 renames 2 to 1 and 3
        // to 2.
        for (i in index until size - 1) {
            val src = File(activity.filesDir, "profile_pic_${i + 1}.jpg")
            val dst = File(activity.filesDir, "profile_pic_$i.jpg")
            src.renameTo(dst)
        }

        val newSize = size - 1
        activity.configManager.setProfileGallerySize(newSize)

        val activeIndex = activity.configManager.getProfileActiveIndex()
        // An active slot after the removed one moves down with its file; otherwise only an index
        // past the new end is clamped: active 3 with newSize 3 becomes 2, and newSize 0 gives 0.
        val newActiveIndex = if (activeIndex > index) activeIndex - 1 else if (activeIndex >= newSize) maxOf(0, newSize - 1) else activeIndex
        activity.configManager.setProfileActiveIndex(newActiveIndex)

        // If images remain, the active one is copied to profile_picture.jpg and sent as Base64. If
        // none remain, the stored path is cleared and the gallery is reported empty with active
        // index -1.
        if (newSize > 0) {
            val activeFile = File(activity.filesDir, "profile_pic_$newActiveIndex.jpg")
            val picFile = File(activity.filesDir, "profile_picture.jpg")
            activeFile.copyTo(picFile, overwrite = true)
            activity.configManager.setProfilePicturePath(picFile.absolutePath)
            val b64 = Base64.encodeToString(activeFile.readBytes(), Base64.NO_WRAP)
            withContext(Dispatchers.Main) {
                activity.callJs("onProfilePictureUpdated", b64)
                activity.callJs("onProfileGalleryUpdated", activity.buildProfileGalleryJson(), newActiveIndex.toString())
            }
        } else {
            activity.configManager.setProfilePicturePath("")
            withContext(Dispatchers.Main) {
                activity.callJs("onProfilePictureUpdated", "")
                activity.callJs("onProfileGalleryUpdated", "[]", "-1")
            }
        }
    } catch (e: Exception) {
        activity.sendToLog(">>> [ERROR] removeProfileGalleryImage failed: ${e.message}")
    }
}
