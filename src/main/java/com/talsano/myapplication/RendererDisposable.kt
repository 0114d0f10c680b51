/*
 * Detaches both renderers from the call engine when the Compose effect is disposed.
 */
package com.talsano.myapplication

import androidx.compose.runtime.DisposableEffectResult

class RendererDisposable(private val callEngine: DLTNCallEngine) : DisposableEffectResult {
    override fun dispose() = callEngine.setRenderers(null, null)
}
