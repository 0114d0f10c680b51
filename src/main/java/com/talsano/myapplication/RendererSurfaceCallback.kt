/*
 * When sv's surface is created, passes sv as the first renderer to setRenderers. The second is
 * whatever remoteRenderer holds at that moment, possibly null. Size changes and destruction do
 * nothing.
 */
package com.talsano.myapplication

import androidx.compose.runtime.MutableState
import org.webrtc.SurfaceViewRenderer

class RendererSurfaceCallback(
    private val callEngine: DLTNCallEngine,
    val sv: org.webrtc.SurfaceViewRenderer,
    val remoteRenderer: MutableState<SurfaceViewRenderer?>
) : android.view.SurfaceHolder.Callback {
    override fun surfaceCreated(holder: android.view.SurfaceHolder) = callEngine.setRenderers(sv, remoteRenderer.value)
    override fun surfaceChanged(holder: android.view.SurfaceHolder, f: Int, w: Int, h: Int) = Unit
    override fun surfaceDestroyed(holder: android.view.SurfaceHolder) = Unit
}
