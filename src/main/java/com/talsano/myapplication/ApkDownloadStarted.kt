package com.talsano.myapplication

/** Reports that the APK download has started. */
internal fun apkDownloadStarted(activity: MainActivity) {
    // Progress, install and error states share this callback; the payload string tells them apart.
    activity.callJs("onApkDownloadProgress", "downloading")
}
