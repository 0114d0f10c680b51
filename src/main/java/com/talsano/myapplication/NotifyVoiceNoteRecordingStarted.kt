/*
 * Tells the web layer through callJs that voice-note recording has begun.
 */
package com.talsano.myapplication

suspend fun MainActivity.ExergyKinesisBridge.notifyVoiceNoteRecordingStarted(activity: MainActivity) {
    activity.callJs("onVoiceNoteRecordingStarted")
}
