/*
 * Watches speech recognition results for a wake word and, on a match, runs the page's
 * _vanguardActivate(). Otherwise it asks the activity to restart listening. Each listener carries
 * a generation number. Callbacks whose generation no longer equals activity.wakeGeneration are
 * ignored, so a replaced recognizer can neither activate nor restart anything. Errors retry after
 * 1.5 seconds.
 */
package com.talsano.myapplication

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import android.util.Log

// ─── Wake listener ────────────────────────────────────────────────────────────

class WakeRecognitionListener(
    private val activity: MainActivity,
    private val generation: Int,
    private val wakeWord: String
) : RecognitionListener {

    override fun onResults(results: Bundle?) {
        // Final results also require wakeListenerActive, so a stopped listener neither activates
        // nor restarts.
        if (!activity.wakeListenerActive || generation != activity.wakeGeneration) return
        val heard = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()?.lowercase() ?: ""
        Log.i("MainActivity", "[WAKE] onResults heard=\"$heard\" wakeWord=\"$wakeWord\" match=${heard.isNotBlank() && wakeWord.isNotBlank() && heard.contains(wakeWord)}")
        // Substring test on the lowercased top result (the starter lowercases the wake word); a
        // blank one never matches.
        if (heard.isNotBlank() && wakeWord.isNotBlank() && heard.contains(wakeWord)) {
            activity.webView.post { activity.webView.evaluateJavascript("_vanguardActivate()", null) }
        } else {
            // A miss ends this recognition round, so a new one is started under the same
            // generation to keep listening.
            activity.restartWakeListener(wakeWord, generation)
        }
    }

    override fun onError(error: Int) {
        if (!activity.wakeListenerActive || generation != activity.wakeGeneration) return
        activity.wakeHandler.postDelayed({
            // The generation is checked again because it may change during the delay.
            if (generation == activity.wakeGeneration) activity.restartWakeListener(wakeWord, generation)
        }, 1500)
    }

    override fun onPartialResults(partial: Bundle?) {
        // Partial results skip the wakeListenerActive check and never restart. A match here
        // activates without waiting for the final result, which may match again.
        if (generation != activity.wakeGeneration) return
        val heard = partial?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
            ?.firstOrNull()?.lowercase() ?: ""
        if (heard.isNotBlank()) Log.i("MainActivity", "[WAKE] onPartialResults heard=\"$heard\" wakeWord=\"$wakeWord\" match=${wakeWord.isNotBlank() && heard.contains(wakeWord)}")
        if (heard.isNotBlank() && wakeWord.isNotBlank() && heard.contains(wakeWord)) {
            activity.webView.post { activity.webView.evaluateJavascript("_vanguardActivate()", null) }
        }
    }

    override fun onReadyForSpeech(params: Bundle?) {}
    override fun onBeginningOfSpeech() {}
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onEndOfSpeech() {}
    override fun onEvent(eventType: Int, params: Bundle?) {}
}
