/*
 * Handles final results, errors and partial results for one speech recognition session. Its state
 * lives on the activity: an utterance buffer, the last partial text, a chain depth and a pending
 * pause-check runnable. A final result or an error cancels that check, destroys the recognizer and
 * merges the buffer with the newest text. The merged text is held with a spoken backchannel when
 * ducking, or extended through a new session when it matches the continuer pattern below the depth
 * cap. Otherwise the buffer is cleared and the text goes to the wake listener and the page.
 */
package com.talsano.myapplication

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import android.util.Log

// Listener for one recognition session opened by [MainActivity.ExergyKinesisBridge.beginVanguardRecognitionSession].
class VanguardRecognitionListener(
    private val activity: MainActivity,
    private val bridge: MainActivity.ExergyKinesisBridge
) : RecognitionListener {
    override fun onResults(results: Bundle?) {
        // Cancel the pending pause check so no backchannel check runs for a session that has
        // already finished.
        activity.vanguardPauseCheckRunnable?.let { activity.vanguardHandler.removeCallbacks(it) }
        val text = results
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull() ?: ""
        Log.i("MainActivity", "[MANUAL-TAP] onResults text=\"$text\"")
        activity.vanguardRecognizer?.destroy()
        activity.vanguardRecognizer = null
        val combined = listOf(
            activity.vanguardUtteranceBuffer,
            text
        ).filter { it.isNotBlank() }.joinToString(" ").trim()
        // While ducking, the text is kept in the buffer instead of being delivered, and
        // speakBackchannelThenResume takes over.
        if (activity.vanguardDucking) {
            activity.vanguardDucking = false
            activity.vanguardUtteranceBuffer = combined
            bridge.speakBackchannelThenResume(activity.VANGUARD_BACKCHANNELS.random())
            return
        }
        // Continuer Intercept: chain capture — hold utterance and re-open mic.
        if (activity.VANGUARD_CONTINUER_REGEX.containsMatchIn(combined)
            && activity.vanguardChainDepth < activity.VANGUARD_MAX_CHAIN_DEPTH) {
            // The cap bounds how many sessions one utterance can chain, and nothing in this
            // listener resets the counter.
            activity.vanguardChainDepth++
            activity.vanguardUtteranceBuffer = combined
            bridge.beginVanguardRecognitionSession()
            return
        }
        activity.vanguardUtteranceBuffer = ""
        // The wake listener is resumed before the page receives the final text.
        bridge.resumeWakeListenerOrDeferForResponse(combined)
        activity.callJs("_vanguardSpeechResult", combined)
    }
    override fun onError(error: Int) {
        activity.vanguardPauseCheckRunnable?.let { activity.vanguardHandler.removeCallbacks(it) }
        // An error carries no transcript, so the last partial result is used as the newest text.
        Log.i("MainActivity", "[MANUAL-TAP] onError code=$error lastPartial=\"${activity.vanguardLastPartialText}\"")
        activity.vanguardRecognizer?.destroy()
        activity.vanguardRecognizer = null
        if (activity.vanguardDucking) {
            activity.vanguardDucking = false
            activity.vanguardUtteranceBuffer = listOf(
                activity.vanguardUtteranceBuffer, activity.vanguardLastPartialText
            ).filter { it.isNotBlank() }.joinToString(" ").trim()
            bridge.speakBackchannelThenResume(activity.VANGUARD_BACKCHANNELS.random())
            return
        }
        val combined = listOf(
            activity.vanguardUtteranceBuffer, activity.vanguardLastPartialText
        ).filter { it.isNotBlank() }.joinToString(" ").trim()
        // A blank merge cannot chain, but it is still passed on below as an empty result.
        if (combined.isNotBlank()
            && activity.VANGUARD_CONTINUER_REGEX.containsMatchIn(combined)
            && activity.vanguardChainDepth < activity.VANGUARD_MAX_CHAIN_DEPTH) {
            activity.vanguardChainDepth++
            activity.vanguardUtteranceBuffer = combined
            bridge.beginVanguardRecognitionSession()
            return
        }
        activity.vanguardUtteranceBuffer = ""
        bridge.resumeWakeListenerOrDeferForResponse(combined)
        activity.callJs("_vanguardSpeechResult", combined)
    }
    override fun onPartialResults(partial: Bundle?) {
        val pText = partial
            ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull() ?: return
        // Blank and repeated partials return early so identical updates don't restart the pause
        // timer.
        if (pText.isBlank() || pText == activity.vanguardLastPartialText) return
        activity.vanguardLastPartialText = pText
        // Each new partial replaces the pending check, so maybeInjectBackchannel runs only after
        // VANGUARD_PAUSE_CHECK_DELAY_MS with no newer partial.
        activity.vanguardPauseCheckRunnable?.let { activity.vanguardHandler.removeCallbacks(it) }
        val pauseCheck = Runnable {
            bridge.maybeInjectBackchannel()
        }
        activity.vanguardPauseCheckRunnable = pauseCheck
        activity.vanguardHandler.postDelayed(pauseCheck, activity.VANGUARD_PAUSE_CHECK_DELAY_MS)
    }
    /**
     * The remaining callbacks need no handling.
     */
    override fun onReadyForSpeech(params: Bundle?) {}
    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}
    override fun onEvent(eventType: Int, params: Bundle?) {}
}
