/*
 * Downloads the latest APK into the app cache and hands it to the system installer, reporting
 * start, progress, hand-off and errors through MainActivity callbacks. The install permission is
 * checked first, and the download runs only once it is granted. Network and file work run on the
 * IO dispatcher, and each callback switches to Main.
 */
package com.talsano.myapplication

import android.content.Intent
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

suspend fun MainActivity.downloadLatestApk(urlOverride: String) {
    // Without the "install unknown apps" permission, send the user to the
    // settings screen and return early; they tap the button again afterwards.
    if (!packageManager.canRequestPackageInstalls()) {
        // The message reaches the web page through callJs before the settings screen opens.
        callJs("onApkDownloadProgress",
            "error:Tap Allow on the next screen, then come back and tap Download Latest again")
        startActivity(Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            "package:${packageName}".toUri()
        ))
        return
    }

    withContext(Dispatchers.IO) {
        try {
            withContext(Dispatchers.Main) {
                apkDownloadStarted(this@downloadLatestApk)
            }

            val apkDir  = File(cacheDir, "apk_updates").apply { mkdirs() }
            // The file name is fixed, so each download overwrites the previous one.
            val apkFile = File(apkDir, "TalsaNo-latest.apk")

            // An empty or whitespace-only override falls back to the default address from
            // configManager.outsideUrl.
            val downloadUrl = urlOverride.ifBlank {
                configManager.outsideUrl("https://downloads.example/latest.apk")
            }

            val client = okhttp3.OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(300, TimeUnit.SECONDS) // large file
                .followRedirects(true)
                .followSslRedirects(true)
                .build()

            val request  = okhttp3.Request.Builder().url(downloadUrl).build()
            val response = client.newCall(request).execute()

            // A non-2xx status is thrown here, and the catch block reports it through
            // apkDownloadError.
            if (!response.isSuccessful) {
                response.close()
                throw Exception("Server returned HTTP ${response.code}")
            }

            val body          = response.body ?: throw Exception("Empty response body")
            // contentLength is -1 when the server sends no length, and in that case no progress is
            // reported.
            val contentLength = body.contentLength()
            var downloaded    = 0L
            val buffer        = ByteArray(65536)

            body.byteStream().use { input ->
                FileOutputStream(apkFile).use { output ->
                    var bytesRead = input.read(buffer)
                    while (bytesRead != -1) {
                        output.write(buffer, 0, bytesRead)
                        downloaded += bytesRead

                        if (contentLength > 0) {
                            // Multiplying before dividing keeps the integer result exact. For
                            // example, 3,000,000 of 12,000,000 bytes gives 25. Progress is sent
                            // once per 64 KiB chunk, so the same percent can repeat.
                            val percent = (downloaded * 100 / contentLength).toInt()
                            withContext(Dispatchers.Main) { apkDownloadProgress(this@downloadLatestApk, percent) }
                        }

                        bytesRead = input.read(buffer)
                    }
                }
            }

            // The installer cannot read the app's private cache path directly, so the file is
            // shared through a FileProvider content URI.
            val apkUri = FileProvider.getUriForFile(
                this@downloadLatestApk, "${packageName}.fileprovider", apkFile
            )

            withContext(Dispatchers.Main) { installApk(this@downloadLatestApk, apkUri) }

        } catch (e: Exception) {
            // Exceptions from the request, the stream copy or the URI lookup all end here and are
            // reported on Main.
            withContext(Dispatchers.Main) { apkDownloadError(this@downloadLatestApk, e) }
        }
    }
}
