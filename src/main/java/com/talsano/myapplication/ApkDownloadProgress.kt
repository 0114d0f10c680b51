package com.talsano.myapplication

/** Reports the APK download progress in percent. */
internal fun apkDownloadProgress(activity: MainActivity, pct: Int) {
    // The payload is "progress:" plus the percent, e.g. "progress:42".
    activity.callJs("onApkDownloadProgress", "progress:$pct")
}
