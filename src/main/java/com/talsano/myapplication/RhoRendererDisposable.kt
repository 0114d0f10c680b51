/*
 * On Compose disposal, clears the engine's rho renderer first and then releases the canvas, so the
 * canvas is unhooked before release.
 */
package com.talsano.myapplication

import androidx.compose.runtime.DisposableEffectResult
import com.talsano.myapplication.lnes16.RhoCanvasRenderer

class RhoRendererDisposable(
    private val callEngine: DLTNCallEngine,
    val rhoCanvas: RhoCanvasRenderer
) : DisposableEffectResult {
    override fun dispose() {
        callEngine.setRhoRenderer(null)
        rhoCanvas.release()
    }
}
