package com.talsano.myapplication.lnes16

import android.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Uploads a Rho seed JPEG via a presigned PUT URL.
 *
 * ■ PROTOCOL
 *   1. Client calls [requestPresignedUrl] → the Apex node returns an
 *      upload URL and a public URL
 *   2. Client PUTs the JPEG bytes directly to the upload URL
 *   3. On success, [upload] returns the public URL
 *
 * If the presign endpoint answers 404, [requestPresignedUrl] returns null
 * and [upload] reports [UploadResult.NotReady].
 * Each URL goes through [outside] (ConfigManager.outsideUrl) before it is called.
 */
class S3Uploader(private val apexBaseUrl: String, private val outside: (String) -> String) {

    /**
     * execute() is synchronous, so each upload blocks its caller for up to these limits per call.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(30,   TimeUnit.SECONDS)
        .readTimeout(10,    TimeUnit.SECONDS)
        .build()

    // ── public API ────────────────────────────────────────────────────────

    /**
     * Upload [jpegBytes] for [nodeId] / [sessionId].
     *
     * @return [UploadResult.Success] with the public URL on success,
     *         [UploadResult.NotReady] when the presign endpoint is not
     *         found, or [UploadResult.Failure] on I/O errors and on a presign answer
     *         without its URLs.
     */
    fun upload(
        nodeId:    String,
        sessionId: String,
        jpegBytes: ByteArray,
    ): UploadResult = try {
        // A null here means the presign endpoint answered 404. upload then ends with NotReady and
        // no PUT is sent.
        val presignResp = requestPresignedUrl(nodeId, sessionId)
            ?: return UploadResult.NotReady   // endpoint not found

        // putToS3 throws IOException on a non-2xx response, so Success below is reached only after
        // the PUT was accepted.
        putToS3(presignResp.uploadUrl, jpegBytes)
        Log.i(TAG, "[RHO] seed uploaded ${jpegBytes.size}B → ${presignResp.publicUrl}")
        UploadResult.Success(presignResp.publicUrl)

    } catch (e: IOException) {
        Log.w(TAG, "[RHO] upload failed: ${e.message}")
        UploadResult.Failure(e.message ?: "io error")
    } catch (e: JSONException) {
        Log.w(TAG, "[RHO] upload failed: ${e.message}")
        UploadResult.Failure(e.message ?: "bad presign answer")
    }

    // ── private ───────────────────────────────────────────────────────────

    private fun requestPresignedUrl(
        nodeId:    String,
        sessionId: String,
    ): PresignResponse? {
        val body = JSONObject().apply {
            put("node_id",    nodeId)
            put("session_id", sessionId)
        }.toString()

        val req = Request.Builder()
            .url(outside("$apexBaseUrl/api/v1/rho/presign"))
            .post(body.toRequestBody("application/json".toMediaType()))
            .build()

        // use closes the response on every path, including the early null return and the thrown
        // IOExceptions.
        http.newCall(req).execute().use { resp ->
            if (resp.code == 404) {
                Log.w(TAG, "[RHO] /rho/presign not found — endpoint pending deployment")
                return null
            }
            if (!resp.isSuccessful) throw IOException("presign ${resp.code}")
            // A missing body is raised as IOException so that it ends up as Failure rather than a
            // crash.
            val json = JSONObject(resp.body?.string() ?: throw IOException("empty presign body"))
            return PresignResponse(
                uploadUrl = json.getString("upload_url"),
                publicUrl = json.getString("public_url"),
            )
        }
    }

    private fun putToS3(presignedUrl: String, jpegBytes: ByteArray) {
        val req = Request.Builder()
            .url(outside(presignedUrl))
            .put(jpegBytes.toRequestBody("image/jpeg".toMediaType()))
            .build()
        // Only the status code is checked, and the response body is never read.
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("S3 PUT ${resp.code}")
        }
    }

    // ── value types ───────────────────────────────────────────────────────

    private data class PresignResponse(val uploadUrl: String, val publicUrl: String)

    sealed class UploadResult {
        data class Success(val publicUrl: String) : UploadResult()
        object   NotReady                         : UploadResult() // endpoint not found
        data class Failure(val reason: String)    : UploadResult()
    }

    companion object {
        private const val TAG = "S3Uploader"
    }
}
