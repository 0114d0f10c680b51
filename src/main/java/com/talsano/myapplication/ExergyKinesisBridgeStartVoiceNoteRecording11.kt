package com.talsano.myapplication

suspend fun MainActivity.ExergyKinesisBridge.exergyKinesisBridgeStartVoiceNoteRecording11(activity: MainActivity) {
    // This only tells the page that recording has started.
    activity.callJs("onVoiceNoteRecordingStarted")
}
