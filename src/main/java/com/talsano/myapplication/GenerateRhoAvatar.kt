package com.talsano.myapplication

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.talsano.myapplication.lnes16.RhoAvatarGenerator
import com.talsano.myapplication.lnes16.SemanticDelta

import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads the image at [imageUrl] and generates a facial-mesh avatar from it
 * with [RhoAvatarGenerator]. All errors are caught and logged.
 */
internal suspend fun DLTNCallEngine.generateRhoAvatar(imageUrl: String, mesh: SemanticDelta) {
    try {
        val connection = URL(ConfigManager(context).outsideUrl(imageUrl)).openConnection() as HttpURLConnection
        // These bound the download at 10 s to connect and 15 s per read.
        connection.connectTimeout = 10_000
        connection.readTimeout = 15_000
        // If the data can't be decoded, this is null, and no avatar is made or logged.
        val raw: Bitmap? = BitmapFactory.decodeStream(connection.inputStream)
        connection.disconnect()

        if (raw != null) {
            val avatarFile = RhoAvatarGenerator.generateAndSave(context, raw, mesh.points)
            // The name logs as "null" when generateAndSave returns no file.
            emitLog("[RHO] facial-mesh avatar generated → ${avatarFile?.name}")
        }
    } catch (e: Exception) {
        emitLog(">>> [RHO] avatar gen: ${e.message}")
    }
}
