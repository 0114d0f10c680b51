/*
 * Writes each emitted string into a Compose state, so the latest reaction replaces the previous
 * one.
 */
package com.talsano.myapplication

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class FloatingReactionCollector(private val floatingReaction: MutableState<String>) : FlowCollector<String> {
        override suspend fun emit(value: String) {
            floatingReaction.value = value
        }
    }
