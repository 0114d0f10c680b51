/*
 * Waits for the text-to-speech utterance tagged vanguard_backchannel to finish or fail, then
 * restarts the recognition session on the UI thread; other utterances are ignored.
 */
package com.talsano.myapplication

import android.speech.tts.UtteranceProgressListener

/** After backchannel TTS completes, restart [MainActivity.ExergyKinesisBridge.beginVanguardRecognitionSession]. */
class SpeakBackchannelThenResumeListener(
    private val activity: MainActivity,
    private val bridge: MainActivity.ExergyKinesisBridge,
) : UtteranceProgressListener() {

    override fun onStart(utteranceId: String?) {}

    /**
     * Progress callbacks can arrive off the main thread, so the restart is posted to the UI
     * thread.
     */
    override fun onDone(utteranceId: String?) {
        if (utteranceId == "vanguard_backchannel") {
            activity.runOnUiThread { bridge.beginVanguardRecognitionSession() }
        }
    }

    /**
     * Errors also restart the session, so listening resumes even when the spoken reply fails.
     */
    @Deprecated("Deprecated in Java")
    override fun onError(utteranceId: String?) {
        if (utteranceId == "vanguard_backchannel") {
            activity.runOnUiThread { bridge.beginVanguardRecognitionSession() }
        }
    }
}
