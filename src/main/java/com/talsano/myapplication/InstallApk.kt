package com.talsano.myapplication

import android.content.Intent
import android.net.Uri

/**
 * Hands the downloaded APK to the system installer.
 * @param apkUri content URI of the saved APK.
 */
internal fun installApk(activity: MainActivity, apkUri: Uri) {
    activity.callJs("onApkDownloadProgress", "installing")
    val viewIntent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(apkUri, "application/vnd.android.package-archive")
        // Without this grant the installer cannot read the content URI of the APK.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    activity.startActivity(viewIntent)
}
