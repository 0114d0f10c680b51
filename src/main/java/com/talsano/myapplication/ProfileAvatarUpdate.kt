package com.talsano.myapplication

/** Notify the web layer that a new avatar has been set. */
fun MainActivity.profileAvatarUpdate(base64: String) {
    // Both this and profileIdentityUpdate fire the onProfilePictureUpdated callback.
    callJs("onProfilePictureUpdated", base64)
    sendToLog("[PROFILE] Neural mesh avatar set.")
}
