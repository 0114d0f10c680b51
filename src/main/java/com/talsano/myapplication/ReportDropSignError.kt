package com.talsano.myapplication

/** Signing failed. Report to UI. */
internal fun MainActivity.reportDropSignError() {
    // The UI gets the fixed reason "sign_error", with no exception detail.
    callJs("onDropSealFailed", "sign_error")
}
