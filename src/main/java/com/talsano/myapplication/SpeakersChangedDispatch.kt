/*
 * Forwards the set of speaker ids to the optional speakers-changed callback, if one is set.
 */
package com.talsano.myapplication

internal class SpeakersChangedDispatch(
    private val manager: LiveKitCallManager,
    private val ids: Set<String>
) {
    suspend fun run() {
        manager.onSpeakersChanged?.invoke(ids)
    }
}
