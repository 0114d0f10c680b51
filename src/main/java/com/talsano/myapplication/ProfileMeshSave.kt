/*
 * Saves the given bitmap as a quality-95 JPEG to a fixed file in internal storage and stores that
 * path in the config manager. It then encodes the bitmap into Base64 and passes it to
 * profileAvatarUpdate on the main dispatcher. Any exception is caught and logged from the UI
 * thread.
 */
package com.talsano.myapplication

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Compress + persist a synthesized profile hologram to internal storage, then echo it
 * to the UI on the main thread.
 */
suspend fun MainActivity.profileMeshSave(holo: Bitmap) {
    try {
        val file = File(filesDir, "profile_picture.jpg")
        FileOutputStream(file).use { holo.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        configManager.setProfilePicturePath(file.absolutePath)
        // The bitmap is compressed a second time into memory rather than reading the saved file
        // back.
        val outStream = ByteArrayOutputStream()
        holo.compress(Bitmap.CompressFormat.JPEG, 95, outStream)
        val b64 = Base64.encodeToString(outStream.toByteArray(), Base64.NO_WRAP)
        withContext(Dispatchers.Main) {
            profileAvatarUpdate(b64)
        }
    } catch (e: Exception) {
        runOnUiThread { sendToLog(">>> [PROFILE] mesh save failed: ${e.message}") }
    }
}
