package com.talsano.myapplication

import android.content.Context
import java.io.File
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// =====================================================================
//                === STORAGE PING EXECUTOR ===
// =====================================================================

suspend fun executeStoragePing(opParams: JSONObject, appContext: Context): ByteArray = withContext(Dispatchers.IO) {
    val shardId = opParams.optString("shard_id", "")
    val challengeNonce = opParams.optString("challenge_nonce", "")

    // Missing parameters return an error payload instead of throwing, so the caller always
    // receives bytes.
    if (shardId.isEmpty() || challengeNonce.isEmpty()) {
        return@withContext "STORAGE_ERROR:MISSING_PARAMETERS".toByteArray(StandardCharsets.UTF_8)
    }

    try {
        // Resolve the vault directory
        val storageDir = File(appContext.filesDir, "exergy_shards")
        val shardFile = File(storageDir, shardId)

        // Shard ids that resolve outside the vault directory are treated as missing
        if (shardFile.canonicalFile.parentFile != storageDir.canonicalFile || !shardFile.exists() || !shardFile.isFile) {
            // If the file is missing, the node fails the storage proof
            return@withContext "STORAGE_ERROR:SHARD_NOT_FOUND".toByteArray(StandardCharsets.UTF_8)
        }

        // hash = SHA256( Nonce + Shard_Data )
        val digest = MessageDigest.getInstance("SHA-256")
        
        // Feed the challenge nonce first
        digest.update(challengeNonce.toByteArray(StandardCharsets.UTF_8))

        // Stream the shard from disk through the hasher with a single 8KB buffer
        shardFile.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var bytesRead: Int
            // read returns -1 only at end of stream. Only the first bytesRead bytes are hashed
            // because the final read may fill the buffer partially.
            while (input.read(buffer).also { bytesRead = it } != -1) {
                digest.update(buffer, 0, bytesRead)
            }
        }

        // Finalize the Hash
        val hashHex = digest.digest().joinToString("") { "%02X".format(it) }
        
        // Return the proof
        return@withContext "SHARD_VERIFIED:$hashHex".toByteArray(StandardCharsets.UTF_8)

    } catch (e: Exception) {
        // Every failure becomes a payload. A null message yields "STORAGE_ERROR:null".
        return@withContext "STORAGE_ERROR:${e.message}".toByteArray(StandardCharsets.UTF_8)
    }
}
