/*
 * Adds each collected reaction to the floating list, then removes only the entry tagged with that
 * emit's nanoTime id.
 */
package com.talsano.myapplication

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class ReactionCollector(
    private val floatingReactions: MutableState<List<FloatingEmoji>>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val id = System.nanoTime()
        floatingReactions.value = floatingReactions.value + FloatingEmoji(id, value)
        // Suspends emit, so the next reaction is handled after this delay.
        delay(2_200)
        floatingReactions.value = floatingReactions.value.filterNot { it.id == id }
    }
}
