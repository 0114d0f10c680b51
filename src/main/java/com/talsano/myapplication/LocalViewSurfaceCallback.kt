/*
 * When r's surface is created, passes r as the first renderer to setRenderers. The second is
 * whatever remoteRenderer holds at that moment, possibly null. Size changes and destruction do
 * nothing.
 */
package com.talsano.myapplication

import androidx.compose.runtime.MutableState
import org.webrtc.SurfaceViewRenderer

class LocalViewSurfaceCallback(
    private val callEngine: DLTNCallEngine,
    val r: org.webrtc.SurfaceViewRenderer,
    private val remoteRenderer: MutableState<SurfaceViewRenderer?>
) : android.view.SurfaceHolder.Callback {
    override fun surfaceCreated(holder: android.view.SurfaceHolder) = callEngine.setRenderers(r, remoteRenderer.value)
    override fun surfaceChanged(holder: android.view.SurfaceHolder, f: Int, w: Int, h: Int) = Unit
    override fun surfaceDestroyed(holder: android.view.SurfaceHolder) = Unit
}
