package com.talsano.myapplication

/** Notify the web layer of a full identity-visual update (avatar + gallery). */
fun MainActivity.profileIdentityUpdate(base64: String, galleryJson: String, slotIdx: Int) {
    callJs("onProfilePictureUpdated", base64)
    callJs("onProfileGalleryUpdated", galleryJson, slotIdx.toString())
    // slotIdx is treated as zero-based, so slotIdx 0 logs size=1.
    sendToLog("[PROFILE] Identity visual updated. Gallery size=${slotIdx + 1}")
}
