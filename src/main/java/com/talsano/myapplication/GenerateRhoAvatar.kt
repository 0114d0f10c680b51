package com.talsano.myapplication

import android.graphics.Bitmap

import com.talsano.myapplication.lnes16.RhoAvatarGenerator
import com.talsano.myapplication.lnes16.SemanticDelta

/**
 * Generates a facial-mesh avatar from the downloaded seed image [raw]
 * with [RhoAvatarGenerator]. All errors are caught and logged.
 */
internal fun DLTNCallEngine.generateRhoAvatar(raw: Bitmap, mesh: SemanticDelta) {
    try {
        val avatarFile = RhoAvatarGenerator.generateAndSave(context, raw, mesh.points)
        // The name logs as "null" when generateAndSave returns no file.
        emitLog("[RHO] facial-mesh avatar generated → ${avatarFile?.name}")
    } catch (e: Exception) {
        emitLog(">>> [RHO] avatar gen: ${e.message}")
    }
}
