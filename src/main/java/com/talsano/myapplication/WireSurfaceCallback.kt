/*
 * Runs the supplied wire action each time the surface is created. Surface changes and destruction
 * are ignored.
 */
package com.talsano.myapplication

class WireSurfaceCallback(private val wire: () -> Unit) : android.view.SurfaceHolder.Callback {
    override fun surfaceCreated(holder: android.view.SurfaceHolder) = wire()
    override fun surfaceChanged(holder: android.view.SurfaceHolder, f: Int, w: Int, h: Int) = Unit
    override fun surfaceDestroyed(holder: android.view.SurfaceHolder) = Unit
}
