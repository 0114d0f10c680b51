package com.talsano.myapplication.lnes16

import android.graphics.Bitmap

/**
 * Receives Rho seed frames and semantic deltas from nodes.
 */
interface RhoRenderer {

    /**
     * A seed [Bitmap] has arrived from [fromNodeId].
     *
     * @param fromNodeId  The node the seed came from.
     * @param seed        The decoded [Bitmap].
     */
    fun onSeedReceived(fromNodeId: String, seed: Bitmap)

    /**
     * A new [SemanticDelta] frame is available.
     *
     * @param fromNodeId  The node that produced this delta.
     * @param delta       The wire-serializable semantic frame.
     */
    fun onDeltaReceived(fromNodeId: String, delta: SemanticDelta)

    /**
     * Release any resources held by the renderer.
     */
    fun release()
}
