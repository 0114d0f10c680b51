package com.talsano.myapplication

/** Reports a download/install failure with the error message. */
internal fun apkDownloadError(activity: MainActivity, e: Exception) {
    // Exceptions without a message fall back to the class name, e.g. "error:IOException".
    activity.callJs("onApkDownloadProgress", "error:${e.message ?: e.javaClass.simpleName}")
}
