/*
 * When r's surface is created, passes r as the second renderer to setRenderers. The first is
 * whatever localRenderer holds at that moment, possibly null. Size changes and destruction do
 * nothing.
 */
package com.talsano.myapplication

import androidx.compose.runtime.MutableState
import org.webrtc.SurfaceViewRenderer

class RemoteViewSurfaceCallback(
    private val callEngine: DLTNCallEngine,
    private val localRenderer: MutableState<SurfaceViewRenderer?>,
    val r: org.webrtc.SurfaceViewRenderer
) : android.view.SurfaceHolder.Callback {
    override fun surfaceCreated(holder: android.view.SurfaceHolder) = callEngine.setRenderers(localRenderer.value, r)
    override fun surfaceChanged(holder: android.view.SurfaceHolder, f: Int, w: Int, h: Int) = Unit
    override fun surfaceDestroyed(holder: android.view.SurfaceHolder) = Unit
}
