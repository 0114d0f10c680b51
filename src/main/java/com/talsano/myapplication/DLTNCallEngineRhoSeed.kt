package com.talsano.myapplication

import android.graphics.Bitmap

/** Hands a Rho seed received from a peer to the renderer. */
internal fun handleRhoSeedTask(engine: DLTNCallEngine, fromNodeId: String, bmp: Bitmap) {
        // Does nothing when no renderer is set.
        engine.rhoRenderer?.onSeedReceived(fromNodeId, bmp)
    }
