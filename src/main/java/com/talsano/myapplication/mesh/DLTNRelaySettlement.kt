package com.talsano.myapplication.mesh

import android.content.Context
import android.util.Log

object DLTNRelaySettlement {

    /**
     * The same fixed amount appears in every log line, whatever context is passed.
     */
    private const val RELAY_REWARD_UUSDC = 500L
    private const val TAG = "RelaySettlement"

    fun postRelayBatch(context: Context) {
        // Stub: only logs the relay event, no settlement is performed here.
        Log.i(TAG, "[RELAY_YIELD] +${RELAY_REWARD_UUSDC}uUSDC queued (LNES-13 settlement pending)")
    }
}
